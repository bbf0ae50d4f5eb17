/*
 * Builds and parses the app authorization request. After the 8-byte header come platform (1 byte),
 * then appId, appKey and deviceId (12 bytes each, from hexStringToBytes), a 2-byte length and the
 * package name, a 2-byte length and the optional IMEI, and a 4-byte version. asBinaryBody sizes
 * data from the variable-length strings before writing, and unBinaryBody walks the same offsets,
 * taking the version from the last 4 bytes given by the header length. connectIp is held only in
 * the object and is never written to the packet.
 */
package cn.evledex.pns.sdk.protocol;

import cn.evledex.pns.sdk.util.ByteUtil;
import cn.evledex.pns.sdk.util.Command;
import cn.evledex.pns.sdk.util.Utils;

/**
 * 服务器授权消息
 */
public class PNSAppAuthProtocol extends BinaryProtocol {

	private byte platform; // 平台代码
	private String appId; // appid
	private String appKey; // appKey
	private String pkgName; // 包名字
	private String deviceId;
	private String IMEI;
	private String connectIp;
	

	public PNSAppAuthProtocol() {
		super();
	}

	public PNSAppAuthProtocol(short cmd, byte[] data) {
		this.cmd = cmd;
		this.data = data;
	}
	
	
	@Override
	public boolean asBinaryBody() {
		setCmd(Command.CMD_AUTH_MESSSAGE);
		
		int index = MSG_HEAD_LEN;
		// The fixed part is 53 bytes. With pkgName "com.a" (5 bytes) and no IMEI, len is 58:
		// platform at 8, appId at 9, appKey at 21, deviceId at 33, pkgName length at 45, pkgName
		// at 47, IMEI length at 52 and version at 54.
		len = MSG_HEAD_LEN + 1 + 12 + 12 + 12 + 2 + 2 + 4;
		
		// pkgName must be set; a null throws here, and asBinary turns that into false.
		int pkgNameLen = pkgName.getBytes().length;
		int imeiLen = 0;
		// A null or empty IMEI writes a zero length and no IMEI bytes.
		if(IMEI != null && !"".equals(IMEI)){
			imeiLen = IMEI.getBytes().length;
		}
		len = len +  pkgNameLen + imeiLen;
		
		data = new byte[len];

		//平台号
		byte [] b2 = new byte[1];
		
		b2[0] = platform;
		
		System.arraycopy(b2, 0, data, index, 1);

		//appID
		index++;
		// The decoded array must hold at least 12 bytes or the copy throws, and only the first 12
		// are sent; appKey below follows the same rule.
		byte[] b4 = ByteUtil.hexStringToBytes(appId);
		System.arraycopy(b4, 0, data, index, 12);

		//appKey
		index = index + 12;
		byte[] b5 = ByteUtil.hexStringToBytes(appKey);
		System.arraycopy(b5, 0, data, index, 12);

		//deviceId
		index = index + 12;
		// A blank deviceId is sent as 12 zero bytes.
		byte [] b6 = new byte[12];
		if(deviceId != null && !"".equals(deviceId.trim())){
			b6 = ByteUtil.hexStringToBytes(deviceId);
		}
		System.arraycopy(b6, 0, data, index, 12);
		
		//pkgName len
		index = index + 12;
		byte [] b7 = ByteUtil.short2bytes((short)pkgNameLen);
		System.arraycopy(b7, 0, data, index, b7.length);
		
		//peg name
		index = index + b7.length;				
		byte[] b8 = pkgName.getBytes(); 
		System.arraycopy(b8, 0, data, index, pkgNameLen);

		//imei len
		index = index + b8.length;				
		byte [] b9 = ByteUtil.short2bytes((short)imeiLen);
		System.arraycopy(b9, 0, data, index, b9.length);

		//imei
		index = index + b9.length;
		if(imeiLen != 0){
			byte [] b10 = IMEI.getBytes();
			System.arraycopy(b10, 0, data, index, b10.length);
			index = index + b10.length;
		}

		// 版本
		
		byte[] b11 = ByteUtil.int2bytes(ver);
		System.arraycopy(b11, 0, data, index, b11.length);
		index = index + b11.length;
		// The index has walked exactly the computed size, so this leaves len unchanged, for
		// example at 58 in the case above.
		len = index;
		
		return true;
	}


	@Override
	public boolean unBinaryBody() {
				
		// Needs the len set by unBinaryHead, which locates the version at the end.
		int index = MSG_HEAD_LEN;
		byte[] b2 = new byte[1];
		System.arraycopy(data, index, b2, 0, 1);
		platform = b2[0];

		
		index = index + 1;
		int appIdLen = 12;
		byte[] b4 = new byte[appIdLen];
		System.arraycopy(data, index, b4, 0, appIdLen);
		appId = ByteUtil.bytesToHexString(b4);

		index = index + appIdLen;
		byte [] b5 = new byte[appIdLen];
		System.arraycopy(data, index, b5, 0, appIdLen);
		appKey = ByteUtil.bytesToHexString(b5);
		
		index = index + appIdLen;
		byte [] b6 = new byte[appIdLen];
		System.arraycopy(data, index, b6, 0, appIdLen);
		deviceId = ByteUtil.bytesToHexString(b6);
		
		index = index + appIdLen;
		byte [] b7 = new byte[2];
		System.arraycopy(data, index, b7, 0, 2);
		short pkgNameLen = ByteUtil.bytes2short(b7);
		
		index = index + 2;
		byte[] b8 = new byte[pkgNameLen];
		System.arraycopy(data, index, b8, 0, pkgNameLen);
		pkgName = Utils.bytesToString(b8);
		
		//imei len，读入包名缓冲区的前两个字节
		index = index + pkgNameLen;
		System.arraycopy(data, index, b8, 0, 2);
		short imeiLen = ByteUtil.bytes2short(b8);
		
		index = index + 2;
		// When the IMEI length is 0, IMEI keeps whatever value it had before.
		if(imeiLen != 0){
			byte[] b10 = new byte[imeiLen];
			System.arraycopy(data, index, b10, 0, imeiLen);
			IMEI = Utils.bytesToString(b10);
			index = index + imeiLen;
		}
		
		byte [] b11 = new byte[4];
		// The version is read from the end of the packet using the header length, not the running
		// index.
		System.arraycopy(data, len - 4, b11, 0, 4);
		int versionOfConsumer = ByteUtil.bytes2int(b11);
		setVer(versionOfConsumer);
			
		return true;
	}

	
	public byte getPlatform() {
		return platform;
	}

	public void setPlatform(byte platform) {
		this.platform = platform;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getDeviceId() {
		// Trims the value and stores the result, so reading it changes the field.
		if( deviceId != null ) {
			deviceId = deviceId.trim();
		}
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getIMEI() {
		return IMEI;
	}

	public void setIMEI(String iMEI) {
		IMEI = iMEI;
	}


	public String getConnectIp() {
		return connectIp;
	}

	public void setConnectIp(String connectIp) {
		this.connectIp = connectIp;
	}

	@Override
	public String toString() {
		return "PNSAppAuthProtocol [platform=" + platform + ", appId=" + appId
				+ ", appKey=" + appKey + ", pkgName=" + pkgName + ", deviceId="
				+ deviceId + ", IMEI=" + IMEI + "]";
	}
	
}
