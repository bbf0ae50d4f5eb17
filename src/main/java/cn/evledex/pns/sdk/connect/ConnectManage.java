/*
 * Owns one TCP socket to the PNS host and turns its byte stream into protocol messages for
 * ServiceManage. ReceiveThread calls onReceiveProcess repeatedly. Each call reads into recvbuf,
 * and parsePeerData splits out length-prefixed frames. processOneMessage decodes each frame by
 * command id and queues it with putMessage. When a read fails, the receive thread reports the
 * disconnect and parks on reConnectCotrl until a later successful connect() wakes it. reConnect
 * runs connect() on a fresh thread and reports success or failure back to ServiceManage.
 */
package cn.evledex.pns.sdk.connect;

import cn.evledex.pns.sdk.protocol.BinaryProtocol;
import cn.evledex.pns.sdk.protocol.HeartbeatMessageResp;
import cn.evledex.pns.sdk.protocol.PNSAppAuthRespProtocol;
import cn.evledex.pns.sdk.protocol.PNSMessageCtxProtocol;
import cn.evledex.pns.sdk.protocol.PNSOpenMessageRespProtocol;
import cn.evledex.pns.sdk.protocol.PNSUidBindDevceIdRespProtocol;
import cn.evledex.pns.sdk.protocol.PNSUidUnBindDevceIdRespProtocol;
import cn.evledex.pns.sdk.util.ByteUtil;
import cn.evledex.pns.sdk.util.Command;
import cn.evledex.pns.sdk.util.PNSLoger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * connectSDK连接PNS的连接模块
 * 1、实现socket的局域网连接 2、实现数据的接收 3、实现数据的发送 4、实现socket的关闭 5、提供重新回话消息
 */
public class ConnectManage {

    /**
     * Frame size limit. Inbound frames must be strictly shorter than this, while send() accepts
     * outgoing data up to and including it.
     */
    static final int MAX_MSG_LEN = 5 * 1024;// 默认消息最长长度
    /**
     * recvOffset is where unparsed bytes start in recvbuf and recvDataLen is how many there are.
     * Their sum must stay within RECV_BUF_LEN.
     */
    private int recvOffset = 0;
    private int recvDataLen = 0;
    /**
     * Monitor shared by the receive thread, which waits on it after a disconnect, and connect(),
     * which notifies it once a new socket is up.
     */
    private Object reConnectCotrl = new Object();
    private byte[] recvbuf = null;
    private DataOutputStream outStream;
    private DataInputStream inStream;
    static final int RECV_BUF_LEN = 16384;
    /**
     * Only CONNECTED enables reading and sending. connect() and closeConnect() move the state to
     * NOT_CONNECTED, and init() moves it to NOT_INIT.
     */
    private byte connState = NOT_INIT;
    private static final byte NOT_INIT = 1;
    private static final byte NOT_CONNECTED = 2;
    private static final byte CONNECTED = 3;
    private static final byte ClOSE_CONNECTED = 4;
    private static final int CENNECT_TIMEOUT_LEN = 60000;// 60秒
    private static final int RECEIVE_TIMEOUT_LEN = 60000;// 60秒
    protected int RECONNECT_TIME = 120000;// 120秒

    protected String host = "172.16.210.180";// 连接主机
    protected int port = 4700;// 连接端口号
    protected Socket socket = null;// 连接socket
    ServiceManage serviceMng = null;
    BaseThread recvThread = null;

    /**
     * 连接通信层的构造方法
     */
    public ConnectManage(String hostIp, int hostPort, ServiceManage serviceMng) {
        recvbuf = new byte[RECV_BUF_LEN];
        this.host = hostIp;
        this.port = hostPort;
        this.serviceMng = serviceMng;
    }

    /**
     * 验证确保接收发送字节的合法
     * 
     * @return boolean
     */
    private boolean checkRecvBuf() {

        return ((recvOffset >= 0) && (recvDataLen >= 0) && (recvOffset + recvDataLen <= RECV_BUF_LEN));
    }

