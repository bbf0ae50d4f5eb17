/*
 * Runs the PNS session on top of ConnectManage. notifyConnect sends authentication and sets the
 * state to logging in, and a result 1 or 2 auth response moves it to OK. Most sends require OK.
 * Decoded messages arrive through putMessage, and ServiceThread takes them off the queue and
 * dispatches them through onMessage. sendHeartbeat counts heartbeats and any received message
 * resets the count. Once the state is OK and the count reaches the limit, isNormalStatus fails and
 * the receive path reports a disconnect. Disconnects and failed logins reset the session and send
 * a reconnect broadcast.
 */
package cn.evledex.pns.sdk.connect;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.evledex.pns.sdk.data.BroadcastTransceiver;
import cn.evledex.pns.sdk.data.DDS;
import cn.evledex.pns.sdk.data.PNSDataManager;
import cn.evledex.pns.sdk.protocol.BinaryHeartbeat;
import cn.evledex.pns.sdk.protocol.BinaryProtocol;
import cn.evledex.pns.sdk.protocol.PNSAppAuthRespProtocol;
import cn.evledex.pns.sdk.protocol.PNSConfirmReceiveProtocol;
import cn.evledex.pns.sdk.protocol.PNSMessageCtxProtocol;
import cn.evledex.pns.sdk.protocol.PNSOpenMessageRespProtocol;
import cn.evledex.pns.sdk.protocol.PNSUidBindDevceIdProtocol;
import cn.evledex.pns.sdk.protocol.PNSUidBindDevceIdRespProtocol;
import cn.evledex.pns.sdk.protocol.PNSUidUnBindDevceIdProtocol;
import cn.evledex.pns.sdk.protocol.PNSUidUnBindDevceIdRespProtocol;
import cn.evledex.pns.sdk.util.Command;
import cn.evledex.pns.sdk.util.PNSLoger;
import cn.evledex.pns.sdk.util.PushAction;
import cn.evledex.pns.service.PushService;

import java.util.LinkedList;

/**
 * 应用客户端连接PNS service管理
 */
public class ServiceManage {

	private static final int SERVICE_STATE_INIT = 0;

	private static final int SERVICE_STATE_LOGINING_PNS = 1;

	private static final int SERVICE_STATE_OK = 3;

	int serviceState = SERVICE_STATE_INIT;// 连接状态
	/**
	 * Example: two sendHeartbeat calls with no message received in between leave heartBeatTimes at
	 * 2, so isNormalStatus returns false.
	 */
	private static final int MAX_SHAKE_HAND_TIMES = 2;// 心跳的最大超时次数，到达最大超时次数则重新连接
	private int heartBeatTimes = 0;

	/**
	 * Shared with ServiceThread. Access goes through recvMessageLock, and putMessage notifies on
	 * it.
	 */
	public LinkedList<BinaryProtocol> recvMessageList = new LinkedList<BinaryProtocol>();// 接收协议队列
	public Object recvMessageLock = new Object();// 队列锁

	private Context mContext;
	private Boolean isConnectPns = false;
	private ServiceThread serviceThread;
	private ConnectManage connectManage = null;

	public ServiceManage(Context context) {
		mContext = context;
	}
	
	public ConnectManage getConnectManage() {
		return connectManage;
	}

	public Boolean getIsConnectPns() {
		return isConnectPns;
	}

	public void setConnectManage(ConnectManage connectManage) {
		this.connectManage = connectManage;
	}

	public void setIsConnectPns(Boolean isConnectPns) {
		this.isConnectPns = isConnectPns;
	}

