/*
 * Robolectric UI tests for the main, settings and crash screens and for LogHelper. They act
 * through views and check stored prefs, toasts and the intents each screen fires. Robolectric
 * records those intents instead of launching them, and the tests read them back in order.
 */
package com.welvalor.smsgateway;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = app.getSharedPreferences("GatewayPrefs", Context.MODE_PRIVATE);

    private MainActivity launch() {
        // setup takes the activity through create, start and resume, so views and listeners are
        // ready.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static String nextAction(Activity activity) {
        // Each call consumes the recorded intent, so successive calls see the clicks in the order
        // they happened.
        return shadowOf(activity).getNextStartedActivity().getAction();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchRestoresConfigNoticeAndReadyLog() {
        // Written before launch, so the screen must read them while setting up.
        pref.edit().putString("server_url", "http://gw.test").putString("device_key", "k1").putString("last_notice", "Maintenance").apply();
        MainActivity activity = launch();
        assertEquals("http://gw.test k1", text(activity, R.id.etServerUrl) + " " + text(activity, R.id.etDeviceKey));
        assertEquals("Maintenance", text(activity, R.id.tvNotice));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noticeCard).getVisibility());
        assertTrue(text(activity, R.id.tvLogs).startsWith("> System Ready"));
    }

    @Test
    public void startNeedsUrlAndKeyThenStartsService() {
        MainActivity activity = launch();
        SwitchCompat serviceSwitch = activity.findViewById(R.id.serviceSwitch);
        serviceSwitch.setChecked(true);
        // With no URL or key, the switch must turn itself back off and no service may start.
        assertEquals("Configuration missing!", ShadowToast.getTextOfLatestToast());
        assertFalse(serviceSwitch.isChecked());
        assertNull(shadowOf(activity).getNextStartedService());

        ((TextView) activity.findViewById(R.id.etServerUrl)).setText("http://gw.test");
        ((TextView) activity.findViewById(R.id.etDeviceKey)).setText("k1");
        serviceSwitch.setChecked(true);
        // Turning the switch on saves the typed key to prefs.
        assertEquals("k1", pref.getString("device_key", ""));
        assertEquals(GatewayService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals("Gateway: Running", text(activity, R.id.tvStatus));
    }

    @Test
    public void switchingOffStopsService() {
        pref.edit().putString("server_url", "http://gw.test").putString("device_key", "k1").apply();
        MainActivity activity = launch();
        SwitchCompat serviceSwitch = activity.findViewById(R.id.serviceSwitch);
        serviceSwitch.setChecked(true);
        // Turning off after a successful start must stop the service and reset the status text.
        serviceSwitch.setChecked(false);
        assertEquals(GatewayService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals("Gateway: Disconnected", text(activity, R.id.tvStatus));
    }

    @Test
    public void logBroadcastReloadsLog() {
        MainActivity activity = launch();
        new LogHelper(app).addLog("SMS sent to +8801711000000");
        app.sendBroadcast(new Intent("UPDATE_LOGS").setPackage(app.getPackageName()));
        // Idling delivers the broadcast, which must make the screen reread the stored log.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(activity, R.id.tvLogs).endsWith(" SMS sent to +8801711000000"));
    }

    @Test
    public void settingsButtonOpensSettings() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btnSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void crashScreenShowsAndCopiesError() {
        Intent crash = new Intent(app, CrashActivity.class).putExtra("error", "boom");
        // The given intent becomes the activity's getIntent().
        CrashActivity activity = Robolectric.buildActivity(CrashActivity.class, crash).setup().get();
        assertEquals("boom", text(activity, R.id.tvErrorDetails));
        activity.findViewById(R.id.btnCopyError).performClick();
        assertEquals("boom", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void logKeepsNewest100LinesFirstWithTime() {
        for (int i = 1; i <= 101; i++) new LogHelper(app).addLog("line " + i);
        String[] lines = new LogHelper(app).getAllLogs().split("\n");
        assertEquals(100, lines.length);
        assertTrue(lines[0].matches("> \\d\\d:\\d\\d:\\d\\d line 101"));
        assertTrue(lines[99].endsWith(" line 2"));
    }

    @Test
    public void simRadiosStoreDefaultSim() {
        SettingsActivity activity = settings();
        RadioGroup sims = activity.findViewById(R.id.simRadioGroup);
        // Reading with default 0 makes an unset value fail both checks.
        sims.check(R.id.radioSim2);
        assertEquals(2, pref.getInt("default_sim", 0));
        sims.check(R.id.radioSim1);
        assertEquals(1, pref.getInt("default_sim", 0));
    }

    @Test
    public void bubbleSwitchNeedsOverlayPermission() {
        SettingsActivity activity = settings();
        SwitchCompat bubbleSwitch = activity.findViewById(R.id.bubbleSwitch);
        // Without overlay permission, turning the switch on opens the permission screen and leaves
        // it off.
        bubbleSwitch.setChecked(true);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextAction(activity));
        assertFalse(bubbleSwitch.isChecked());

        ShadowSettings.setCanDrawOverlays(true);
        // With permission granted, the same action stores bubble_view as true.
        bubbleSwitch.setChecked(true);
        assertTrue(pref.getBoolean("bubble_view", false));
    }

    @Test
    public void batterySwitchAsksOnAndFollowsSystemOff() {
        SettingsActivity activity = settings();
        SwitchCompat batterySwitch = activity.findViewById(R.id.batterySwitch);
        batterySwitch.setChecked(true);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextAction(activity));

        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Once the system already ignores optimizations for the app, turning off only shows a
        // toast and the switch stays on.
        batterySwitch.setChecked(false);
        assertEquals("Please change this from System Settings", ShadowToast.getTextOfLatestToast());
        assertTrue(batterySwitch.isChecked());
    }

    @Test
    public void cardsOpenFlightModeAndWebsite() {
        SettingsActivity activity = settings();
        activity.findViewById(R.id.btnFlightMode).performClick();
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, nextAction(activity));
        activity.findViewById(R.id.btnYoutube).performClick();
        // Only the action is checked for the second button, not the address it opens.
        assertEquals(Intent.ACTION_VIEW, nextAction(activity));
    }
}
