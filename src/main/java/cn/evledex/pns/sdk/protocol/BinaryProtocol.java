/*
 * Base for the binary push protocol messages: a packet is an 8-byte header (length at offset 0,
 * command at 2, sequence number at 4) followed by a body that each subclass lays out. To send,
 * asBinary calls the subclass asBinaryBody, which allocates data and sets len and cmd, and then
 * asBinaryHead writes the header into that same buffer. To read, unBinary runs unBinaryHead first
 * so that len, cmd and sqn are set before the subclass unBinaryBody parses fields, and it often
 * uses len to find the trailing version. Heartbeats use only the 4-byte length-and-command prefix.
 */
package cn.evledex.pns.sdk.protocol;

import cn.evledex.pns.sdk.util.ByteUtil;
import cn.evledex.pns.sdk.util.Command;
import cn.evledex.pns.sdk.util.PNSLoger;

/**
 * 请求协议
 */
public abstract class BinaryProtocol implements Cloneable {
	/** 长度位置 **/
	public static final int MSG_LEN_POS = 0;
	/** 命令位置 **/
	public static final int MSG_HEAD_CMDID_POS = 2;
	/** 流水号位置 **/
	public static final int MSG_HEAD_SEQUENCE_POS = 4;

	/** 头部长度 **/
	public static final int MSG_HEAD_LEN = 8;
	/** 心跳消息长度 **/
	public static final int MSG_HEARTBEAT_LEN = 4;

	/**版本,默认版本:0x01*/
	public int ver = 0x01;

	/**命令码*/
	public int cmd;
	/**包长度*/
	public int len;
	/**数据字节*/
	public byte[] data;
	/**序列号*/
	public int sqn;
	/**是否是定时消息*/
	public boolean isTimerMsg = false;
	
	
	/**
	 * Shared lock and counter that hand out sequence numbers to every instance made through the
	 * no-argument constructor.
	 */
	private static Integer sequenceid_lock = 0;
	private static int s_sequenceid = 0;
	
	/**
	 * Takes the next sequence number under the static lock, so concurrent constructions don't get
	 * the same value; the values run from 1 up to Integer.MAX_VALUE - 1, then 0, then 1 again.
	 */
	public BinaryProtocol() {
		synchronized (sequenceid_lock) {
			++s_sequenceid;
			// With the counter at Integer.MAX_VALUE - 1, the increment reaches MAX_VALUE and is
			// reset here, so that instance gets 0.
			if (s_sequenceid >= Integer.MAX_VALUE) {
				s_sequenceid = 0;
			}
			sqn = s_sequenceid;
		}
	}
	
	/**
	 * 构造函数
	 * @param cmd 数据命名
	 * @param data 数据内容
	 */
	public BinaryProtocol(int cmd, byte[] data) {
		// Keeps the caller's array as it is and draws no sequence number, so sqn stays 0 until
		// unBinaryHead reads one.
		this.cmd = cmd;
		this.data = data;
	}
	
	/**
	 * Copies the bytes so later changes to the caller's array don't affect parsing; null is
	 * rejected with IllegalArgumentException, and no sequence number is drawn here.
	 */
	public BinaryProtocol(byte[] data) {
		isTimerMsg = false;
		if( data != null ) {
	        try {
	            this.data = data.clone();

	        }
	        catch(Exception err) {
	        	throw new IllegalArgumentException(" call indata.clone() fail.");
	        }			
		}
		else {
			throw new IllegalArgumentException(" the data can't be null.");
		}
	}


	/**
	 * 转化为二进制消息
	 */
	public boolean asBinary(){
		// The body goes first because asBinaryBody allocates data and sets the len and cmd that
		// the header writes; the short-circuit leaves the header unwritten if the body fails, and
		// any exception is logged and reported as false.
		boolean result = false;
		try {
			//打包消息体
			boolean body = asBinaryBody();
			//消息体成功后再打包消息头
			boolean head = body && asBinaryHead();
	        if( body && head ) { 
	            result = true;
	        }
		} catch (Exception e) {
			result = false;
			PNSLoger.e("PNS_SDK", "Protocol packing error", e);
		}

        return result;
	}
	
    /**
     * 打包消息体
     * @return 成功、失败
     */
    public boolean  asBinaryBody(){
    	// Default for messages with no body, such as heartbeats whose buffer is made in the
    	// constructor; subclasses override it to build data.
    	return true;
    }
    