	/**
	 * app授权响应（成功则保存别名（deviceid））
	 * @param message
	 */
	private void onAuthMessageResp(BinaryProtocol message) {
		PNSAppAuthRespProtocol authResp = (PNSAppAuthRespProtocol) message;
		if (authResp.result == 1) {
			// The state becomes OK before bindDeviceForUID runs, because sendMessage drops
			// anything sent before OK.
			serviceState = SERVICE_STATE_OK;
			setIsConnectPns(true);
			System.out
					.println("Logining PNS Succeed......" + authResp.deviceId);
			DDS mDds = new DDS(mContext, "/files/deviceid.lock");
			mDds.saveDeviceId(authResp.deviceId);
			BroadcastTransceiver.sendHeartBroadcast(mContext);

			// 每次重新登录都需要进行一次uid与device进行重新绑定
			DDS ddsPuid = new DDS(mContext, "/files/puid.lock");
			bindDeviceForUID(ddsPuid.readUid());

			PNSLoger.v("PNS_SDK", "Logining First PNS Succeed......");
		} else if (authResp.result == 2) {
			serviceState = SERVICE_STATE_OK;
			setIsConnectPns(true);
			BroadcastTransceiver.sendHeartBroadcast(mContext);
			unBindDeviceForUID(new DDS(mContext, "/files/puid.lock")
					.readUid());

			PNSLoger.v("PNS_SDK", "Logining PNS Succeed......");
		} else {
			// Any other result resets the session and asks for reconnection.
			PNSLoger.e("PNS_SDK", "Login PNS failed!");
			reset();
			BroadcastTransceiver.sendReconnBroadcast(mContext);
		}
	}

	/**
	 * 处理PNS服务消息
	 * @param message
	 */
	final void onMessage(BinaryProtocol message) {
		// 一旦接收到服务器信息，就将该值置为0
		heartBeatTimes = 0;
		int commandId = message.getCmd();
		System.out.println(commandId);
		switch (commandId) {

		case Command.CMD_HEARTBEAT_MESSSAGE_RESP:// 心跳响应
			break;
		case Command.CMD_AUTH_MESSSAGE_RESP:// 应用认证(DID)
			onAuthMessageResp(message);
			break;
		case Command.CMD_BIND_UID_DEVICEID_MESSSAGE_RESP:// 将UID和DID绑定
			onUidBindDevceIdMessage(message);
			break;
		case Command.CMD_UNBIND_UID_DEVICEID_MESSSAGE_RESP:// 解绑UID
			onUidUnBindDevceIdMessage(message);
			break;
		case Command.CMD_PUSH_OPEN_MESSSAGE_RESP:
			onOpenMessage(message);// 消息已阅确认
			break;
		case Command.CMD_PUSH_MESSSAGE:
			onPushMessageResp(message);// PNS消息推送
			break;
		default:
			// ignore it

			PNSLoger.e(
					"PNS_SDK",
					"ServiceManege onMessage: message commandId="
							+ commandId + " is undefined");

			message.release();
			break;
		}
	}

	/**
	 * 处理消息已阅确认
	 */
	private void onOpenMessage(BinaryProtocol message) {
		PNSOpenMessageRespProtocol openMessage = (PNSOpenMessageRespProtocol) message;
		int result = openMessage.getResult();
		if (result == 1) {
		}

	}

	/**
	 * PNS消息推送
	 * @param message
	 */
	private void onPushMessageResp(BinaryProtocol message) {
		PNSMessageCtxProtocol pushMessageCtxProtocol = (PNSMessageCtxProtocol) message;
		// 给服务器返回确认收到应答
		PNSConfirmReceiveProtocol confirmReceiveProtocol = new PNSConfirmReceiveProtocol();
		// The receipt is sent before the message is shown, and it only goes out while the state is
		// OK.
		confirmReceiveProtocol.msgId = pushMessageCtxProtocol.getMsgId();
		confirmReceiveProtocol.appId = pushMessageCtxProtocol.getAppId();
		sendMessage(confirmReceiveProtocol);
		// Push mode 1 shows a system notification and mode 2 hands the content on. Any other mode
		// is only acknowledged.
		if (pushMessageCtxProtocol.getPushMode() == 1) {
			notifyPushMessage(pushMessageCtxProtocol);
		} else if (pushMessageCtxProtocol.getPushMode() == 2) {
			transferPushMessage(pushMessageCtxProtocol);
		}

	}

	/**
	 * uid 和 deviceid 绑定响应
	 * @param message
	 */
	private void onUidBindDevceIdMessage(BinaryProtocol message) {
		PNSUidBindDevceIdRespProtocol uIdBindDevceIdRespMessage = (PNSUidBindDevceIdRespProtocol) message;
		int result = uIdBindDevceIdRespMessage.getResult();
		if (result == 1) {
		}

	}

