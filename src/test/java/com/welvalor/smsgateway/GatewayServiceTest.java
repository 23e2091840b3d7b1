/*
 * Robolectric tests that run the real GatewayService against a local GatewayServer listening on a
 * free port. Setup registers two SIM subscriptions, ids 11 and 22 in slots 0 and 1, and points the
 * prefs at the server with its key. Each test queues messages, starts the service, then waits on
 * the server's report record or the app log, because polling happens on a background thread.
 * Teardown destroys the service so its thread stops before the server shuts down.
 */
package com.welvalor.smsgateway;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class GatewayServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = app.getSharedPreferences("GatewayPrefs", Context.MODE_PRIVATE);
    private GatewayServer server;
    private ServiceController<GatewayService> service;

    @Before
    public void startServer() throws Exception {
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Arrays.asList(
                SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(22).setSimSlotIndex(1).buildSubscriptionInfo()));
        // Port 0 lets the system choose a free port, which is read back to build the URL.
        server = new GatewayServer(0, "key1");
        pref.edit().putString("server_url", "http://127.0.0.1:" + server.server.getAddress().getPort()).putString("device_key", "key1").apply();
    }

    @After
    public void stop() {
        // Null when a test failed before starting the service; destroy interrupts the poll thread.
        if (service != null) service.destroy();
        server.server.stop(0);
    }

    private void startService() {
        // create runs onCreate, which already starts polling; startCommand only delivers the start
        // with flags 0 and id 1.
        service = Robolectric.buildService(GatewayService.class).create().startCommand(0, 1);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Waits at most 100 times 100 ms, about ten seconds, then returns anyway, so a timeout
        // shows as a failed assertion. Idling the main looper then runs posted bubble updates and
        // delivered broadcasts.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitReports(int count) throws InterruptedException {
        // Reports are "id status\n" lines, so n reports split on spaces into n+1 pieces: "1
        // sent\n2 sent\n" gives 3, which is more than 2. Reports add up across service restarts on
        // the same server.
        await(() -> server.reports().split(" ").length > count);
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.get().getSystemService(WindowManager.class))).getViews();
    }

    private String log() {
        return new LogHelper(app).getAllLogs();
    }

    private static ShadowSmsManager.TextMultipartParams lastSms(int subscriptionId) {
        // Null when nothing was sent through that subscription.
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(subscriptionId)).getLastSentMultipartTextMessageParams();
    }

    @Test
    public void sendsQueuedSmsAndReportsThem() throws Exception {
        server.queue("+8801711000001", "Your code is 1234");
        server.queue("+8801711000002", "Your code is 5678");
        startService();
        awaitReports(2);
        // Ids follow queue order, 1 then 2, and are reported in that order.
        assertEquals("1 sent\n2 sent\n", server.reports());
        // default_sim is unset, so it falls back to 1, slot 0, subscription 11.
        assertEquals("+8801711000002", lastSms(11).getDestinationAddress());
        assertTrue(log().contains("SMS sent to +8801711000001"));
        assertEquals(NotificationHelper.CHANNEL_ID, shadowOf(service.get()).getLastForegroundNotification().getChannelId());
    }

    @Test
    public void newNoticeIsStoredAndShownOnce() throws Exception {
        server.setNotice("Maintenance at 22:00");
        startService();
        await(() -> log().contains("New notice"));
        assertEquals("Maintenance at 22:00", pref.getString("last_notice", ""));
        // The test expects the notice under notification id 202 on the notice channel.
        assertEquals(NotificationHelper.NOTICE_CHANNEL_ID, shadowOf(app.getSystemService(NotificationManager.class)).getNotification(202).getChannelId());

        service.destroy();
        server.queue("+8801711000001", "hello");
        startService();
        // The restarted service still gets the same notice, and waiting for one report ensures it
        // has finished at least one full poll.
        awaitReports(1);
        // Splitting around one occurrence gives 2 pieces, proving the repeated notice was not
        // logged again.
        assertEquals(2, log().split("New notice").length);
    }

    @Test
    public void wrongKeyIsRefusedAndFailedSendReported() throws Exception {
        pref.edit().putString("device_key", "stolen").apply();
        // An empty destination makes the send throw, so this message should be reported as failed.
        server.queue("", "no number");
        startService();
        await(() -> log().contains("Server refused the request: HTTP 403"));
        assertEquals("", server.reports());

        service.destroy();
        // The message is still queued, because a 403 reply never clears the server's queue.
        pref.edit().putString("device_key", "key1").apply();
        startService();
        awaitReports(1);
        assertEquals("1 failed\n", server.reports());
    }

    @Test
    public void secondSimSendsThroughSecondSlot() throws Exception {
        pref.edit().putInt("default_sim", 2).apply();
        server.queue("+8801711000001", "hello");
        startService();
        awaitReports(1);
        // default_sim 2 maps to slot 1, which holds subscription 22.
        assertNotNull(lastSms(22));
        assertNull(lastSms(11));
    }

    @Test
    public void bubbleShowsCountsOnlyWhenEnabled() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        server.queue("+8801711000001", "hello");
        startService();
        awaitReports(1);
        // The overlay is allowed, but bubble_view is off, so no window was added.
        assertTrue(windows().isEmpty());
        service.destroy();

        pref.edit().putBoolean("bubble_view", true).apply();
        server.queue("+8801711000002", "hello");
        startService();
        awaitReports(2);
        // Counts belong to the new service instance, so only the second message counts here.
        assertEquals("Sent: 1", ((TextView) windows().get(0).findViewById(R.id.tvSent)).getText().toString());
    }
}
