/*
 * Lists every launcher activity by label in a multiple-choice list, pre-checks the apps already
 * saved, and rewrites the saved set after every tap. The apps list and the list rows share
 * indexes, which is how a checked row maps back to its package. The set is a Gson JSON array of
 * ItemData under KEY_ALERT_APPS, the key loadAlertItems reads.
 */
package com.prinonix.flashlight.flashalert;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.prinonix.flashlight.flashalert.ui.model.ItemData;

import java.util.ArrayList;

import utils.AppPreferences;

/** The launchable apps; the checked ones are saved for the notification alerts. */
public class SelectAppActivity extends AppCompatActivity {
    private final ArrayList<ItemData> apps = new ArrayList<>();
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager pm = getPackageManager();
        ArrayList<String> names = new ArrayList<>();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // apps and names grow in the same order, so row i is apps.get(i); an app with several
        // launcher activities appears once per activity.
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            String name = info.loadLabel(pm).toString();
            apps.add(new ItemData(info.activityInfo.packageName, name));
            names.add(name);
        }
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        ArrayList<String> chosen = new ArrayList<>();
        for (ItemData item : AppPreferences.getInstance(this).loadAlertItems(this)) {
            chosen.add(item.getPackageName());
        }
        // A saved package checks every row with that package name; saved apps no longer installed
        // are not shown and drop out at the next save.
        for (int i = 0; i < apps.size(); i++) {
            list.setItemChecked(i, chosen.contains(apps.get(i).getPackageName()));
        }
        // The list toggles a row's check before calling this listener, so save reads the new
        // state.
        list.setOnItemClickListener((parent, view, position, id) -> save());
        setContentView(list);
    }

    private void save() {
        ArrayList<ItemData> checked = new ArrayList<>();
        for (int i = 0; i < apps.size(); i++) {
            if (list.isItemChecked(i)) {
                checked.add(apps.get(i));
            }
        }
        AppPreferences.getInstance(this).putString(new Gson().toJson(checked), AppPreferences.KEY_ALERT_APPS);
    }
}
