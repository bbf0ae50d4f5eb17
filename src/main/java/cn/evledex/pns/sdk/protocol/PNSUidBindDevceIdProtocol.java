/*
 * Builds and parses the request that binds a uid to the device. After the header come appId (12
 * bytes from hexStringToBytes), a 2-byte uid length, the uid and a 4-byte version. unBinaryBody
 * takes the uid size from its own prefix and checks it against the buffer before copying.
 */
package cn.evledex.pns.sdk.protocol;

import cn.evledex.pns.sdk.util.ByteUtil;
import cn.evledex.pns.sdk.util.Command;

/**
 * uid绑定设备id协议
 */
public class PNSUidBindDevceIdProtocol extends BinaryProtocol {
	
	private String appId;
	private String uid;

	public PNSUidBindDevceIdProtocol() {
		super();
	}

	public PNSUidBindDevceIdProtocol(int cmd, byte[] data) {
		super(cmd, data);
	}
	
	@Override
	public boolean asBinaryBody() {
		boolean result = true;
		
		//uid
		byte[] b5 = uid.getBytes();
		int uidLen = b5.length;

		//修改命令码
		setCmd(Command.CMD_BIND_UID_DEVICEID_MESSSAGE);
		//长度=消息头+app+uid长度+uid+版本
		len = (short) (MSG_HEAD_LEN + 12 + 2 + uidLen + 4);
		// A 3-byte uid gives len 8 + 12 + 2 + 3 + 4 = 29; uid must not be null.
		data = new byte[len];		
		
		if(appId != null){
            int index = MSG_HEAD_LEN;

			//复制appID
			byte[] b4 = ByteUtil.hexStringToBytes(appId);
			System.arraycopy(b4, 0, data, index, 12);
			index = index + 12;
			
			//复制uid的长度
			byte[] b6 =  ByteUtil.short2bytes((short)b5.length);
			System.arraycopy(b6, 0, data, index, 2);			
			
			//复制uid
			index = index + 2;
			System.arraycopy(b5, 0, data, index, b5.length);
			index = index + b5.length;
			
			//补入版本
			System.arraycopy(ByteUtil.int2bytes(getVer()), 0, data, index, 4);
		}
		else{
			// A null appId returns false, so no header is written.
			result = false;
		}
		
		return result;
	}

	
	@Override
	public boolean unBinaryBody() {
		
		int index = MSG_HEAD_LEN;
		//1.复制appId
		byte[] b3 = new byte[12];
		System.arraycopy(data, index, b3, 0, 12);
		appId = ByteUtil.bytesToHexString(b3);		
		
		//2.复制uid的长度
	    byte[] b6 = new byte[2];
	    
		index = index + b3.length;
		System.arraycopy(data, index, b6, 0, 2);
		short uidLen = ByteUtil.bytes2short(b6);
		
		//3.复制uid
		index = index + 2;
		// Rejects a negative length or one that would run past data while still leaving room for
		// the version; with 29 bytes and index 22, a uid length of 4 fails since 22 + 4 + 4 = 30.
		if (uidLen < 0 || index + uidLen + 4 > data.length) {
			return false;
		}
		byte[] b5 = new byte[uidLen];
		System.arraycopy(data, index, b5, 0, uidLen);
		// Decoded with the platform default charset, which matches uid.getBytes when packing.
		uid = new String(b5);
		
		//4.复制版本
		byte[] b7 = new byte[4];
		System.arraycopy(data, index+uidLen, b7, 0, 4);
		this.setVer(ByteUtil.bytes2int(b7));
		
		return true;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	
}
