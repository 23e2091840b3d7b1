/*
 * A foreground service whose background thread asks the configured server for pending SMS every
 * five seconds. It sends each one through the chosen SIM and posts its sent or failed status back.
 * The same reply may carry an admin notice, which is raised only when its text differs from the
 * one remembered in prefs. Sent and failed counts feed the foreground notification and, when
 * enabled and permitted at creation, an overlay bubble updated on the main thread. Every event
 * passes through log, which stores it and broadcasts UPDATE_LOGS so an open screen can reload.
 */
package com.welvalor.smsgateway;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public class GatewayService extends Service {

    /**
     * One id for startForeground and every later notify, so count updates replace the foreground
     * notification instead of adding new ones.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final long POLL_INTERVAL_MS = 5000;

    /**
     * The poll thread must not touch views, so bubble updates are posted through this main-looper
     * handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SharedPreferences pref;
    private Thread pollThread;
    private View bubbleView;
    /**
     * Counts start at zero with each service instance and are written only on the poll thread.
     */
    private int sentCount, failedCount;

    @Override
    public void onCreate() {
        super.onCreate();
        pref = getSharedPreferences("GatewayPrefs", Context.MODE_PRIVATE);
        NotificationHelper.createChannel(this);
        // Runs before the poll thread starts, so the first count update already has a notification
        // with this id to replace.
        startForeground(NOTIFICATION_ID, NotificationHelper.getNotification(this, "Gateway running"));
        showBubble();
        log("Gateway service started");

        // Polls at once, then every 5 seconds until onDestroy interrupts the thread.
        pollThread = new Thread(() -> {
            while (true) {
                poll();
                try {
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        pollThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may recreate the service after killing it; the intent is ignored because all
        // settings are read from prefs on each poll.
        return START_STICKY;
    }

    private void poll() {
        // Read on every poll, so a changed URL or key takes effect at the next poll without a
        // restart; an empty URL makes new URL throw, which ends up logged as a connection error.
        String url = pref.getString("server_url", "");
        String key = pref.getString("device_key", "");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url + "/pending?key=" + URLEncoder.encode(key, "UTF-8")).openConnection();
            int code = conn.getResponseCode();
            // Any non-200 reply, such as 403 for an unknown key, ends this poll without reading
            // the body; the next try comes five seconds later.
            if (code != HttpURLConnection.HTTP_OK) {
                log("Server refused the request: HTTP " + code);
                return;
            }
            JSONObject body;
            try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8")) {
                // The "\A" delimiter makes next() return the whole stream as one token; an empty
                // body throws there and is caught below.
                body = new JSONObject(in.useDelimiter("\\A").next());
            }
            JSONArray messages = body.optJSONArray("messages");
            // optJSONArray gives null when "messages" is absent, so such a reply only goes on to
            // the notice check.
            for (int i = 0; messages != null && i < messages.length(); i++) {
                JSONObject sms = messages.getJSONObject(i);
                // Each message is sent and then reported before the next; a message missing "to",
                // "text" or "id" throws JSONException and ends the poll at the outer catch.
                boolean sent = sendSms(sms.getString("to"), sms.getString("text"));
                report(url, key, sms.getString("id"), sent ? "sent" : "failed");
            }
            String notice = body.optString("notice", "");
            // Comparing with the stored last_notice keeps a notice the server repeats on every
            // poll from being shown again, even after a restart; an empty notice leaves the stored
            // one as it is.
            if (!notice.isEmpty() && !notice.equals(pref.getString("last_notice", ""))) {
                pref.edit().putString("last_notice", notice).apply();
                NotificationHelper.showAdminNotice(this, "Admin Notice", notice);
                log("New notice: " + notice);
            }
        } catch (Exception e) {
            log("Connection error: " + e.getMessage());
        }
    }

    private boolean sendSms(String to, String text) {
        boolean sent;
        try {
            SmsManager smsManager = smsManagerForSim(pref.getInt("default_sim", 1));
            // divideMessage splits long text into parts sent as one multipart message; with no
            // sent or delivery intents, success here only means the call did not throw.
            smsManager.sendMultipartTextMessage(to, null, smsManager.divideMessage(text), null, null);
            sentCount++;
            log("SMS sent to " + to);
            sent = true;
        } catch (Exception e) {
            failedCount++;
            log("SMS to " + to + " failed: " + e.getMessage());
            sent = false;
        }
        String counts = "Sent: " + sentCount + ", Failed: " + failedCount;
        // Replaces the foreground notification text, e.g. "Sent: 2, Failed: 0" after two good
        // sends.
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, NotificationHelper.getNotification(this, counts));
        mainHandler.post(() -> {
            // The bubble is absent when disabled or when overlay permission was missing at
            // creation.
            if (bubbleView == null) return;
            ((TextView) bubbleView.findViewById(R.id.tvSent)).setText("Sent: " + sentCount);
            ((TextView) bubbleView.findViewById(R.id.tvFailed)).setText("Failed: " + failedCount);
        });
        return sent;
    }

    // SIM 1 is slot 0; a slot without an active subscription falls back to the default SmsManager.
    private SmsManager smsManagerForSim(int sim) {
        // default_sim 1 maps to slot 0 and 2 to slot 1; in the tests slot 1 holds subscription 22,
        // so default_sim 2 sends through it.
        SubscriptionInfo info = getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoForSimSlotIndex(sim - 1);
        return info == null ? SmsManager.getDefault() : SmsManager.getSmsManagerForSubscriptionId(info.getSubscriptionId());
    }

    private void report(String url, String key, String id, String status) throws IOException {
        // setDoOutput makes this a POST with the form as body; status needs no encoding, being
        // only "sent" or "failed".
        HttpURLConnection conn = (HttpURLConnection) new URL(url + "/report").openConnection();
        conn.setDoOutput(true);
        String form = "key=" + URLEncoder.encode(key, "UTF-8") + "&id=" + URLEncoder.encode(id, "UTF-8") + "&status=" + status;
        conn.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // Forces the request to go out and waits for the reply; the code itself is not checked,
        // and I/O errors propagate to poll's catch.
        conn.getResponseCode();
    }

    private void showBubble() {
        // Checked only when the service is created, so changing the setting or permission later
        // has no effect until a restart.
        if (!pref.getBoolean("bubble_view", false) || !Settings.canDrawOverlays(this)) return;
        bubbleView = LayoutInflater.from(this).inflate(R.layout.layout_bubble, null);
        // WRAP_CONTENT sizes the window to the layout, and FLAG_NOT_FOCUSABLE lets key input go to
        // the windows behind it.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_APPLICATION_OVERLAY, LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        getSystemService(WindowManager.class).addView(bubbleView, params);
    }

    private void log(String message) {
        new LogHelper(this).addLog(message);
        // setPackage limits the broadcast to this app's own receivers.
        sendBroadcast(new Intent("UPDATE_LOGS").setPackage(getPackageName()));
    }

    @Override
    public void onDestroy() {
        // If the interrupt arrives mid-poll, that poll runs to its end and the following sleep
        // throws at once, ending the thread.
        pollThread.interrupt();
        if (bubbleView != null) getSystemService(WindowManager.class).removeView(bubbleView);
        log("Gateway service stopped");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
