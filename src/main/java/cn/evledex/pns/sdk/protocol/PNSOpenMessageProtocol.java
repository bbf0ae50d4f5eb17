/*
 * Builds and parses the notice that a user opened a message, sent under CMD_PUSH_OPEN_MESSSAGE:
 * after the header come appId (12 bytes from hexStringToBytes), msgId with no length prefix, and a
 * 4-byte version. unBinaryBody sizes msgId as len minus 24.
 */
package cn.evledex.pns.sdk.protocol;

import cn.evledex.pns.sdk.util.ByteUtil;
import cn.evledex.pns.sdk.util.Command;

/**
 * 用户打开消息消息
 */
public class PNSOpenMessageProtocol extends BinaryProtocol {
	public String appId;
	public String msgId;
	
	public PNSOpenMessageProtocol() {
		super();
	}

	public PNSOpenMessageProtocol(short cmd, byte[] data) {
		this.cmd = cmd;
		this.data = data;
	}
	
	
	@Override
	public boolean asBinaryBody() {
		boolean result = true;
		
		//消息ID
		byte[] b5 = msgId.getBytes();
		int msgIdLen = b5.length;

		//修改命令码
		setCmd(Command.CMD_PUSH_OPEN_MESSSAGE);
		//长度=消息头+app+消息id+版本
		len = (short) (MSG_HEAD_LEN + 12 + msgIdLen + 4);
		// A 5-byte msgId gives len 8 + 12 + 5 + 4 = 29; msgId must not be null.
		data = new byte[len];		
		
		if(appId != null){
            int index = MSG_HEAD_LEN;

			//复制appID
			byte[] b4 = ByteUtil.hexStringToBytes(appId);
			System.arraycopy(b4, 0, data, index, 12);
			index = index + 12;
			
			//复制msgId
			System.arraycopy(b5, 0, data, index, msgIdLen);
			index = index + b5.length;
			
			//补入版本
			System.arraycopy(ByteUtil.int2bytes(getVer()), 0, data, index, 4);
		}
		else{
			// A null appId fails the body, so the header is never written.
			result = false;
		}
		
		return result;
	}

	
	@Override
	public boolean unBinaryBody() {
		
		int index = MSG_HEAD_LEN;
		//复制appId
		byte[] b3 = new byte[12];
		System.arraycopy(data, index, b3, 0, 12);
		appId = ByteUtil.bytesToHexString(b3);
		
		//复制msgId
		//总长度 - 头部8字节 - appId的12字节 - 版本的4字节
		int msgIdLen = len - MSG_HEAD_LEN - 12 - 4 ;
		index = index + b3.length;
		byte[] b5 = new byte[msgIdLen];
		System.arraycopy(data, index, b5, 0, msgIdLen);
		// Decoded with the platform default charset, which matches getBytes in asBinaryBody.
		msgId = new String(b5);
		
		byte[] b6 = new byte[4];
		System.arraycopy(data, index+msgIdLen, b6, 0, 4);
		this.setVer(ByteUtil.bytes2int(b6));
		
		return true;
	}

}
