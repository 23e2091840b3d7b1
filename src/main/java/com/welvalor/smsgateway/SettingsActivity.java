/*
 * Settings screen whose controls write to the same GatewayPrefs file that MainActivity uses: a
 * bubble overlay flag, the default SIM number, and shortcuts to system screens. The battery switch
 * is never stored; it mirrors the system's battery-optimization exemption and is resynced in
 * onResume after the user returns from the system dialog. Every switch and the radio group are set
 * from saved or system state before their listeners are attached, so opening the screen saves
 * nothing and shows no toasts.
 */
package com.welvalor.smsgateway;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.card.MaterialCardView;

public class SettingsActivity extends AppCompatActivity {

    private SwitchCompat bubbleSwitch, batterySwitch;
    private MaterialCardView btnYoutube,btnFlightMode;
    private RadioGroup simRadioGroup;
    private SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        bubbleSwitch = findViewById(R.id.bubbleSwitch);
        batterySwitch = findViewById(R.id.batterySwitch);
        btnYoutube = findViewById(R.id.btnYoutube);
        btnFlightMode = findViewById(R.id.btnFlightMode);
        simRadioGroup = findViewById(R.id.simRadioGroup);
        pref = getSharedPreferences("GatewayPrefs", Context.MODE_PRIVATE);

        // Defaults to false when bubble_view has never been saved.
        bubbleSwitch.setChecked(pref.getBoolean("bubble_view", false));
        batterySwitch.setChecked(isBatteryOptimizationIgnored());

        // Load Default SIM
        int savedSim = pref.getInt("default_sim", 1);
        // Any stored value other than 1 selects SIM 2; when nothing is saved, SIM 1 is checked.
        if (savedSim == 1) simRadioGroup.check(R.id.radioSim1); else simRadioGroup.check(R.id.radioSim2);

        bubbleSwitch.setOnCheckedChangeListener((v, isChecked) -> {
            if (isChecked) {
                // The flag is saved only once overlay permission already exists. Without it, the
                // user is sent to the system permission screen and must toggle the switch again
                // after granting.
                if (!Settings.canDrawOverlays(this)) {
                    requestOverlayPermission();
                    // Overlay permission is granted on another screen, so the switch is turned
                    // back off; CompoundButton does not re-enter this listener.
                    bubbleSwitch.setChecked(false);
                } else {
                    pref.edit().putBoolean("bubble_view", true).apply();
                    Toast.makeText(this, "Restart service to see bubble", Toast.LENGTH_SHORT).show();
                }
            } else {
                pref.edit().putBoolean("bubble_view", false).apply();
            }
        });

        batterySwitch.setOnCheckedChangeListener((v, isChecked) -> {
            // Turning the switch on asks for the exemption through a system dialog; the switch
            // stays on until onResume syncs it with the real result.
            if (isChecked && !isBatteryOptimizationIgnored()) {
                requestIgnoreBatteryOptimization();
            } else if (!isChecked && isBatteryOptimizationIgnored()) {
                Toast.makeText(this, "Please change this from System Settings", Toast.LENGTH_LONG).show();
                batterySwitch.setChecked(isBatteryOptimizationIgnored());
            }
        });

        // SIM Selection
        simRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Any checked id other than radioSim1 maps to 2, so the stored value is always 1 or 2.
            int selectedSim = (checkedId == R.id.radioSim1) ? 1 : 2;
            pref.edit().putInt("default_sim", selectedSim).apply();
            Toast.makeText(this, "Default SIM set to: " + selectedSim, Toast.LENGTH_SHORT).show();
        });

        btnFlightMode.setOnClickListener(v -> {
            // এটি ব্যবহারকারীকে ফ্লাইট মোড কন্ট্রোল করার জন্য সিস্টেম সেটিং এ নিয়ে যাবে
            Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
            // Only opens the system airplane-mode screen; the user makes the change there.
            startActivity(intent);
        });

        btnYoutube.setOnClickListener(v -> {
            String url = "https://acmegate.example";
            // Opens the link in whichever app handles ACTION_VIEW for that URI.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        });
    }

    private boolean isBatteryOptimizationIgnored() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The exemption is checked for this app's own package name.
        return pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    private void requestIgnoreBatteryOptimization() {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The package: URI makes the dialog ask about this app specifically.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    private void requestOverlayPermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        // Request code 123 tags the result of the overlay permission screen.
        startActivityForResult(intent, 123);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resyncs after the system dialog. If the user declined, the switch goes back to off, and
        // the listener then sees "off" with no exemption and does nothing.
        batterySwitch.setChecked(isBatteryOptimizationIgnored());
    }
}
