/*
 * Drives the push service end to end through PushServiceHost against a PushServer on loopback,
 * covering login, heartbeats, reconnects, uid binding, message delivery, server moves, stop and
 * notifications. Most tests begin with login(), which stores a uid, sends the restart action,
 * delivers the started intents and waits for both the auth request and the heartbeat alarm. The
 * client's requests are then read in arrival order from the server queue with next(). Alarm and
 * broadcast state is read back from the Robolectric shadows.
 */
package cn.evledex.pns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.evledex.pns.sdk.data.BroadcastTransceiver;
import cn.evledex.pns.sdk.data.DDS;
import cn.evledex.pns.sdk.protocol.BinaryHeartbeat;
import cn.evledex.pns.sdk.protocol.PNSAppAuthProtocol;
import cn.evledex.pns.sdk.protocol.PNSConfirmReceiveProtocol;
import cn.evledex.pns.sdk.protocol.PNSOpenMessageProtocol;
import cn.evledex.pns.sdk.protocol.PNSUidBindDevceIdProtocol;
import cn.evledex.pns.sdk.protocol.PNSUidUnBindDevceIdProtocol;
import cn.evledex.pns.sdk.util.PushAction;
import cn.evledex.pns.sdk.util.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import pushserver.PushServer;

public class ConnectionTest extends PushServiceHost {

    private String deviceId() {
        // Reads the id the service saved after a successful login; null while no id file exists.
        return new DDS(app, "/files/deviceid.lock").readDeviceId();
    }

    @Test
    public void loginSavesTheDeviceIdStartsHeartbeatsAndBindsTheStoredUid() throws Exception {
        PNSAppAuthProtocol auth = login("alice");
        assertEquals(PushServer.APP_ID, auth.getAppId());
        assertEquals(PushServer.APP_KEY, auth.getAppKey());
        assertEquals(app.getPackageName(), auth.getPkgName());
        // Before any id is saved, the first login carries this fixed 24-character value.
        assertEquals("000000000000000000000000", auth.getDeviceId());

        // Right after login, the stored uid is bound without any bind action from the app.
        assertEquals("alice", next(PNSUidBindDevceIdProtocol.class).getUid());
        String deviceId = deviceId();
        assertEquals(24, deviceId.length());
        assertNotEquals("000000000000000000000000", deviceId);
        ScheduledAlarm heartbeat = alarm(HEARTBEAT);
        // The heartbeat repeats every 160000 ms, that is every 160 s.
        assertEquals(160000, heartbeat.interval);

        // A second start logs in again and must now send the id saved from the first login.
        BroadcastTransceiver.sendResatrtAction(app);
        deliverStarted();
        assertEquals(deviceId, next(PNSAppAuthProtocol.class).getDeviceId());
    }

    @Test
    public void wrongKeyFailsTheLoginAndSchedulesAReconnect() throws Exception {
        server.close();
        // The new server expects a different key than the client sends, and pdns.lock is rewritten
        // so that the SDK connects to its port.
        server = new PushServer(0, PushServer.APP_ID, "000000000000000000000001");
        writeFile("pdns.lock", "127.0.0.1:" + server.getPort());
        Utils.saveOrDelUid(uidFile(), "alice");
        BroadcastTransceiver.sendResatrtAction(app);
        deliverStarted();
        next(PNSAppAuthProtocol.class);

        waitFor(() -> alarm(RECONNECT) != null);
        // The reconnect is set about 30 s ahead, and the range 25 to 30 allows for the time
        // between scheduling and this check.
        long inSeconds = (alarm(RECONNECT).triggerAtTime - System.currentTimeMillis()) / 1000;
        assertTrue(inSeconds > 25 && inSeconds <= 30);
        // A failed login leaves no heartbeat alarm and saves no device id.
        assertNull(alarm(HEARTBEAT));
        assertNull(deviceId());
        assertTrue(ShadowLog.getLogsForTag("PNS_SDK").stream()
                .anyMatch(log -> log.msg.equals("Login PNS failed!")));
    }

    @Test
    public void heartbeatsAreAnsweredAndMissingAnswersEndInAReconnect() throws Exception {
        login(null);
        // Each answer resets the count; two heartbeats without one end the connection within
        // two receive rounds (3 s each)
        for (int i = 0; i < 2; i++) {
            fire(HEARTBEAT);
            next(BinaryHeartbeat.class);
            // Sleeping 4 s, longer than one 3 s receive round, lets the answer be read before the
            // next heartbeat goes out.
            Thread.sleep(4000);
        }
        Thread.sleep(3000);
        // With every heartbeat answered, no reconnect is scheduled.
        assertNull(alarm(RECONNECT));

        // From here on the server ignores heartbeats, so the two sent next stay unanswered.
        server.answerHeartbeats = false;
        fire(HEARTBEAT);
        fire(HEARTBEAT);
        // The receive thread notices at its next read timeout (60 s)
        waitFor(() -> alarm(RECONNECT) != null, 80);
        // The disconnect also cancels the heartbeat alarm.
        assertNull(alarm(HEARTBEAT));
    }

    @Test
    public void reconnectAlarmLogsInAgain() throws Exception {
        login(null);
        BroadcastTransceiver.sendReconnBroadcast(app);
        // fire() asserts that the reconnect alarm exists, so the reconnect broadcast must have
        // scheduled it.
        fire(RECONNECT);
        next(PNSAppAuthProtocol.class);
        // A successful login schedules heartbeats again and clears the pending reconnect.
        waitFor(() -> alarm(HEARTBEAT) != null && alarm(RECONNECT) == null);
    }

