package cn.evledex.pns.sdk.util;

/**
 * 推送协议命令字
 */
public interface Command {


    // 心跳报文
    public static final short CMD_HEARTBEAT_MESSSAGE = 2;
    // 推送报文
    public static final short CMD_PUSH_MESSSAGE = 3;
    // 认证报文
    public static final short CMD_AUTH_MESSSAGE = 4;
    // 打开系统报文
    public static final short CMD_PUSH_OPEN_MESSSAGE = 5;
    // uid绑定"别名"设备Id
    public static final short CMD_BIND_UID_DEVICEID_MESSSAGE = 6;
    // uid解绑"别名"设备Id
    public static final short CMD_UNBIND_UID_DEVICEID_MESSSAGE = 7;

    // 心跳报文响应
    public static final short CMD_HEARTBEAT_MESSSAGE_RESP = 0x7002;
    // 普通推送报文响应
    public static final short CMD_PUSH_MESSSAGE_RESP = 0x7003;
    // 认证报文响应
    public static final short CMD_AUTH_MESSSAGE_RESP = 0x7004;
    // 打开系统报文响应
    public static final short CMD_PUSH_OPEN_MESSSAGE_RESP = 0x7005;
    // uid绑定"别名"设备Id响应
    public static final short CMD_BIND_UID_DEVICEID_MESSSAGE_RESP = 0x7006;
    // uid解绑"别名"设备Id响应
    public static final short CMD_UNBIND_UID_DEVICEID_MESSSAGE_RESP = 0x7007;

}
