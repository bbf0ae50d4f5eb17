/*
 * Builds and parses a pushed message. After the header come push mode (1 byte), appId (12 bytes
 * from hexStringToBytes), a 1-byte msgId length and the msgId, a 2-byte topic length and the
 * topic, the content with no prefix, and a 4-byte version. asBinaryBody sizes data from the
 * encoded strings and sends a null topic or content as zero bytes. unBinaryBody reads the prefixed
 * fields and gives the content whatever lies between the topic and the last 4 bytes of len. The
 * content may be any object; it is sent as its toString text and read back as a String.
 */
package cn.evledex.pns.sdk.protocol;

import cn.evledex.pns.sdk.util.ByteUtil;
import cn.evledex.pns.sdk.util.Command;
import cn.evledex.pns.sdk.util.Utils;

/**
 * 
 *	pns服务器消息协议
 */
public class PNSMessageCtxProtocol extends BinaryProtocol {

	private byte pushMode; //推送方式
	private String appId; // appid
	private String msgId; // 消息id
	private String topic; // 消息主题
	private Object ctx; // 消息内容
	
	

	public PNSMessageCtxProtocol() {
		super();
	}

	public PNSMessageCtxProtocol(int cmd, byte[] data) {
		super(cmd, data);
	}
	
	@Override
	public boolean asBinaryBody() {
		boolean result = true;
		//修改命令码
		setCmd(Command.CMD_PUSH_MESSSAGE);
		
		//消息ID
		byte[] b1 = Utils.string2Bytes(msgId);
		int bodyLen = b1.length;
		
		//topic
		byte [] b2 = new byte[0];
		if(topic != null){
			b2 = Utils.string2Bytes(topic);
			bodyLen += b2.length;
		}
		//内容
		byte [] b3 = new byte[0];
		if(ctx != null){
			b3 = Utils.string2Bytes(ctx.toString());
			bodyLen += b3.length;
		}
		
		bodyLen += 21;//头部8 + 推送模式1 + appId12
		//长度 = 以上部分 + msgId长度1 + topic长度2 + 版本4
		len = bodyLen + 1 + 2 + 4;
		// Example: a 3-byte msgId, 2-byte topic and 10-byte content give len 43, with push mode at
		// 8, appId at 9, msgId length at 21, msgId at 22, topic length at 25, topic at 27, content
		// at 29 and version at 39.
		data = new byte[len];
		if(appId != null){
			int index = MSG_HEAD_LEN;
			//推送模式
			byte[] b11 = new byte[1];
			b11[0] = pushMode;
			System.arraycopy(b11, 0, data, index, 1);
			
			//复制appId
			index = index + 1;
			byte[] b4 = ByteUtil.hexStringToBytes(appId);
			System.arraycopy(b4, 0, data, index, 12);
			
			//复制msgid
			index = index + 12;
			byte[] b5 = new byte[1];
			// One byte holds the msgId length and unBinaryBody reads it back as signed, so msgId
			// lengths up to 127 bytes read back correctly.
			b5[0] = (byte)b1.length;
			System.arraycopy(b5, 0, data, index, 1);
			
			index = index + 1;
			System.arraycopy(b1, 0, data, index, b1.length);
			
			//复制topic
			index = index + b1.length;
			byte[] b6 =  ByteUtil.short2bytes((short)b2.length);
			System.arraycopy(b6, 0, data, index, 2);			
			
			index = index + 2;
			System.arraycopy(b2, 0, data, index, b2.length);
			
			//复制内容
			index = index + b2.length;
			System.arraycopy(b3, 0, data, index, b3.length);
			
			//补入版本
			index = index + b3.length;
			System.arraycopy(ByteUtil.int2bytes(getVer()), 0, data, index, 4);
		}
		else{
			// A null appId returns false, so asBinary leaves the header unwritten.
			result = false;
		}
		
		return result;
	}

	
	@Override
	public boolean unBinaryBody() {
		
		int index = MSG_HEAD_LEN;

		//1. 推送模式
		byte[] b2 = new byte[1];
		System.arraycopy(data, index, b2, 0, 1);
		pushMode = b2[0];

	    //2.复制appId
		index = index + 1;
        int appIdLen = 12;
		byte[] b3 = new byte[appIdLen];
        System.arraycopy(data, index, b3, 0, appIdLen);
        appId = ByteUtil.bytesToHexString(b3);
		
        //3.msgId的长度字节和内容
		
		index = index + appIdLen;
		byte[] b4 = new byte[1];
		System.arraycopy(data, index, b4, 0, 1);
		short msgIdLen = b4[0];
		
		index = index + 1;
		byte[] b5 = new byte[msgIdLen];
		System.arraycopy(data, index, b5, 0, msgIdLen);
		msgId = Utils.bytesToString(b5);

		//4.topic
		index = index + msgIdLen;
		byte[] b6 = new byte[2];
		System.arraycopy(data, index, b6, 0, 2);
		
		index = index + 2;
		int topLen = ByteUtil.bytes2short(b6);
		byte[] b7 = new byte[topLen];
		System.arraycopy(data, index, b7, 0, topLen);
		topic = Utils.bytesToString(b7);
		
		//5.内容
		index = index + topLen;
		
		//前移消息尾的版本4个字节
		int messageLen = len - index - 4;
		// The content size is the header len minus the current index and the 4-byte version; in
		// the example, 43 - 29 - 4 = 10.
		byte[] b8 = new byte[messageLen];
		System.arraycopy(data, index, b8, 0, messageLen);
		
		ctx = Utils.bytesToString(b8);
		
		index = index + b8.length;
		byte[] b9 = new byte[4];
		System.arraycopy(data, index, b9, 0, 4);
		this.setVer(ByteUtil.bytes2int(b9));
		
		return true;
	}

	public byte getPushMode() {
		return pushMode;
	}

	public void setPushMode(byte pushMode) {
		this.pushMode = pushMode;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public Object getCtx() {
		return ctx;
	}

	public void setCtx(Object ctx) {
		this.ctx = ctx;
	}

	

	@Override
	public String toString() {
		return "PNSMessageCtxProtocol [topic=" + topic + ", ctx=" + ctx
				+ ", pushMode=" + pushMode + ", msgId=" + msgId + "]";
	}
	
	

}
