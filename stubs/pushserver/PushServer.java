/*
 * Stand-in for the push server, which can't be had here: a small server on 127.0.0.1 that speaks
 * the SDK's wire format through the SDK's own protocol classes. It is not the real server; it is
 * for the tests and for trying the SDK on this machine.
 *
 * Usage: PushServer [port [appId [appKey]]], then "push UID MODE TOPIC TEXT..." lines on stdin.
 */
package pushserver;

import cn.evledex.pns.sdk.protocol.BinaryHeartbeat;
import cn.evledex.pns.sdk.protocol.BinaryProtocol;
import cn.evledex.pns.sdk.protocol.PNSAppAuthProtocol;
import cn.evledex.pns.sdk.protocol.PNSAppAuthRespProtocol;
import cn.evledex.pns.sdk.protocol.PNSConfirmReceiveProtocol;
import cn.evledex.pns.sdk.protocol.PNSMessageCtxProtocol;
import cn.evledex.pns.sdk.protocol.PNSOpenMessageProtocol;
import cn.evledex.pns.sdk.protocol.PNSOpenMessageRespProtocol;
import cn.evledex.pns.sdk.protocol.PNSUidBindDevceIdProtocol;
import cn.evledex.pns.sdk.protocol.PNSUidBindDevceIdRespProtocol;
import cn.evledex.pns.sdk.protocol.PNSUidUnBindDevceIdProtocol;
import cn.evledex.pns.sdk.protocol.PNSUidUnBindDevceIdRespProtocol;
import cn.evledex.pns.sdk.util.ByteUtil;
import cn.evledex.pns.sdk.util.Command;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class PushServer {

    /** The manifest's pnsid and pnskey */
    public static final String APP_ID = "a1b2c3d4e5f6a7b8c9d0e1f2";
    public static final String APP_KEY = "f0e1d2c3b4a5f6e7d8c9b0a1";

    private static final String NO_DEVICE = "000000000000000000000000";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ServerSocket serverSocket;
    private final String appId;
    private final String appKey;

    /** Each bound uid and the connection it is bound to */
    public final Map<String, Connection> uids = new ConcurrentHashMap<>();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    /** Every request received, unpacked */
    public final BlockingQueue<BinaryProtocol> received = new LinkedBlockingQueue<>();
    /** When false, heartbeats go unanswered */
    public volatile boolean answerHeartbeats = true;

    public PushServer(int port, String appId, String appKey) throws IOException {
        this.appId = appId;
        this.appKey = appKey;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptThread = new Thread(this::acceptLoop, "push-server");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
        for (Connection connection : connections) {
            connection.socket.close();
        }
    }

    /**
     * Sends a message to the connection bound to uid and returns its new message id.
     */
    public String push(String uid, int mode, String topic, String text) throws IOException {
        Connection connection = uids.get(uid);
        if (connection == null) {
            throw new IOException("no connection is bound to uid " + uid);
        }
        PNSMessageCtxProtocol message = new PNSMessageCtxProtocol();
        message.setAppId(appId);
        message.setMsgId(randomHex(8));
        message.setPushMode((byte) mode);
        message.setTopic(topic);
        message.setCtx(text);
        connection.send(message);
        System.out.println("push " + message.getMsgId() + " mode " + mode + " to " + uid + ": " + topic);
        return message.getMsgId();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Connection connection = new Connection(serverSocket.accept());
                connections.add(connection);
                Thread thread = new Thread(connection::serve, "push-server-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private static String randomHex(int bytes) {
        byte[] buf = new byte[bytes];
        RANDOM.nextBytes(buf);
        return ByteUtil.bytesToHexString(buf);
    }

    public class Connection {
        final Socket socket;
        private final OutputStream out;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(BinaryProtocol message) throws IOException {
            if (!message.asBinary()) {
                throw new IOException("cannot pack " + message.getClass().getSimpleName());
            }
            out.write(message.data);
            out.flush();
        }

        void serve() {
            System.out.println("connected " + socket.getRemoteSocketAddress());
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    int len = in.readUnsignedShort();
                    if (len < 4) {
                        throw new IOException("bad frame length " + len);
                    }
                    byte[] frame = new byte[len];
                    ByteUtil.short2byte(len, frame, 0);
                    in.readFully(frame, 2, len - 2);
                    handle(frame);
                }
            } catch (IOException e) {
                System.out.println("closed " + socket.getRemoteSocketAddress());
            } finally {
                uids.values().removeIf(connection -> connection == this);
                connections.remove(this);
            }
        }

        private void handle(byte[] frame) throws IOException {
            short cmd = (short) ByteUtil.byte2short(frame, 2);
            switch (cmd) {
                case Command.CMD_AUTH_MESSSAGE:
                    login(unpack(new PNSAppAuthProtocol(cmd, frame)));
                    break;
                case Command.CMD_HEARTBEAT_MESSSAGE:
                    received.add(new BinaryHeartbeat(cmd, frame));
                    System.out.println("heartbeat" + (answerHeartbeats ? "" : " (not answered)"));
                    if (answerHeartbeats) {
                        // 0x7002 is the 4-byte header alone, which asBinaryHead packs for command 2 only
                        byte[] answer = new byte[4];
                        ByteUtil.short2byte(4, answer, 0);
                        ByteUtil.short2byte(Command.CMD_HEARTBEAT_MESSSAGE_RESP, answer, 2);
                        synchronized (this) {
                            out.write(answer);
                        }
                    }
                    break;
                case Command.CMD_BIND_UID_DEVICEID_MESSSAGE: {
                    PNSUidBindDevceIdProtocol bind = unpack(new PNSUidBindDevceIdProtocol(cmd, frame));
                    // the SDK binds its whole space-separated uid list at login
                    for (String uid : bind.getUid().split(" ")) {
                        uids.put(uid, this);
                    }
                    System.out.println("bind " + bind.getUid());
                    PNSUidBindDevceIdRespProtocol resp = new PNSUidBindDevceIdRespProtocol();
                    resp.setAppId(bind.getAppId());
                    resp.setResult((byte) 1);
                    send(resp);
                    break;
                }
                case Command.CMD_UNBIND_UID_DEVICEID_MESSSAGE: {
                    PNSUidUnBindDevceIdProtocol unbind = unpack(new PNSUidUnBindDevceIdProtocol(cmd, frame));
                    for (String uid : unbind.getUid().split(" ")) {
                        uids.remove(uid, this);
                    }
                    System.out.println("unbind " + unbind.getUid());
                    PNSUidUnBindDevceIdRespProtocol resp = new PNSUidUnBindDevceIdRespProtocol();
                    resp.setAppId(unbind.getAppId());
                    resp.setResult((byte) 1);
                    send(resp);
                    break;
                }
                case Command.CMD_PUSH_MESSSAGE_RESP:
                    System.out.println("receipt " + unpack(new PNSConfirmReceiveProtocol(cmd, frame)).msgId);
                    break;
                case Command.CMD_PUSH_OPEN_MESSSAGE: {
                    PNSOpenMessageProtocol open = unpack(new PNSOpenMessageProtocol(cmd, frame));
                    System.out.println("opened " + open.msgId);
                    PNSOpenMessageRespProtocol resp = new PNSOpenMessageRespProtocol();
                    resp.setAppId(open.appId);
                    resp.setResult((byte) 1);
                    send(resp);
                    break;
                }
                default:
                    System.out.println("unknown command " + cmd);
            }
        }

        private <T extends BinaryProtocol> T unpack(T request) throws IOException {
            if (!request.unBinary()) {
                throw new IOException("cannot unpack " + request.getClass().getSimpleName());
            }
            received.add(request);
            return request;
        }

        private void login(PNSAppAuthProtocol auth) throws IOException {
            PNSAppAuthRespProtocol resp = new PNSAppAuthRespProtocol();
            resp.appId = auth.getAppId();
            if (appId.equalsIgnoreCase(auth.getAppId()) && appKey.equalsIgnoreCase(auth.getAppKey())) {
                resp.result = 1;
                resp.deviceId = NO_DEVICE.equals(auth.getDeviceId()) ? randomHex(12) : auth.getDeviceId();
            }
            send(resp);
            System.out.println("login " + auth.getPkgName() + " device " + auth.getDeviceId() + ": result "
                    + resp.result + (resp.result == 1 ? ", device " + resp.deviceId : ""));
        }
    }

    public static void main(String[] args) throws Exception {
        PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 7711,
                args.length > 1 ? args[1] : APP_ID, args.length > 2 ? args[2] : APP_KEY);
        System.out.println("push server on 127.0.0.1:" + server.getPort());
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 5);
            if (words.length == 5 && words[0].equals("push")) {
                try {
                    server.push(words[1], Integer.parseInt(words[2]), words[3], words[4]);
                } catch (IOException | NumberFormatException e) {
                    System.out.println("push failed: " + e.getMessage());
                }
            } else if (!line.isBlank()) {
                System.out.println("usage: push UID MODE TOPIC TEXT...");
            }
        }
        Thread.sleep(Long.MAX_VALUE);
    }
}
