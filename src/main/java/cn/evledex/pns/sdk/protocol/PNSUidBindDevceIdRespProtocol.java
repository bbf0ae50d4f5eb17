/*
 * Encodes and decodes the reply to a uid-to-device-ID bind request. After the header come a
 * 12-byte app ID, a 1-byte result and a 4-byte big-endian version. The fixed offsets 20 and 21
 * hold only when MSG_HEAD_LEN is 8, since 8 + 12 = 20.
 */
package cn.evledex.pns.sdk.protocol;

import cn.evledex.pns.sdk.util.ByteUtil;
import cn.evledex.pns.sdk.util.Command;

/**
 * uid绑定设备Id(绑定别名)响应
 */
public class PNSUidBindDevceIdRespProtocol extends BinaryProtocol {
    /**
     * 应用ID
     */
    private String appId;

    /**
     * uid绑定"别名"设备Id结果
     */
    private byte result;

    public PNSUidBindDevceIdRespProtocol() {

    }

    public PNSUidBindDevceIdRespProtocol(int cmd, byte[] data) {
        this.cmd = cmd;
        this.data = data;
    }

    @Override
    public boolean asBinaryBody() {
        setCmd(Command.CMD_BIND_UID_DEVICEID_MESSSAGE_RESP);

        // With an 8-byte header, the packet is 8 + 12 + 1 + 4 = 25 bytes.
        len = MSG_HEAD_LEN + 12 + 1 + 4;

        data = new byte[len];
        // appId must be a hex string of at least 24 characters, which gives the 12 bytes copied
        // here.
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
        // data must already hold at least 25 bytes before this is called.
        System.arraycopy(data, MSG_HEAD_LEN, appId, 0, 12);
        this.appId = ByteUtil.bytesToHexString(appId);

        byte[] result = new byte[1];
        System.arraycopy(data, 20, result, 0, 1);
        this.result = result[0];

        byte[] ver = new byte[4];
        System.arraycopy(data, 21, ver, 0, 4);
        // The version is read big-endian, matching int2bytes in asBinaryBody.
        setVer(ByteUtil.bytes2int(ver));

        return true;
    }
}
