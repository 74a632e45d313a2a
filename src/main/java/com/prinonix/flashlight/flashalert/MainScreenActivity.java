/*
 * Hosts the Home and Flashlight fragments in a drawer layout, swapping them in one container when
 * a drawer item is chosen. It creates the shared microphone engine if none exists yet. It also
 * receives permission results for its fragments and turns each granted request into an EventBus
 * event that the matching screen listens for. The launch intent's FLAG extra decides which
 * fragment comes first, and the public openFlashlightOnStart field keeps that result.
 */
package com.prinonix.flashlight.flashalert;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.prinonix.flashlight.flashalert.ui.flashlight.FlashlightFragment;
import com.prinonix.flashlight.flashalert.ui.home.HomeFragment;

import org.greenrobot.eventbus.EventBus;

import engine.Engine;
import events.ActionEvent;
import events.AlertEvent;
import provider.EngineProvider;

/** The start: Home, or Flashlight first when opened from the pinned shortcut (FLAG=OPEN_FLASHLIGHT). */
public class MainScreenActivity extends AppCompatActivity {
    /**
     * These match RateDialog's constructor arguments: a store URI prefix to which the package name
     * is appended, and button labels in rate, later, never order.
     */
    public static String rateDialogConfig = "market://details?id=";
    public static int[] rateDialogOptions = {R.string.rate_now, R.string.later, R.string.never};

    public boolean openFlashlightOnStart;
    private DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The engine is static and outlives this activity, so a re-created activity keeps the
        // existing one instead of replacing it.
        if (EngineProvider.engine == null) {
            EngineProvider.engine = new Engine();
        }
        drawer = findViewById(R.id.drawer);
        NavigationView navigation = findViewById(R.id.navigation);
        navigation.setNavigationItemSelectedListener(item -> {
            show(item.getItemId());
            drawer.closeDrawer(GravityCompat.START);
            return true;
        });
        // Comparing from the constant side makes a missing extra (null) give false rather than
        // throw.
        openFlashlightOnStart = "OPEN_FLASHLIGHT".equals(getIntent().getStringExtra("FLAG"));
        // On re-creation the fragment manager restores the shown fragment itself; replacing it
        // here would discard that fragment and its state.
        if (savedInstanceState == null) {
            show(openFlashlightOnStart ? R.id.nav_flashlight : R.id.nav_home);
        }
    }

    /**
     * Any id other than nav_flashlight shows Home, so unknown drawer items fall back to it. Each
     * call builds a new fragment and replaces whatever the container held.
     */
    private void show(int item) {
        boolean flashlight = item == R.id.nav_flashlight;
        Fragment fragment = flashlight ? new FlashlightFragment() : new HomeFragment();
        setTitle(flashlight ? R.string.flashlight : R.string.app_name);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar's home button opens the drawer instead of navigating up.
        if (item.getItemId() == android.R.id.home) {
            drawer.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Hands the fragments' granted permissions on: 124 phone state, 125 camera, 126 microphone. */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; a cancelled request arrives with an empty array and is
        // ignored.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (requestCode == 124) {
            EventBus.getDefault().post(new AlertEvent(400));
        } else if (requestCode == 125) {
            EventBus.getDefault().post(new ActionEvent(300));
        } else if (requestCode == 126) {
            EventBus.getDefault().post(new ActionEvent(200));
        }
    }
}
