/*
 * Tests the silent window kept by the PNSSetting singleton, along with network changes and the
 * system broadcasts that start the service. Windows are set relative to the hour of day taken when
 * the test instance is created. The tests check where the next start or end alarm lands and
 * whether heartbeats and broadcasts are skipped inside the window. After each test the saved
 * window file is deleted and the singleton is reloaded, so no window carries over to the next
 * test. Package broadcasts are handed to PushReceiver directly, and other broadcasts go through
 * the app.
 */
package cn.evledex.pns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import cn.evledex.pns.sdk.data.BroadcastTransceiver;
import cn.evledex.pns.sdk.data.DDS;
import cn.evledex.pns.sdk.data.PNSSetting;
import cn.evledex.pns.sdk.protocol.PNSAppAuthProtocol;
import cn.evledex.pns.sdk.util.PushAction;
import cn.evledex.pns.service.PushReceiver;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class SilentWindowAndRestartTest extends PushServiceHost {
    private static final String SLIENT_START = PushAction.PNS_SLIENT_START;
    private static final String SLIENT_END = PushAction.PNS_SLIENT_END;

    /**
     * The current hour at construction is the base for every window that these tests set.
     */
    private final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

    @After
    public void clearWindow() {
        // PNSSetting outlives a single test, so the file is removed first and the setting then
        // reloaded from the missing file.
        new DDS(app, "/files/slienttime.lock").deleteFile();
        PNSSetting.getInstance().initSlient(app);
    }

    private long secondsTo(String action) {
        // Seconds from now until the named alarm fires; an unscheduled alarm makes alarm() return
        // null and this throws.
        return (alarm(action).triggerAtTime - System.currentTimeMillis()) / 1000;
    }

    /** A broadcast reaches the manifest's receivers; returns the service intent it started, if any. */
    private Intent broadcastAndTakeStarted(Intent intent) {
        // Idling the looper delivers the broadcast to the manifest receivers; the result is null
        // when none of them started the service.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Robolectric registers a manifest receiver with its actions alone, so it would match no intent
     * that has data (package:...): such an intent is handed to PushReceiver as Android hands it.
     */
    private Intent packageBroadcastAndTakeStarted(String action, String packageName, boolean replacing) {
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        // EXTRA_REPLACING separates an update of a package from its removal.
        new PushReceiver().onReceive(app, intent.putExtra(Intent.EXTRA_REPLACING, replacing));
        return shadowOf(app).getNextStartedService();
    }

    private boolean logged(String msg) {
        return ShadowLog.getLogsForTag("PNS_SDK").stream().anyMatch(log -> log.msg.equals(msg));
    }

    @Test
    public void silentWindowStopsAndResumesTheConnection() throws Exception {
        login("alice");
        waitFor(() -> server.uids.containsKey("alice"));
        PNSSetting setting = PNSSetting.getInstance();

        // A window from the next hour: its start is the next edge
        setting.setSlientTime(app, hour + 1, 1);
        assertFalse(setting.isInSlientTime(app));
        // The start is the next full hour: at 14:20 a window from 15 starts 40 min ahead, so
        // within (0, 3600] s.
        assertTrue(secondsTo(SLIENT_START) > 0 && secondsTo(SLIENT_START) <= 3600);
        fire(SLIENT_START);
        // Firing the start closes the connection, so the server drops the uid and the heartbeat
        // alarm is cancelled.
        waitFor(() -> server.uids.isEmpty());
        assertNull(alarm(HEARTBEAT));

        // A window from this hour: inside it, the end is the next edge
        setting.setSlientTime(app, hour, 2);
        // The window is saved in the JSON form that DDS.saveSlientTime writes.
        assertEquals("{\"beginHour\":" + hour + ",\"duration\":2}",
                new DDS(app, "/files/slienttime.lock").readSlientTime());
        assertTrue(setting.isInSlientTime(app));
        // The end is two full hours from this hour: at 14:20 a window of 14 to 16 ends 100 min
        // ahead, within (3600, 7200] s.
        assertTrue(secondsTo(SLIENT_END) > 3600 && secondsTo(SLIENT_END) <= 7200);
        // Heartbeats and broadcasts are skipped
        BroadcastTransceiver.sendHeartBroadcast(app);
        alarm(HEARTBEAT).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Inside the window neither the heartbeat broadcast nor the heartbeat alarm's intent
        // starts the service; the receiver only logs.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(logged("heat is in slient time!"));
        // A connectivity change inside the window starts nothing either.
        assertNull(broadcastAndTakeStarted(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));

        fire(SLIENT_END);
        // Ending the window logs in again.
        next(PNSAppAuthProtocol.class);

        // A duration of 0 leaves no active window.
        setting.setSlientTime(app, hour, 0);
        assertFalse(setting.isInSlientTime(app));
    }

    @Test
    public void windowOverForTodayStartsAgainTomorrow() {
        // At 14:20 a window of 12 to 13 is already over, so no end is set and the next start is
        // tomorrow at 12:00, 21 h 40 min ahead, within (20 h, 23 h].
        PNSSetting.getInstance().setSlientTime(app, hour - 2, 1);
        assertFalse(PNSSetting.getInstance().isInSlientTime(app));
        assertNull(alarm(SLIENT_END));
        assertTrue(secondsTo(SLIENT_START) > 20 * 3600 && secondsTo(SLIENT_START) <= 23 * 3600);
    }

    @Test
    public void windowBegunYesterdayHoldsUntilItsEnd() {
        // Begun yesterday 12 hours after this hour, a 13-hour window ends within the next hour
        PNSSetting.getInstance().setSlientTime(app, hour + 12, 13);
        assertTrue(PNSSetting.getInstance().isInSlientTime(app));
        assertNull(alarm(SLIENT_START));
        assertTrue(secondsTo(SLIENT_END) > 0 && secondsTo(SLIENT_END) <= 3600);
    }

    @Test
    public void savedWindowHoldsWhenTheServiceStartsAgain() throws Exception {
        PNSSetting.getInstance().initSlient(app);
        assertFalse(PNSSetting.getInstance().isInSlientTime(app));
        // Written straight to the file without going through PNSSetting, so only the service start
        // can pick it up.
        new DDS(app, "/files/slienttime.lock").saveSlientTime(hour, 2);

        login(null);
        // Starting the service reloads the saved window, so the setting is silent again and the
        // end alarm is scheduled.
        assertTrue(PNSSetting.getInstance().isInSlientTime(app));
        assertNotNull(alarm(SLIENT_END));
        assertEquals(app.getPackageName(), PNSSetting.getInstance().getAppName(app));
    }

    @Test
    public void networkLossStopsTheConnectionAndItsReturnStartsIt() throws Exception {
        login("alice");
        waitFor(() -> server.uids.containsKey("alice"));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // With no active network the connectivity broadcast stops the connection; restoring the
        // saved network info then logs in again and binds alice again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        deliverStarted();
        waitFor(() -> server.uids.isEmpty());
        assertNull(alarm(HEARTBEAT));
        assertTrue(logged("Stop connection for no netWork..."));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        deliverStarted();
        next(PNSAppAuthProtocol.class);
        waitFor(() -> server.uids.containsKey("alice"));
    }

    @Test
    public void systemBroadcastsStartTheServiceWhenItIsNotRunning() throws Exception {
        // With no service running, USER_PRESENT yields a REGISTER intent, which is started and
        // delivered by hand here.
        Intent start = broadcastAndTakeStarted(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals("cn.evledex.pns.intent.REGISTER", start.getAction());
        app.startService(start);
        deliverStarted();
        next(PNSAppAuthProtocol.class);
        // While the service runs, neither USER_PRESENT nor another app's install starts it.
        assertNull(broadcastAndTakeStarted(new Intent(Intent.ACTION_USER_PRESENT)));
        assertNull(packageBroadcastAndTakeStarted(Intent.ACTION_PACKAGE_ADDED, "other.app", false));

        service.destroy();
        service = null;
        // After the service is destroyed, another app's install starts it again.
        start = packageBroadcastAndTakeStarted(Intent.ACTION_PACKAGE_ADDED, "other.app", false);
        assertEquals("cn.evledex.pns.intent.REGISTER", start.getAction());

        // Removing the app's own package and replacing it are each logged by PushReceiver.
        packageBroadcastAndTakeStarted(Intent.ACTION_PACKAGE_REMOVED, app.getPackageName(), false);
        assertTrue(logged("removed  oneself..."));
        packageBroadcastAndTakeStarted(Intent.ACTION_PACKAGE_REMOVED, app.getPackageName(), true);
        assertTrue(logged("replacing  oneself..."));
    }
}