    @Test
    public void bindAndUnbindReachTheServer() throws Exception {
        login(null);
        // The uid file is updated before the bind action is sent, and the server's uid map shows
        // that the bind took effect.
        Utils.saveOrDelUid(uidFile(), Utils.concatUid("alice"));
        BroadcastTransceiver.sendBindAction(app, "alice");
        deliverStarted();
        assertEquals("alice", next(PNSUidBindDevceIdProtocol.class).getUid());
        waitFor(() -> server.uids.containsKey("alice"));

        Utils.saveOrDelUid(uidFile(), Utils.clearAvailUid(uidFile().readUid(), "alice"));
        BroadcastTransceiver.senUnBindAction(app, "alice");
        deliverStarted();
        assertEquals("alice", next(PNSUidUnBindDevceIdProtocol.class).getUid());
        waitFor(() -> !server.uids.containsKey("alice"));
        // readUid gives null only when the file is absent, so removing the last uid leaves no uid
        // file.
        assertNull(uidFile().readUid());
    }

    @Test
    public void passThroughMessageIsConfirmedAndBroadcastToTheApp() throws Exception {
        login("alice");
        waitFor(() -> server.uids.containsKey("alice"));
        // With push mode 2 the content is broadcast to the app, not shown as a notification.
        String msgId = server.push("alice", 2, "news", "{\"text\":\"hello\"}");
        // The receipt carries the id that the server assigned to the pushed message.
        assertEquals(msgId, next(PNSConfirmReceiveProtocol.class).msgId);
        waitFor(() -> broadcast(PushAction.MESSAGE_RECEIVED) != null);
        Intent intent = broadcast(PushAction.MESSAGE_RECEIVED);
        assertEquals("{\"text\":\"hello\"}", intent.getStringExtra(PushAction.EXTRA_MESSAGE));
        assertEquals("news", intent.getStringExtra(PushAction.EXTRA_TOPIC));
        // The broadcast is limited to the app's own package.
        assertEquals(app.getPackageName(), intent.getPackage());

        // With no uid stored, a message is confirmed and dropped
        shadowOf(app).clearBroadcastIntents();
        Utils.saveOrDelUid(uidFile(), "");
        String dropped = server.push("alice", 2, "news", "dropped");
        assertEquals(dropped, next(PNSConfirmReceiveProtocol.class).msgId);
        // The pause leaves time for a broadcast to appear, so that the null check below is
        // meaningful.
        Thread.sleep(500);
        assertNull(broadcast(PushAction.MESSAGE_RECEIVED));
    }

    @Test
    public void changeDnsMovesTheServiceToAnotherServer() throws Exception {
        login(null);
        PushServer second = new PushServer(0, PushServer.APP_ID, PushServer.APP_KEY);
        try {
            BroadcastTransceiver.sendChangeDnsAction(app, "127.0.0.1:" + second.getPort());
            deliverStarted();
            // The auth request is read from the second server's own queue, because next() polls
            // only the first server.
            PNSAppAuthProtocol auth = (PNSAppAuthProtocol) second.received.poll(15,
                    java.util.concurrent.TimeUnit.SECONDS);
            assertEquals(PushServer.APP_ID, auth.getAppId());
            waitFor(() -> alarm(HEARTBEAT) != null);
        } finally {
            second.close();
        }
    }

    @Test
    public void stopClosesTheConnectionAndCancelsTheAlarms() throws Exception {
        login("alice");
        waitFor(() -> server.uids.containsKey("alice"));
        BroadcastTransceiver.sendStopAction(app);
        deliverStarted();
        // Stopping cancels both alarms right away.
        assertNull(alarm(HEARTBEAT));
        assertNull(alarm(RECONNECT));
        // The server sees the connection close
        waitFor(() -> server.uids.isEmpty());
        // Waiting past a 3 s receive round shows that the closed connection does not schedule a
        // reconnect later.
        Thread.sleep(4000);
        assertNull(alarm(RECONNECT));
    }

    @Test
    public void notificationMessageIsShownAndItsOpeningReported() throws Exception {
        login("alice");
        waitFor(() -> server.uids.containsKey("alice"));
        // With mode 1 the message becomes a notification whose title is the topic and whose text
        // is the content, and nothing is broadcast.
        String msgId = server.push("alice", 1, "news", "hello");
        assertEquals(msgId, next(PNSConfirmReceiveProtocol.class).msgId);
        NotificationManager notificationManager = (NotificationManager) app
                .getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notificationManager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("news", shadowOf(notification).getContentTitle().toString());
        assertEquals("hello", shadowOf(notification).getContentText().toString());
        assertNull(broadcast(PushAction.MESSAGE_RECEIVED));

        // The user opens it: Android hands its intent to PushService
        notification.contentIntent.send();
        deliverStarted();
        // Opening the notification reports the message id and app id to the server, then
        // broadcasts NOTIFICATION_OPENED with the same content and topic.
        PNSOpenMessageProtocol open = next(PNSOpenMessageProtocol.class);
        assertEquals(msgId, open.msgId);
        assertEquals(PushServer.APP_ID, open.appId);
        Intent opened = broadcast(PushAction.NOTIFICATION_OPENED);
        assertEquals("hello", opened.getStringExtra(PushAction.EXTRA_MESSAGE));
        assertEquals("news", opened.getStringExtra(PushAction.EXTRA_TOPIC));
        assertEquals(app.getPackageName(), opened.getPackage());
    }
}
