package adapters;

import android.view.View;

import androidx.annotation.NonNull;

import com.prinonix.flashlight.flashalert.ui.model.ItemMode;

import java.util.List;

import adapter.ItemAdapter;

/** Lists the flashlight modes with their images; a tap checks that row only. */
public class ModeAdapter extends ItemAdapter<ItemMode> {
    public ModeAdapter(List<ItemMode> items) {
        super(items);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.image.setVisibility(View.VISIBLE);
        holder.image.setImageResource(items.get(position).getImage());
    }
}
