/*
 * Builds and parses the fixed 25-byte reply to an opened-message notice: appId at offset 8, the
 * one-byte result at 20 and the version at 21. Unlike the variable-length messages, unBinaryBody
 * reads the version at the running index, not from len.
 */
package cn.evledex.pns.sdk.protocol;

import cn.evledex.pns.sdk.util.ByteUtil;
import cn.evledex.pns.sdk.util.Command;

/**
 * 
 *	用户打开消息应答协议，格式:appId + 结果 + 版本
 */
public class PNSOpenMessageRespProtocol extends BinaryProtocol {

	
	private String appId; // appid
	private byte result;

	public PNSOpenMessageRespProtocol() {
		super();
	}

	public PNSOpenMessageRespProtocol(int cmd, byte[] data) {
		super(cmd, data);
	}
	
	@Override
	public boolean asBinaryBody() {
		setCmd(Command.CMD_PUSH_OPEN_MESSSAGE_RESP);
		len = 25;
		data = new byte[len];
		int index = MSG_HEAD_LEN;
		// appID
		byte[] b4 = ByteUtil.hexStringToBytes(appId);
		// appId must give at least 12 bytes from hexStringToBytes, or the copy throws and asBinary
		// reports false.
		System.arraycopy(b4, 0, data, index, 12);

		// 结果
		index = index + 12;
		byte[] b5 = new byte[1];
		b5[0] = result;
		System.arraycopy(b5, 0, data, index, b5.length);

		// 版本
		index = index + b5.length; 
		byte[] b6 = ByteUtil.int2bytes(ver);
		System.arraycopy(b6, 0, data, index, 4);

		return true;
	}


	@Override
	public boolean unBinaryBody() {

		int index = MSG_HEAD_LEN;
		// appId
		byte[] b2 = new byte[12];
		System.arraycopy(data, index, b2, 0, 12);
		this.appId = ByteUtil.bytesToHexString(b2);

		// 结果
		index = index + 12;
		byte[] b5 = new byte[1];
		System.arraycopy(data, index, b5, 0, 1);
		this.result = b5[0];

		// 版本
		index = index + b5.length; 
		byte[] b6 = new byte[4];
		// The index is 21 here, the same offset asBinaryBody used for the version.
		System.arraycopy(data, index, b6, 0, 4);
		this.setVer(ByteUtil.bytes2int(b6));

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

}