	/**
	 * uid 和 deviceid 解绑响应
	 * @param message
	 */
	private void onUidUnBindDevceIdMessage(BinaryProtocol message) {
		PNSUidUnBindDevceIdRespProtocol uIdUnBindDevceIdRespMessage = (PNSUidUnBindDevceIdRespProtocol) message;
		if (uIdUnBindDevceIdRespMessage.getResult() == 1) {
		}

	}

	private void reset() {
		serviceState = SERVICE_STATE_INIT;
		// A count of 3 has no effect while the state is INIT, because isNormalStatus checks it
		// only at OK. notifyConnect and any received message set it back to 0.
		heartBeatTimes = 3;
		isConnectPns = false;
		// Queued messages from the old connection are discarded so they are not dispatched after a
		// reconnect.
		synchronized (recvMessageLock) {
			recvMessageList.clear();
		}
	}

	/**
	 * 发送消息服务
	 * @param message
	 * @return
	 */
	private boolean send(BinaryProtocol message) {
		boolean isSend = false;
		if (message != null) {
			try {
				// asBinary packs the message into its data bytes. This private path skips the OK
				// check so that notifyConnect can send authentication before login.
				if (message.asBinary()) {
					isSend = connectManage.send(message);
				} else {

					PNSLoger.e("PNS_SDK",
							"ServiceMng sendMessage: message pack is failed");

				}
			} catch (Exception e) {

				PNSLoger.e(
						"PNS_SDK",
						"ServiceMng sendMessage: message add for the sendMessageList is failed",
						e);
			}
		}

		return isSend;
	}

	/**
	 * UID和设备绑定
	 * 
	 * @param UID
	 */
	public void bindDeviceForUID(String UID) {
		// Null or empty uids are skipped. The bind request goes through sendMessage, so it is
		// dropped unless the state is OK.
		if (UID != null && UID.length() > 0) {
			PNSUidBindDevceIdProtocol uidBindDevceId = new PNSDataManager(
					mContext).getBindUIDData(UID);
			if (uidBindDevceId != null) {
				sendMessage(uidBindDevceId);
			}
		}
	}

	/**
	 * 初始化
	 * @return
	 */
	public boolean init() {
		boolean isinit = false;
		try {
			serviceState = SERVICE_STATE_INIT;
			heartBeatTimes = 0;
			serviceThread = new ServiceThread(this);
			serviceThread.start();
			isinit = true;
		} catch (Exception e) {

			PNSLoger.e("PNS_SDK",
					"ServiceMng ServiceThread: ServiceMng init is fialed", e);
		}
		return isinit;
	}

	/**
	 * 判断服务时候正常
	 * @return
	 */
	public boolean isNormalStatus() {
		boolean isNormal = true;

		// Any state other than OK counts as normal, so missed heartbeats only matter after login.
		if (serviceState == SERVICE_STATE_OK
				&& heartBeatTimes >= MAX_SHAKE_HAND_TIMES) {
			PNSLoger.e("PNS_SDK", "heartBeatTimes is more than MAX_SHAKE_HAND_TIMES");
			isNormal = false;
		}

		return isNormal;
	}

	/**
	 * 连接服务，发送身份验证信息
	 */
	public void notifyConnect() {
		this.reset();
		// reset() leaves the counter at 3, so it is cleared here before the new session starts.
		heartBeatTimes = 0;
		// 发送身份验证信息
		PNSDataManager dataManager = new PNSDataManager(mContext);
		send(dataManager.getAuthData());
		// The state is set after the auth request is written. The response is handled later on
		// ServiceThread.
		serviceState = SERVICE_STATE_LOGINING_PNS;
		PNSLoger.i("PNS_SDK", "loging PNS!");

	}

	/**
	 * 断开连接服务
	 */
	public void notifyDisconnect() {
		this.reset();
		if (mContext != null) {
			PNSLoger.e("PNS_SDK", "This is Disconnect");
			BroadcastTransceiver.sendReconnBroadcast(mContext);

		}
	}

