/*
 * Runs PushService against a raw ServerSocket, reading and writing wire frames directly instead of
 * going through PushServer. Each frame starts with a two-byte length that counts the whole frame,
 * followed by a two-byte command. start() delivers the restart intent and accepts the resulting
 * connection, after which a test reads the login frame. The test then writes login answers and
 * messages, in whole or in pieces, and reads the client's receipts. The last test wires
 * ServiceManage and ConnectManage by hand to make a reconnect finish before the receive thread
 * starts waiting.
 */
package cn.evledex.pns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import cn.evledex.pns.sdk.connect.ConnectManage;
import cn.evledex.pns.sdk.connect.ServiceManage;
import cn.evledex.pns.sdk.data.BroadcastTransceiver;
import cn.evledex.pns.sdk.data.DDS;
import cn.evledex.pns.sdk.protocol.BinaryProtocol;
import cn.evledex.pns.sdk.protocol.PNSAppAuthProtocol;
import cn.evledex.pns.sdk.protocol.PNSAppAuthRespProtocol;
import cn.evledex.pns.sdk.protocol.PNSConfirmReceiveProtocol;
import cn.evledex.pns.sdk.protocol.PNSMessageCtxProtocol;
import cn.evledex.pns.sdk.util.ByteUtil;
import cn.evledex.pns.service.PushService;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import pushserver.PushServer;

