/*
 * Builds and parses the authorization reply, whose layout is given in the class comment. A result
 * of 1 adds a 12-byte deviceId and any other value leaves it out; packing and parsing branch on
 * the same test.
 */
package cn.evledex.pns.sdk.protocol;

import cn.evledex.pns.sdk.util.ByteUtil;
import cn.evledex.pns.sdk.util.Command;

/**
 * 服务器授权消息应答
 *      应答成功数据格式：short(消息长度) short(消息类型) byte(鉴权结果)byte[12](appid 强转字符串) byte[12](deviceId) int版本号
 */
public class PNSAppAuthRespProtocol extends BinaryProtocol {

	
	/** 鉴权结果**/
	public byte result;
	/** appId **/
	public String appId;
	/** 代表设备id，只有鉴权成功才会生成**/
	public String deviceId;
	

	public PNSAppAuthRespProtocol() {
		super();
	}

    public PNSAppAuthRespProtocol(int cmd, byte[] data) {
		this.cmd = cmd;
		this.data = data;
	}
	
	@Override
	public boolean asBinaryBody() {
		setCmd(Command.CMD_AUTH_MESSSAGE_RESP);
		
		int index = MSG_HEAD_LEN;

		// 头部8 + 结果1 + appId12 + 版本4，成功时再加deviceId12
		byte length = 25;
		// With result 1 the packet is 37 bytes: result at 8, appId at 9, deviceId at 21 and
		// version at 33; otherwise the version sits at 21.
		if( result == 1 ) {
			length = 37;
		}
		len = length;
		data = new byte[length];
				
		
		// 3 鉴权结果
		byte[] b3 = new byte[1];
		b3[0] = result;
		System.arraycopy(b3, 0, data, index, b3.length);

		// 4 appid
		index = index + b3.length;
		byte[] b4 = ByteUtil.hexStringToBytes(appId);
		System.arraycopy(b4, 0, data, index, 12);
		index = index + 12;
		
		if(result == 1){
			// 5 deviceId
			byte[] b5 = ByteUtil.hexStringToBytes(deviceId);
			System.arraycopy(b5, 0, data, index, 12);
			index = index + 12;
		}
		
		// 6 版本
		byte[] b6 = ByteUtil.int2bytes(ver);
		System.arraycopy( b6, 0, data, index, 4 );
		index= index + 4;
		
		return true;
	}


	@Override
	public boolean unBinaryBody() {

		
		int index = MSG_HEAD_LEN;
		// 鉴权结果
		byte[] b1 = new byte[1];
		System.arraycopy(data, index, b1, 0, 1);
		this.result = b1[0];
		
		// appId
		index = index + b1.length;
		int appIdLen = 12;
		byte[] b2 = new byte[appIdLen];
		System.arraycopy(data, index, b2, 0, appIdLen);
		this.appId = ByteUtil.bytesToHexString(b2);
		
		//可选字段： 若认证成功会返回deviceId，若认证失败，不会返回这个字段
		if(this.result == 1){
			// deviceID
			index = index + b2.length;
			// When result is not 1, deviceId keeps its previous value.
			int deviceLen = 12;
			byte[] b3 = new byte[deviceLen];
			System.arraycopy(data, index, b3, 0, deviceLen);
			this.deviceId = ByteUtil.bytesToHexString(b3);
		}
		
		//版本
		byte[] b11 = new byte[4];
		// Reading from len - 4 finds the version whether or not deviceId is present, so len must
		// come from unBinaryHead.
		System.arraycopy(data, len - 4, b11, 0, 4);
		int versionOfConsumer = ByteUtil.bytes2int(b11);
		setVer(versionOfConsumer);
		
		return true;
	}
	

}
