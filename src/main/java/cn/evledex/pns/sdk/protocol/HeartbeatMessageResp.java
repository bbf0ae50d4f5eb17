/*
 * Wraps a received heartbeat reply by copying the given bytes for parsing.
 */
package cn.evledex.pns.sdk.protocol;

/**
 * 输出的心跳消息
 */
public class HeartbeatMessageResp extends BinaryProtocol{
    public HeartbeatMessageResp(byte[] data) {
        super(data);
    }

}
