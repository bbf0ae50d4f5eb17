/*
 * Holds constants shared across the push client, including the 8-byte header length the protocol
 * offsets rely on.
 */
package cn.evledex.pns.sdk.util;

/**
 * 统一class
 */
public class PushConts {
    // 默认报文头长度
    public final static int MSG_HEAD_LEN = 8;

    public final static int HEART_TIME = 160;

    public final static int RECONNECT_TIME = 30;

    public static final String PNS_POLL_NOTMSG_RESPONSE_JSON = "{c:0}";

    public static final String PNS_POLL_OUTPUT_MSG_KEY = "PNS_OUTPUT_MSG";

    /**
     * msgSqn is not final: it is mutable static state shared by every user of this class.
     */
    public static int msgSqn = 0;

}