    /**
     * 重置接收缓冲区的读取位置和数据长度
     */
    private void clearRecvBuf() {
        recvOffset = 0;
        recvDataLen = 0;
    }

    /**
     * 断开连接并释放资源
     */
    private void close() {
        if (socket != null) {
            try {
                // 停止接收线程
                if (recvThread != null) {
                    recvThread.kill();
                }

                if (outStream != null) {
                    outStream.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
                socket.close();
                socket = null;
                connState = NOT_CONNECTED;

            } catch (IOException e) {
                PNSLoger.e("PNS_SDK", "connectMng close(): connect:socket close  is failed",
                        e);
            }
        }
    }

    /**
     * socket 连接
     * 
     * @return
     */
    public boolean connect() {
        // Any previous socket is closed first so a reconnect never leaves two streams open.
        connState = NOT_CONNECTED;

        closeConnect();

        // Only ports 1 to 65535 pass. A rejected port leaves the old socket closed and the state
        // NOT_CONNECTED.
        if ((port <= 0) || (port > 65535)) {
            PNSLoger.e("PNS_SDK",
                    "connectMng  connect:socket port  is failed,port must is 0=<port<65535");
            return false;
        }

        try {

            InetSocketAddress sockaddr = new InetSocketAddress(host, port);
            socket = new Socket();
            // 设置连接超时时间
            socket.connect(sockaddr, CENNECT_TIMEOUT_LEN);
            // 设置接收超时时间
            socket.setSoTimeout(RECEIVE_TIMEOUT_LEN);

            outStream = new DataOutputStream(socket.getOutputStream());
            inStream = new DataInputStream(socket.getInputStream());
            connState = CONNECTED;
            // Bytes left over from the previous connection would otherwise be parsed as the start
            // of the new stream.
            clearRecvBuf();

            // Wakes a receive thread parked in onReceiveProcess so it resumes reading the new
            // socket.
            synchronized (reConnectCotrl) {
                reConnectCotrl.notifyAll();
            }

            return true;
        } catch (Exception e) {
            PNSLoger.e("PNS_SDK", "connectMng  connect:socket connect  is failed",
                    e);
            connState = NOT_CONNECTED;
        }
        return false;
    }

    /**
     * 释放连接资源
     */
    private synchronized void closeConnect() {

        // This shares the object monitor with closesocket(). Java monitors are reentrant, so
        // closesocket() can call it.
        if (socket != null) {
            try {
                clearRecvBuf();

                connState = NOT_CONNECTED;
                if (outStream != null) {
                    outStream.close();
                }
                if (inStream != null) {
                    inStream.close();
                }

                socket.close();
                socket = null;
            } catch (Exception e) {
                PNSLoger.e("PNS_SDK", "connectMng :close socket is failed"
                        + e.getMessage());
            }
        }
    }

    /**
     * 释放socket连接资源
     */
    public synchronized void closesocket() {
        closeConnect();
    }

    /**
     * 解析读取数据
     * 
     * @return
     */
    private boolean parsePeerData() {
        boolean isParse = false;
        if (!checkRecvBuf()) {
            PNSLoger.e("PNS_SDK",
                    "connectMng :parsePeerData mesage checkRecvBuf is an  illegalData");
            return isParse;
        }

        // Each frame starts with a 2-byte total length, so at least a heartbeat-sized frame must
        // be buffered before a length can be trusted.
        while (recvDataLen >= BinaryProtocol.MSG_HEARTBEAT_LEN) {
            int messageLen = ByteUtil.byte2short(recvbuf, recvOffset);

            // Out-of-range lengths return false. receivePeerData then clears the whole buffer,
            // because the frame boundary is lost.
            if ((messageLen >= MAX_MSG_LEN) || (messageLen < BinaryProtocol.MSG_HEARTBEAT_LEN)) {
                PNSLoger.e("PNS_SDK",
                        "connectMng :parsePeerData mesage  is  too length ");
                return isParse;
            }

            // Partial frame: stop and wait for more bytes. Example: 30 bytes buffered and the
            // first frame is 12 long, so offset becomes 12 and length 18. If the next frame says
            // 20, the loop breaks until a later read supplies the rest.
            if (messageLen > recvDataLen) {
                break;
            }
            byte[] oneMessageData = new byte[messageLen];
            System.arraycopy(recvbuf, recvOffset, oneMessageData, 0, messageLen);
            recvOffset += messageLen;
            recvDataLen -= messageLen;
            if (!this.processOneMessage(oneMessageData)) {
                PNSLoger.e("PNS_SDK",
                        "connectMng :processOneMessage == mesage  unpack  is failed");
                return isParse;
            }
        }

        // Compact when less than MAX_MSG_LEN of free space is left at the tail. Example: offset
        // 12000 and length 100 give 17220 > 16384, so the 100 bytes move to index 0. The loop only
        // exits with fewer than MAX_MSG_LEN bytes left, so a full frame always fits afterwards.
        if (recvOffset + recvDataLen + MAX_MSG_LEN > RECV_BUF_LEN) {
            if (recvDataLen > 0) {
                System.arraycopy(recvbuf, recvOffset, recvbuf, 0, recvDataLen);
            }
            recvOffset = 0;
        }
        isParse = true;
        return isParse;
    }

    /**
     * socket接收失败，空字节数或者有异常 close it
     * 
     * @return
     */
    private boolean receivePeerData() {
        // Too many unanswered heartbeats make this return false, which onReceiveProcess handles as
        // a disconnect.
        if (!serviceMng.isNormalStatus()) {
            return false;
        }
        int nbytes = 0;
        try {
            // A broken offset/length pair is reset rather than failing the connection, so true is
            // returned.
            if (!checkRecvBuf()) {
                PNSLoger.e("PNS_SDK",
                        "connectMng :processOneMessage == check message data is failed with  clearRecvBuf");
                clearRecvBuf();
                return true;
            }
            // This is never zero, because parsePeerData compacts whenever less than MAX_MSG_LEN of
            // space is free at the tail.
            int remaining = RECV_BUF_LEN - recvOffset - recvDataLen;
            nbytes = inStream.read(recvbuf, recvOffset + recvDataLen, remaining);
            // -1 means the peer closed the stream, which is reported as a failed read.
            if (nbytes <= -1) {
                // receive no message
                PNSLoger.e("PNS_SDK", "connectMng :receivePeerData  receive not mess!");
                return false;
            }
            recvDataLen += nbytes;
            // A bad frame drops the buffered bytes but keeps the socket open.
            if (!parsePeerData()) {
                PNSLoger.e("PNS_SDK",
                        "connectMng :receivePeerData  read buf  is failed with  clearRecvBuf");
                clearRecvBuf();
                return true;
            }
            return true;
        } catch (SocketTimeoutException e) {
            PNSLoger.i("PNS_SDK", "connectMng :receivePeerData socket is timeout");
            return true;
        } catch (IOException e) {
            PNSLoger.i("PNS_SDK", "connectMng :receivePeerData for  io exception");
        } catch (Exception e) {
            PNSLoger.e("PNS_SDK",
                    "connectMng :receivePeerData for  other  exception:" + e.getMessage());
        }

        PNSLoger.i("PNS_SDK", "connectMng :receivePeerData for is faild");
        return false;
    }

    /**
     * 客户端接收处理
     */
    public void onReceiveProcess() {

        // Nothing is read unless the state is CONNECTED, so after a failed reconnect each pass
        // does nothing.
        if ((CONNECTED == connState) && (!receivePeerData())) {
            // close
            if (connState != NOT_CONNECTED) {
                // 持锁通知断开，重连的notifyAll要等本线程wait后才能发出，不会丢失
                synchronized (reConnectCotrl) {
                    // notifyDisconnect resets the service state and sends the reconnect broadcast.
                    // wait() then releases the lock until connect() calls notifyAll; an interrupt
                    // also ends the wait.
                    serviceMng.notifyDisconnect();
                    try {
                        reConnectCotrl.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * 处理单条消息
     * 
     * @param bytedata
     * @return
     */
    public boolean processOneMessage(byte[] bytedata) {
        boolean isProcess = false;
        BinaryProtocol message = null;
        // 命令字位于消息头偏移2处
        int commandid = ByteUtil.byte2short(bytedata, 2);
        try {
            switch (commandid) {
                case Command.CMD_HEARTBEAT_MESSSAGE_RESP:// 心跳响应
                    message = new HeartbeatMessageResp(bytedata);
                    break;
                case Command.CMD_AUTH_MESSSAGE_RESP:// 应用认证响应
                    message = new PNSAppAuthRespProtocol(commandid, bytedata);
                    break;
                case Command.CMD_BIND_UID_DEVICEID_MESSSAGE_RESP:// UID绑定响应
                    message = new PNSUidBindDevceIdRespProtocol(commandid,
                            bytedata);
                    break;
                case Command.CMD_UNBIND_UID_DEVICEID_MESSSAGE_RESP:// UID解绑响应
                    message = new PNSUidUnBindDevceIdRespProtocol(commandid,
                            bytedata);
                    break;
                case Command.CMD_PUSH_MESSSAGE:// PNS消息推送
                    message = new PNSMessageCtxProtocol(commandid, bytedata);
                    break;
                case Command.CMD_PUSH_OPEN_MESSSAGE_RESP:// 消息已阅确认响应
                    message = new PNSOpenMessageRespProtocol(commandid, bytedata);
                    break;
                // Unknown commands report success without queueing, so parsing continues with the
                // next frame.
                default:// 未知命令字：跳过该消息
                    return true;
            }

            // Only decoded messages are queued for ServiceThread. A false decode or an exception
            // makes parsePeerData stop and the buffer be cleared.
            if (message.unBinary()) {
                serviceMng.putMessage(message);
                isProcess = true;
            }
        } catch (Exception e) {
            PNSLoger.e("PNS_SDK", "connectMng :unpack message is failed", e);
        }

        return isProcess;
    }

    /**
     * 客户端初始化
     * 
     * @return
     */
    public boolean init() {
        boolean isinit = false;
        try {
            if (null != serviceMng) {
                connState = NOT_INIT;
                clearRecvBuf();

                // The thread object is created once and reused. init() only starts it and does not
                // open the socket.
                if (null == recvThread) {
                    recvThread = new ReceiveThread(this);
                }
                recvThread.start();
                isinit = true;
            }
        } catch (Exception e) {
            PNSLoger.e("PNS_SDK", " system init fialed", e);
        }
        return isinit;
    }

    /**
     * socket 重连
     */
    public synchronized void reConnect() {

        // connect() runs on a new thread, so the caller is not held for the up-to-60-second
        // connect. Success sends authentication through notifyConnect, and failure sends another
        // reconnect broadcast.
        new Thread(new Runnable() {

            @Override
            public void run() {

                if (connect()) {
                    serviceMng.notifyConnect();
                } else {
                    serviceMng.notifyDisconnect();
                }
            }

        }).start();
    }

    /**
     * 重置新的DNS地址及端口
     * 
     * @param newDns
     * @param newPort
     */
    public void resetDns(String newDns, int newPort) {
        // The new host and port apply from the next connect().
        this.host = newDns;
        this.port = newPort;
    }

    /**
     * 发送消息
     * 
     * @param message
     * @return
     */
    public boolean send(BinaryProtocol message) {
        try {
            // Writes the bytes already packed into message.data; ServiceManage.send packs them
            // with asBinary first. Null or oversize data returns false without touching the
            // socket.
            if (CONNECTED == connState) {
                byte[] sendData = message.data;
                if ((null != sendData) && (sendData.length <= MAX_MSG_LEN)) {
                    outStream.write(sendData);
                    outStream.flush();
                    return true;
                }
            }
        } catch (Exception e) {
            PNSLoger.e("PNS_SDK", "connectMng :send message is failed", e);
            // A write failure closes the socket and sets the state to NOT_CONNECTED.
            closesocket();
        }
        return false;
    }
}
