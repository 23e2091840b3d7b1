/*
 * Main screen of the SMS gateway. It loads the server URL and device key from the GatewayPrefs
 * preferences, shows whether GatewayService is running, and starts or stops that service from a
 * switch. A broadcast receiver for the UPDATE_LOGS action rereads LogHelper's stored history into
 * the log view. Start and stop messages are only prepended on screen. onCreate also installs a
 * process-wide crash handler that passes the stack trace to CrashActivity.
 */
package com.welvalor.smsgateway;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MainActivity extends AppCompatActivity {

    private EditText etServerUrl, etDeviceKey;
    private SwitchCompat serviceSwitch;
    private TextView tvStatus, tvLogs, tvNotice, tvBranding;
    private MaterialCardView noticeCard;
    private Button btnSettings;

    private SharedPreferences pref;
    private BroadcastReceiver logUpdateReceiver;
    /**
     * Request code attached to the runtime permission request so its result can be told apart from
     * other requests.
     */
    private static final int REQ_CODE = 101;
    private LogHelper logHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // --- ক্রাশ লগার শুরু ---
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // Installed before super.onCreate so a crash during layout inflation or setup is also
            // caught. The handler applies to every thread in the process, not just this activity,
            // and the full stack trace is rendered to a string for the "error" extra.
            StringWriter sw = new StringWriter();
            throwable.printStackTrace(new PrintWriter(sw));
            String errorStack = sw.toString();

            Intent intent = new Intent(this, CrashActivity.class);
            intent.putExtra("error", errorStack);
            // CLEAR_TASK only takes effect together with NEW_TASK; it wipes the existing task so
            // back navigation cannot return to the crashed screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            // The process is killed right after the crash screen is launched so the app does not
            // keep running in a broken state; System.exit runs if the kill returns.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        });

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialize Helper
        logHelper = new LogHelper(this);

        // SettingsActivity reads and writes this same preferences file; the keys used here are
        // server_url, device_key and last_notice.
        pref = getSharedPreferences("GatewayPrefs", Context.MODE_PRIVATE);

        initUI();
        tvBranding.setText("Acmegate Bangladesh © 2026");

        // Order matters: checkServiceStatus sets the switch before setupListeners attaches its
        // listener, so restoring the "on" state does not call startGateway again.
        loadSavedConfig();
        checkServiceStatus();
        requestPermissions();
        setupListeners();
        setupLogReceiver();
    }

    private void initUI() {
        etServerUrl = findViewById(R.id.etServerUrl);
        etDeviceKey = findViewById(R.id.etDeviceKey);
        serviceSwitch = findViewById(R.id.serviceSwitch);
        tvStatus = findViewById(R.id.tvStatus);
        tvLogs = findViewById(R.id.tvLogs);
        tvNotice = findViewById(R.id.tvNotice);
        noticeCard = findViewById(R.id.noticeCard);
        btnSettings = findViewById(R.id.btnSettings);
        tvBranding = findViewById(R.id.tvLogs); // shares the log view
    }

    private void loadSavedConfig() {
        etServerUrl.setText(pref.getString("server_url", ""));
        etDeviceKey.setText(pref.getString("device_key", ""));
        // When no notice has been stored, the card keeps its layout's default visibility.
        String notice = pref.getString("last_notice", "");
        if (!notice.isEmpty()) {
            tvNotice.setText(notice);
            noticeCard.setVisibility(View.VISIBLE);
        }
        refreshLogs(); // Load saved logs on start
    }

    private void checkServiceStatus() {
        // The switch reflects the actual running service rather than a saved flag, so it stays
        // correct when the activity is recreated while the service keeps running.
        if (isServiceRunning(GatewayService.class)) {
            serviceSwitch.setChecked(true);
            tvStatus.setText("Gateway: Running");
            tvStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_dark));
        } else {
            serviceSwitch.setChecked(false);
            tvStatus.setText("Gateway: Disconnected");
        }
    }

    private void setupListeners() {
        btnSettings.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));

        serviceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                startGateway();
            } else {
                stopGateway();
            }
        });
    }

    private void startGateway() {
        String url = etServerUrl.getText().toString().trim();
        String key = etDeviceKey.getText().toString().trim();

        // Both fields must be non-empty after trimming, so whitespace-only input counts as
        // missing.
        if (url.isEmpty() || key.isEmpty()) {
            Toast.makeText(this, "Configuration missing!", Toast.LENGTH_SHORT).show();
            // The switch goes back off; CompoundButton does not re-enter this listener.
            serviceSwitch.setChecked(false);
            return;
        }

        // Values are saved under the same keys loadSavedConfig reads back, before the service
        // starts; apply writes asynchronously.
        pref.edit().putString("server_url", url).putString("device_key", key).apply();

        Intent serviceIntent = new Intent(this, GatewayService.class);
        // Started as a foreground service, which on Android 8+ obliges the service to call
        // startForeground promptly.
        ContextCompat.startForegroundService(this, serviceIntent);

        tvStatus.setText("Gateway: Running");
        tvStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_dark));
        addTempLog("Acmegate Engine Started...");
    }

    private void stopGateway() {
        // stopService does nothing when the service is not running, so turning the switch off is
        // harmless in any state.
        stopService(new Intent(this, GatewayService.class));
        tvStatus.setText("Gateway: Disconnected");
        tvStatus.setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray));
        addTempLog("Gateway Stopped by user.");
    }

    // --- LOG MANAGEMENT SYSTEM ---
    private void setupLogReceiver() {
        // Each UPDATE_LOGS broadcast triggers a full reread of the stored history rather than an
        // append, so lines added by addTempLog are replaced.
        logUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshLogs(); // When service sends signal, refresh history
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(logUpdateReceiver, new IntentFilter("UPDATE_LOGS"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(logUpdateReceiver, new IntentFilter("UPDATE_LOGS"));
        }
    }

    private void refreshLogs() {
        // Wrapped in runOnUiThread so it can be called from any thread while tvLogs is only
        // touched on the UI thread.
        runOnUiThread(() -> {
            String allLogs = logHelper.getAllLogs();
            // An empty history shows a fixed two-line placeholder instead of a blank view.
            if (allLogs.isEmpty()) {
                tvLogs.setText("> System Ready\n> Developed by Acmegate BD");
            } else {
                tvLogs.setText(allLogs);
            }
        });
    }

    private void addTempLog(String msg) {
        // Prepends newest first: with current text "> A" and msg "B", the view becomes "> B\n> A".
        // The line is not stored through LogHelper, so it disappears at the next refreshLogs.
        String current = tvLogs.getText().toString();
        tvLogs.setText("> " + msg + "\n" + current);
    }

    private void requestPermissions() {
        String[] perms = {Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION};
        // POST_NOTIFICATIONS exists only from API 33 (TIRAMISU), so it is added to the request
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms = new String[]{Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS};
        }
        // Runs on every onCreate; the system does not prompt again for permissions that are
        // already granted.
        ActivityCompat.requestPermissions(this, perms, REQ_CODE);
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Compares fully qualified class names. Since Android 8, getRunningServices still returns
        // the caller's own services, which covers GatewayService.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers an activity destroyed before setupLogReceiver ran, where
        // unregisterReceiver would otherwise throw.
        if (logUpdateReceiver != null) unregisterReceiver(logUpdateReceiver);
    }
}