	/**
	 * 消息推送通知
	 * 
	 * @param pnsMessageCtxProtocol
	 */
	public void notifyPushMessage(PNSMessageCtxProtocol pnsMessageCtxProtocol) {
		String msgId = pnsMessageCtxProtocol.getMsgId();
		// 点击通知时交给PushService上报已阅
		Intent intent = new Intent(mContext, PushService.class);
		intent.setAction(PushAction.NOTIFICATION_OPENED);
		intent.putExtra("appId", pnsMessageCtxProtocol.getAppId());
		intent.putExtra("msgId", msgId);
		intent.putExtra(PushAction.EXTRA_MESSAGE, (String) pnsMessageCtxProtocol.getCtx());
		intent.putExtra(PushAction.EXTRA_TOPIC, pnsMessageCtxProtocol.getTopic());

		Notification notification = new Notification.Builder(mContext)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(pnsMessageCtxProtocol.getTopic())
				.setContentText((String) pnsMessageCtxProtocol.getCtx())
				.setContentIntent(PendingIntent.getService(mContext, msgId.hashCode(), intent, 0))
				.setAutoCancel(true).build();
		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(msgId.hashCode(), notification);
	}

	/**
	 * 保存PNS消息
	 * @param message
	 */
	public void putMessage(BinaryProtocol message) {
		try {
			synchronized (recvMessageLock) {
				recvMessageList.addLast(message);
				// Wakes ServiceThread if it is waiting on an empty queue.
				recvMessageLock.notifyAll();
			}
		} catch (Exception e) {

			PNSLoger.e(
					"PNS_SDK",
					"ServiceMng putMessage: put message  for recvMessageList is fialed",
					e);
		}
	}

	/**
	 * socket重连
	 */
	public void reConnect() {
		this.reset();
		// Returns at once, because ConnectManage.reConnect connects on its own thread.
		connectManage.reConnect();
	}

	/**
	 * 发送心跳接口
	 */
	public void sendHeartbeat() {
		try {
			// The counter rises on every call, but a heartbeat is only sent at OK. Any received
			// message sets it back to 0.
			heartBeatTimes++;
			if (SERVICE_STATE_OK == serviceState) {
				BinaryHeartbeat heartbeat = new BinaryHeartbeat();
				sendMessage(heartbeat);

			}
		} catch (Exception e) {
			PNSLoger.e("PNS_SDK",
					"ServiceMng heartbeat:send heartbeat message is failed", e);

		}
	}

	/**
	 * 发送消息验证接口 若服务状态正常，则发送
	 * @param message
	 * @return
	 */
	public boolean sendMessage(BinaryProtocol message) {
		if (SERVICE_STATE_OK != serviceState) {
			return false;
		}

		return send(message);
	}

	/**
	 * 透传消息通知或者广播
	 * @param pnsMessageCtxProtocol
	 */
	public void transferPushMessage(
			PNSMessageCtxProtocol pnsMessageCtxProtocol) {
		// The content is dropped unless a uid is stored.
		if (mContext != null) {
			PNSDataManager pnsDataManager = new PNSDataManager(mContext);
			if (!pnsDataManager.isHasUid()) {
				PNSLoger.e("PNS_SDK", "the uid is null,ignore this message!");
				return;
			}
			pnsDataManager.sendPNSData(mContext, (String)pnsMessageCtxProtocol.getCtx(),
					pnsMessageCtxProtocol.getTopic());
		}
	}

	/**
	 * UID和设备解绑定
	 * @param UID
	 */
	public void unBindDeviceForUID(String UID) {
		// Same guard as bindDeviceForUID: null or empty uids are skipped, and the request is
		// dropped unless the state is OK.
		if (UID != null && UID.length() > 0) {
			PNSUidUnBindDevceIdProtocol uidUnBindDevceId = new PNSDataManager(
					mContext).getUnBindUIDData(UID);
			if (uidUnBindDevceId != null) {
				sendMessage(uidUnBindDevceId);
			}
		}
	}
}