/** PushService started as Android starts it, against a server socket of the test. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceStartTest {
    private Application app;
    private ServerSocket serverSocket;
    private ServiceController<PushService> service;

    @Before
    public void listen() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 picks a free port, and the backlog of 1 is enough for one client; the 15 s accept
        // timeout makes a missing connection fail the test instead of hanging it.
        serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        serverSocket.setSoTimeout(15000);
        Files.write(new File(app.getFilesDir(), "pdns.lock").toPath(),
                ("127.0.0.1:" + serverSocket.getLocalPort()).getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stop() throws IOException {
        if (service != null) {
            service.destroy();
        }
        serverSocket.close();
    }

    /** The app starts the SDK: Android creates PushService and hands it the REGISTER intent. */
    private Socket start() throws IOException {
        // The service is created before the restart broadcast, and the REGISTER intent is then
        // taken from the started-service queue and handed to it.
        service = Robolectric.buildService(PushService.class).create();
        BroadcastTransceiver.sendResatrtAction(app);
        shadowOf(Looper.getMainLooper()).idle();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // Blocks until the service connects to the address written in pdns.lock.
        Socket socket = serverSocket.accept();
        socket.setSoTimeout(15000);
        return socket;
    }

    private static byte[] readFrame(DataInputStream in) throws IOException {
        // The length counts its own two bytes, so a frame of length 8 has 6 more bytes to read;
        // writing the length back into bytes 0 to 1 rebuilds the frame as it was sent, which the
        // protocol classes parse.
        byte[] frame = new byte[in.readUnsignedShort()];
        ByteUtil.short2byte(frame.length, frame, 0);
        in.readFully(frame, 2, frame.length - 2);
        return frame;
    }

    /** Reads frames until the client's receipt, and returns its message id. */
    private static String receipt(DataInputStream in) throws IOException {
        while (true) {
            byte[] frame = readFrame(in);
            // The command sits at offset 2, and other frames such as the login are read and
            // skipped until the client's receipt, command 0x7003, comes through.
            if (ByteUtil.byte2short(frame, 2) == 0x7003) {
                PNSConfirmReceiveProtocol receipt = new PNSConfirmReceiveProtocol((short) 0x7003, frame);
                assertTrue(receipt.unBinary());
                return receipt.msgId;
            }
        }
    }

    private static byte[] pack(BinaryProtocol message) {
        // asBinary() fills message.data with the encoded frame, and a false result fails the test.
        assertTrue(message.asBinary());
        return message.data;
    }

    private static byte[] push(String msgId) {
        PNSMessageCtxProtocol push = new PNSMessageCtxProtocol();
        push.setAppId(PushServer.APP_ID);
        push.setMsgId(msgId);
        push.setPushMode((byte) 2);
        push.setTopic("news");
        push.setCtx("hello");
        return pack(push);
    }

    private static byte[] loginAnswer() {
        PNSAppAuthRespProtocol ok = new PNSAppAuthRespProtocol();
        ok.result = 1;
        ok.appId = PushServer.APP_ID;
        // A 24-character device id, the length the service saves.
        ok.deviceId = "0123456789abcdef01234567";
        return pack(ok);
    }

    private static byte[] join(byte[] a, byte[] b) {
        // copyOf pads a to the combined length, and b is then copied into the padded tail.
        byte[] joined = ByteUtil.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    @Test
    public void startedServiceLogsInWithTheManifestAppId() throws Exception {
        try (Socket socket = start()) {
            byte[] frame = readFrame(new DataInputStream(socket.getInputStream()));
            // The frame is parsed as command 4, and the assertions check that the parsed frame
            // carries it and the app id.
            PNSAppAuthProtocol auth = new PNSAppAuthProtocol((short) 4, frame);
            assertTrue(auth.unBinary());
            assertEquals(4, auth.getCmd());
            assertEquals(PushServer.APP_ID, auth.getAppId());
        }
    }

    @Test
    public void framesAreCutFromTheStreamWhateverTheReads() throws Exception {
        // Saved before the start, so that a uid is stored when the messages arrive.
        new DDS(app, "/files/puid.lock").saveUid("alice");
        try (Socket socket = start()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            // The login frame is read and ignored.
            readFrame(in);

            // Two frames in one read: the login answer, then a message
            out.write(join(loginAnswer(), push("m1")));
            assertEquals("m1", receipt(in));

            // One frame across two reads (the client reads every 3 s)
            byte[] m2 = push("m2");
            // The first 6 bytes carry the length and command but not the whole frame; the 4 s
            // pause, longer than one 3 s read round, makes the rest arrive in a later read.
            out.write(m2, 0, 6);
            Thread.sleep(4000);
            out.write(m2, 6, m2.length - 6);
            assertEquals("m2", receipt(in));

            // A frame of an unknown command is skipped; the frame after it in the same read is not lost
            byte[] unknown = new byte[8];
            ByteUtil.short2byte(8, unknown, 0);
            ByteUtil.short2byte(0x7010, unknown, 2);
            out.write(join(unknown, push("m3")));
            assertEquals("m3", receipt(in));
        }
    }

    @Test
    public void reconnectDoneBeforeTheReceiveThreadWaitsStillWakesIt() throws Exception {
        // The reconnect ends while the receive thread is still in notifyDisconnect, as one
        // started at that moment from elsewhere (REGISTER, CHANGE_DNS) can
        ServiceManage serviceManage = new ServiceManage(app) {
            @Override
            public void notifyDisconnect() {
                super.notifyDisconnect();
                getConnectManage().reConnect();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        // Wiring order: the manager pair is linked, both are initialised, and then the first
        // connection is made.
        ConnectManage connectManage = new ConnectManage("127.0.0.1", serverSocket.getLocalPort(), serviceManage);
        serviceManage.setConnectManage(connectManage);
        connectManage.init();
        serviceManage.init();
        connectManage.reConnect();
        // The server drops the first connection
        serverSocket.accept().close();
        try (Socket socket = serverSocket.accept()) {
            socket.setSoTimeout(15000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            readFrame(in);
            socket.getOutputStream().write(join(loginAnswer(), push("m1")));
            // A receipt over the second connection shows that the receive thread has picked it up.
            assertEquals("m1", receipt(in));
        } finally {
            // No service controller owns this connection, so the test closes it itself.
            connectManage.closesocket();
        }
    }
}
