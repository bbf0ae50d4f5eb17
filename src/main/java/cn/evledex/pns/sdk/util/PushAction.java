/*
 * Holds string constants used as Android intent action names and extra keys by the push client.
 * The names with a cn.* prefix are defined by this client. BOOT_COMPLETED, USER_PRESENT,
 * PACKAGE_ADDED, PACKAGE_REMOVED and CONNECTIVITY_CHANGE are Android system broadcast actions. The
 * class has no state or methods.
 */
package cn.evledex.pns.sdk.util;

public class PushAction {

    // 静默开始
    public static final String PNS_SLIENT_START = "cn.richinf.pns.intent.SLIENT_START";
    // 静默结束
    public static final String PNS_SLIENT_END = "cn.richiinfo.pns.intent.SLIENT_END";

    // 注册
    public final static String PNS_REGISTER = "cn.evledex.pns.intent.REGISTER";
    // 更改推送时间
    public final static String PNS_PUSH_TIME = "cn.evledex.pns.intent.PUSH_TIME";
    // 心跳
    public final static String PNS_HEARTBEAT = "cn.evledex.pns.intent.heartbeat";
    // 上报
    public final static String PNS_REPORT = "cn.evledex.pns.intent.REPORT";
    // 重连
    public final static String PNS_RECONNECT = "cn.evledex.pns.intent.reconnect";
    // 更换dns
    public final static String PNS_CHANGE_DNS = "cn.evledex.pns.intent.CHANGE_DNS";
    // 推送服务
    public final static String PNS_SERVICE = "cn.evledex.pns.intent.PushService";

    /**
     * Android broadcasts this once the device finishes booting.
     */
    public final static String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    /**
     * Android broadcasts this when the user unlocks the device.
     */
    public final static String USER_PRESENT = "android.intent.action.USER_PRESENT";

    /**
     * Android broadcasts these when an app package is installed or removed.
     */
    public final static String PACKAGE_ADDED = "android.intent.action.PACKAGE_ADDED";
    public final static String PACKAGE_REMOVED = "android.intent.action.PACKAGE_REMOVED";

    /**
     * Android broadcasts this when network connectivity changes.
     */
    public final static String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    public static final String NOTIFICATION_OPENED = "cn.evledex.pns.intent.NOTIFICATION_OPENED";

    /**
     * action: 接收消息事件
     */
    public static final String MESSAGE_RECEIVED = "cn.evledex.pns.intent.MESSAGE_RECEIVED";

    /**
     * These two are keys for intent extras, not action names.
     */
    public static final String EXTRA_MESSAGE = "cn.evledex.extra_message";

    public static final String EXTRA_TOPIC = "cn.evledex.extra_topic";

}