    /**
     * 拆包消息体
     * @return 成功、失败
     */
    public boolean unBinaryBody(){
    	return true;
    }

    /**
     * 打包消息头
     * @return 成功、失败
     */
    public boolean  asBinaryHead(){
    	boolean result = false;
    	// Heartbeats need only 4 bytes and get no sqn; every other command needs the full 8-byte
    	// header, with sqn at offset 4. A buffer that is too short returns false and nothing is
    	// written.
    	if(cmd == Command.CMD_HEARTBEAT_MESSSAGE ){
    	    if( data.length < MSG_HEARTBEAT_LEN ) {
    	        return result;
    	    }
    	    
    	}
    	else {
            if( data.length < MSG_HEAD_LEN ) {
                return result;
            }
            ByteUtil.sint2byte(sqn, data, MSG_HEAD_SEQUENCE_POS );
        }
    	   	
        //设置长度
        ByteUtil.short2byte(len, data, MSG_LEN_POS);
        
        //设置命令码
        ByteUtil.short2byte(cmd, data, MSG_HEAD_CMDID_POS);

        result =true;
        
        return result;
    }

    /**
     * 解包消息头
     * @return 成功、失败
     */
    public boolean  unBinaryHead(){
    	boolean result = false;
        // Length and command come from the first 4 bytes; only a heartbeat response may stop
        // there, and every other command needs 8 bytes for sqn. Fewer than 4 bytes gives false.
        if( data.length >= MSG_HEARTBEAT_LEN ){
            len = ByteUtil.byte2short(data, MSG_LEN_POS);
            cmd = ByteUtil.byte2short(data, MSG_HEAD_CMDID_POS );
            if( cmd != Command.CMD_HEARTBEAT_MESSSAGE_RESP ){
                if( data.length < MSG_HEAD_LEN ){
                    return result;
                }
                sqn = ByteUtil.sbyte2int(data, MSG_HEAD_SEQUENCE_POS );
            }
            result = true;
        }
        
        return result;
    }
    
    /**
     * 获取流水号
     * @return 流水号
     */
    public int getSqn() {
    	return sqn;
    }

    /**
     * 保存序列
     * @param sqn the sqn to set
     */
    public void setSqn(int sqn) {
    	this.sqn = sqn;
    }

	/**
	 * 获取版本
	 * @return 版本
	 */
	public int getVer() {
		return ver;
	}

	/**
	 * 设置版本
	 * @param ver the ver to set
	 */
	public void setVer(int ver) {
		this.ver = ver;
	}
	

	/**
	 * 获取命令码
	 * @return the cmd
	 */
	public int getCmd() {
		return cmd;
	}


	/**
	 * 设置命令码
	 * @param cmd the cmd to set
	 */
	public void setCmd(int cmd) {
		this.cmd = cmd;
	}
	
	/**
	 * 设置解包服务器返回的二进制消息
	 */
	public boolean unBinary(){
		boolean result = false;
		try {
			// The head must be parsed first because the unBinaryBody overrides rely on its len; an
			// exception, such as a copy past the end of data, is logged and gives false.
			result = unBinaryHead() && unBinaryBody();
		} catch (Exception e) {
			result = false;
			PNSLoger.e("PNS_SDK", "Protocol parsing error", e);
		}
        return result;
	}
	
	public boolean isTimerMessage() {
		return isTimerMsg;
	}
	
	@Override
	public Object clone()
    {
        BinaryProtocol copy = null;
        try
        {
            // Copies the fields, then gives the clone its own data array, so the clone can be
            // repacked without touching the original.
            copy = (BinaryProtocol)super.clone();
            copy.data = data.clone();
        }
        catch(CloneNotSupportedException e)
        {
            copy = null;
        }
        
        return copy;
    }
    
    /**
     * Hands out a copy, so callers cannot change this message's buffer.
     */
    public byte[] getBytes() {
        byte[] tmp_data = new byte[data.length];
        System.arraycopy(data, 0, tmp_data, 0, data.length);
        
        return tmp_data;
    }
    
    /**
     * Returns a fresh copy with the same contents as getBytes.
     */
    public byte[] getDataPtr() {
        return data.clone();
    }
	
	/**
	 * Drops the buffer; methods that read data, such as getBytes or clone, cannot be used until
	 * data is set again.
	 */
	public void release() {
		data = null;
	}

}
