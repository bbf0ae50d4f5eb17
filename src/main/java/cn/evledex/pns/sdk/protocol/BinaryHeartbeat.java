/*
 * Builds the 4-byte heartbeat packet, which holds only length and command and carries no sequence
 * number or body.
 */
package cn.evledex.pns.sdk.protocol;

import cn.evledex.pns.sdk.util.Command;

/**
 * 二进制心跳消息协议
 */
public class BinaryHeartbeat extends BinaryProtocol {

	public BinaryHeartbeat() {
		this.data = new byte[MSG_HEARTBEAT_LEN];
		this.cmd = Command.CMD_HEARTBEAT_MESSSAGE;
		this.len = MSG_HEARTBEAT_LEN;
	}

	public BinaryHeartbeat(int cmd, byte[] data) {
		super(cmd, data);
	}

}
