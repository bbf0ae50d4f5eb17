/*
 * Base class for the service tests, playing Android around PushService while a PushServer listens
 * on a free loopback port. Each test starts with a fresh server, and pdns.lock points the SDK at
 * that server's port. deliverStarted() passes every queued started-service intent to a
 * PushService, which is created on first use and kept afterwards. login(), fire() and broadcasts
 * all end in deliverStarted(), which is how intents reach the service. next(), alarm(),
 * broadcast() and waitFor() read back what the server received and what the app scheduled or sent,
 * polling because the client runs on its own threads.
 */
package cn.evledex.pns;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.evledex.pns.sdk.data.BroadcastTransceiver;
import cn.evledex.pns.sdk.data.DDS;
import cn.evledex.pns.sdk.protocol.BinaryProtocol;
import cn.evledex.pns.sdk.protocol.PNSAppAuthProtocol;
import cn.evledex.pns.sdk.util.PushAction;
import cn.evledex.pns.sdk.util.Utils;
import cn.evledex.pns.service.PushService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import pushserver.PushServer;

/**
 * Plays Android for PushService: creates it on the first started intent, hands it every intent
 * started since, and fires alarms; with the stand-in push server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PushServiceHost {
    /**
     * The alarm actions are used to look up scheduled alarms by the action of their saved intent.
     */
    protected static final String HEARTBEAT = PushAction.PNS_HEARTBEAT;
    protected static final String RECONNECT = PushAction.PNS_RECONNECT;

    protected Application app;
    protected PushServer server;
    protected ServiceController<PushService> service;
    /**
     * Incremented for each startCommand, so each delivered intent gets a new start id, 1, 2, 3 and
     * so on, across the test.
     */
    private int startId;

    @Before
    public void startHost() throws IOException {
        // Routes SDK log lines to standard output while ShadowLog still records them for the log
        // assertions.
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        // Port 0 takes a free port, and pdns.lock holds host:port, which the tests rewrite to move
        // the SDK to another server.
        server = new PushServer(0, PushServer.APP_ID, PushServer.APP_KEY);
        writeFile("pdns.lock", "127.0.0.1:" + server.getPort());
    }

    @After
    public void stopHost() throws IOException {
        // service stays null when a test delivered no intent, so there is nothing to destroy.
        if (service != null) {
            service.destroy();
        }
        server.close();
    }

    protected void writeFile(String name, String text) throws IOException {
        // Writes into getFilesDir(), the same directory that DDS paths starting with "/files/"
        // resolve to.
        Files.write(new File(app.getFilesDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected DDS uidFile() {
        return new DDS(app, "/files/puid.lock");
    }

    /** Android's part: each service intent started since the last call goes to PushService. */
    protected void deliverStarted() {
        // Idling the main looper first lets pending broadcasts reach their receivers, whose
        // startService calls then queue up here; the loop drains the whole queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                // Created on the first intent only and then reused, so later intents reach the
                // same running service.
                service = Robolectric.buildService(PushService.class).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** The app stores its uid, starts the SDK and the login reaches the server. */
    protected PNSAppAuthProtocol login(String uid) throws InterruptedException {
        Utils.saveOrDelUid(uidFile(), uid);
        BroadcastTransceiver.sendResatrtAction(app);
        deliverStarted();
        // Requests that arrive before the auth request are skipped by next().
        PNSAppAuthProtocol auth = next(PNSAppAuthProtocol.class);
        waitFor(() -> alarm(HEARTBEAT) != null);
        return auth;
    }

    /** The next request of that type that the server receives. */
    protected <T extends BinaryProtocol> T next(Class<T> type) throws InterruptedException {
        // A single 15 s deadline covers the whole search, and each poll waits only for the time
        // left.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            BinaryProtocol request = server.received.poll(end - System.currentTimeMillis(),
                    TimeUnit.MILLISECONDS);
            // Requests of other types are taken off the queue and dropped, so a later next() for
            // them will not see them; a timed-out poll returns null, which is no instance.
            if (type.isInstance(request)) {
                return type.cast(request);
            }
        }
        fail("the server received no " + type.getSimpleName());
        // fail() throws, so this return is never reached but still needed for compilation.
        return null;
    }

    /** The last broadcast of that action that the app sent */
    protected Intent broadcast(String action) {
        Intent found = null;
        // Iterates a copy and keeps overwriting found, so the last matching broadcast wins.
        for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    protected ScheduledAlarm alarm(String action) {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // The first scheduled alarm whose PendingIntent carries this action is returned; null
            // when none does.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** The alarm goes off: its broadcast reaches AlarmReceiver, whose intents reach PushService. */
    protected void fire(String action) throws Exception {
        ScheduledAlarm alarm = alarm(action);
        assertNotNull(action + " is not scheduled", alarm);
        // Sending the PendingIntent broadcasts the action, and the following deliverStarted()
        // carries any intents that the receiver starts to the service.
        alarm.operation.send();
        deliverStarted();
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 15);
    }

    protected static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Polls every 100 ms and fails once the deadline has passed; a condition true at once
        // returns without sleeping.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(100);
        }
    }
}
