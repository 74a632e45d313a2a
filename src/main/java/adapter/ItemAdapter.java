/*
 * Shows a list of ItemType rows from the item_check layout, each with a name and a radio button
 * that mirrors the item's check flag. The adapter keeps the list it is given, not a copy, so check
 * flags changed by a tap are visible to any other code holding that list. Subclasses reach the
 * same list through the protected items field.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prinonix.flashlight.flashalert.R;
import com.prinonix.flashlight.flashalert.ui.model.ItemType;

import java.util.List;

/** Lists the flash types, one row each; a tap checks that row only. */
public class ItemAdapter<T extends ItemType> extends RecyclerView.Adapter<ItemAdapter.Holder> {
    /**
     * Caches the three views of one row so binding does not search the layout each time.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final TextView name;
        public final RadioButton check;

        Holder(View view) {
            super(view);
            image = view.findViewById(R.id.ivItem);
            name = view.findViewById(R.id.tvItem);
            check = view.findViewById(R.id.rbItem);
        }
    }

    protected final List<T> items;

    public ItemAdapter(List<T> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_check, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        T item = items.get(position);
        holder.name.setText(item.getName());
        holder.check.setChecked(item.isCheck());
        // On tap, this row's captured item gets check true and every other item false, compared by
        // identity, so exactly one stays checked; for example, tapping row 2 of three clears rows
        // 0 and 1. Redrawing all rows then refreshes every radio button.
        holder.itemView.setOnClickListener(v -> {
            for (T other : items) {
                other.setCheck(other == item);
            }
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
