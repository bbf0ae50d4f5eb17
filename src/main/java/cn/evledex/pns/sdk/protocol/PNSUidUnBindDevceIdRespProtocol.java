/*
 * Encodes and decodes the reply to a uid-to-device-ID unbind request, using the same 25-byte
 * layout as the bind reply: 12-byte app ID, 1-byte result, then a 4-byte big-endian version. The
 * offsets 20 and 21 assume an 8-byte header.
 */
package cn.evledex.pns.sdk.protocol;

import cn.evledex.pns.sdk.util.ByteUtil;
import cn.evledex.pns.sdk.util.Command;

/**
 * uid解绑设备Id(解绑别名)响应
 */
public class PNSUidUnBindDevceIdRespProtocol extends BinaryProtocol {

    /**
     * 应用ID
     */
    private String appId;

    /**
     * uid解绑"别名"设备Id结果
     */
    private byte result;

    public PNSUidUnBindDevceIdRespProtocol() {

    }

    public PNSUidUnBindDevceIdRespProtocol(int cmd, byte[] data) {
        super(cmd, data);
    }

    @Override
    public boolean asBinaryBody() {
        setCmd(Command.CMD_UNBIND_UID_DEVICEID_MESSSAGE_RESP);

        // 8 + 12 + 1 + 4 = 25 bytes in all.
        len = MSG_HEAD_LEN + 12 + 1 + 4;

        data = new byte[len];
        // appId needs at least 24 hex characters to yield the 12 bytes copied.
        System.arraycopy(ByteUtil.hexStringToBytes(appId), 0, data, MSG_HEAD_LEN, 12);
        System.arraycopy(new byte[]{result}, 0, data, 20, 1);
        System.arraycopy(ByteUtil.int2bytes(ver), 0, data, 21, 4);

        return true;
    }

    public String getAppId() {
        return appId;
    }

    public byte getResult() {
        return result;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setResult(byte result) {
        this.result = result;
    }

    @Override
    public boolean unBinaryBody() {
        /* 应用ID */
        byte[] appId = new byte[12];
        // data must already be at least 25 bytes long, or the copies here throw.
        System.arraycopy(data, MSG_HEAD_LEN, appId, 0, 12);
        this.appId = ByteUtil.bytesToHexString(appId);

        byte[] result = new byte[1];
        System.arraycopy(data, 20, result, 0, 1);
        this.result = result[0];

        byte[] ver = new byte[4];
        System.arraycopy(data, 21, ver, 0, 4);
        setVer(ByteUtil.bytes2int(ver));

        return true;
    }
}
