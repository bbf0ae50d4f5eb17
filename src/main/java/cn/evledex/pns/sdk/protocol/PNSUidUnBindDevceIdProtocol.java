/*
 * Encodes and decodes a request to unbind a uid from a device ID. The body after the header holds
 * a 12-byte app ID, a 2-byte big-endian uid length, the uid bytes and a 4-byte big-endian version.
 * Because of this layout, the version's offset moves with the uid length. asBinaryBody builds data
 * from appId and uid. unBinaryBody checks the lengths before filling those fields back from data.
 */
package cn.evledex.pns.sdk.protocol;

import cn.evledex.pns.sdk.util.ByteUtil;
import cn.evledex.pns.sdk.util.Command;

/**
 * uid解绑设备Id(解绑别名)
 */
public class PNSUidUnBindDevceIdProtocol extends BinaryProtocol {
    /**
     * 应用ID
     */
    private String appId;
    /**
     * uid
     */
    private String uid;

    public PNSUidUnBindDevceIdProtocol() {
        super();
    }

    public PNSUidUnBindDevceIdProtocol(int cmd, byte[] data) {
        super(cmd, data);
    }
    
    /**
     * len由自己打包
     *
     * @return true 打包成功，false 没有成功
     */
    @Override
    public boolean asBinaryBody() {
        boolean flag = false;
        // uid must be set. Its bytes use the platform default charset, the same one unBinaryBody
        // decodes with. For uid "abc" the length is 8 + 12 + 2 + 3 + 4 = 29.
        byte[] uidByte = uid.getBytes();
        int len = MSG_HEAD_LEN + 12 + 2 + uidByte.length + 4;

        setCmd(Command.CMD_UNBIND_UID_DEVICEID_MESSSAGE);

        this.len = (short) len;
        this.data = new byte[this.len];

        // When appId is null, len and a zero-filled buffer are still set, but false is returned.
        if (appId != null) {
            System.arraycopy(ByteUtil.hexStringToBytes(appId), 0, this.data, MSG_HEAD_LEN, 12);
            System.arraycopy(ByteUtil.short2bytes((short) uidByte.length), 0, this.data, 20, 2);
            /* uid */
            System.arraycopy(uidByte, 0, this.data, 22, uidByte.length);
            // For a 3-byte uid the version starts at 22 + 3 = 25.
            int index = 22 + uidByte.length;
            System.arraycopy(ByteUtil.int2bytes(getVer()), 0, this.data, index, 4);
            flag = true;
        }
        return flag;
    }

    public String getAppId() {
        return appId;
    }

    public String getUid() {
        return uid;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public boolean unBinaryBody() {
        // 22 bytes cover the header, the app ID and the length field, the least needed to read
        // userLength.
        if (data == null || data.length < 22) {
            return false;
        }

        /* 应用ID */
        byte[] appId = new byte[12];
        System.arraycopy(data, MSG_HEAD_LEN, appId, 0, 12);
        this.appId = ByteUtil.bytesToHexString(appId);

        /* 帐号长度 */
        byte[] userLeg = new byte[2];
        System.arraycopy(data, 20, userLeg, 0, 2);
        short userLength = ByteUtil.bytes2short(userLeg);
        // bytes2short is signed, so a high length byte of 0x80 or more gives a negative length.
        // The bound also counts the 4-byte version: userLength 3 needs at least 29 bytes.
        if (userLength < 0 || 22 + userLength + 4 > data.length) {
            return false;
        }

        /* 用户名 */
        byte[] uid = new byte[userLength];
        System.arraycopy(data, 22, uid, 0, userLength);
        this.uid = new String(uid);

        /* 协议版本 */
        byte[] ver = new byte[4];
        System.arraycopy(data, 22 + userLength, ver, 0, 4);
        setVer(ByteUtil.bytes2int(ver));

        return true;
    }
}
