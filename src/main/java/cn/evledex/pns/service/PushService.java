/*
 * Long-lived service that owns the push socket. onCreate resolves the server address into ip/port,
 * builds ServiceManage and ConnectManage linked to each other, and sets the shared running flag.
 * onStartCommand sends each intent to a handler chosen by its action, and most handlers read a
 * sub-command from the "action" extra. The address comes first from the DDS file as "host:port",
 * then from the manifest meta-data "pnssocket" as "host,port", and last from a built-in default.
 */
package cn.evledex.pns.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import cn.evledex.pns.sdk.PushAlarm;
import cn.evledex.pns.sdk.connect.ConnectManage;
import cn.evledex.pns.sdk.connect.ServiceManage;
import cn.evledex.pns.sdk.data.DDS;
import cn.evledex.pns.sdk.data.PNSDataManager;
import cn.evledex.pns.sdk.data.PNSSetting;
import cn.evledex.pns.sdk.protocol.PNSOpenMessageProtocol;
import cn.evledex.pns.sdk.util.PNSLoger;
import cn.evledex.pns.sdk.util.PushAction;

public class PushService extends Service {
	private ServiceManage serviceManage;
	private ConnectManage connectManage;

	private PushAlarm pushAlarm;

	/**
	 * ip and port are shared by initParams, init and DNSProcess; a port of 0 counts as unset.
	 */
	private String ip;
	private int port = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// initParams must run before init, because init passes ip and port to ConnectManage.
		initParams();
		init();
		// Receivers read this flag to decide whether to start the service or send it alarms.
		ServiceListener.getInstance().setRunning(true);
		pushAlarm = PushAlarm.getInstance(this);
		PNSSetting.getInstance().init(this);
	}

	@Override
	public void onDestroy() {
		PNSLoger.v("PNS_SDK", "stop service...");
		super.onDestroy();
		ServiceListener.getInstance().setRunning(false);
		stop();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Under START_STICKY the system may restart the service with a null intent; that case is
		// skipped.
		if (intent != null) {
			processIntent(intent);
		}
		return START_STICKY;
	}

	private void alarmProcess(String action) {
		if (action.equals("heartbeat")) {
			serviceManage.sendHeartbeat();
		} else if (action.equals("reconnect")) {
			serviceManage.reConnect();
		} else if (action.equals("slient_start")) {
			// The start of the silent period cancels alarms and closes the socket. The end of it
			// reconnects.
			stop();
		} else if (action.equals("slient_end")) {
			serviceManage.reConnect();
		}
	}

	/**
	 * 取消所有计时器事件
	 */
	private void cancelAllAlarm() {
		// pushAlarm is only assigned in onCreate after init, so earlier calls skip cancelling.
		if (pushAlarm != null) {
			pushAlarm.cancelAlarm(PushAction.PNS_HEARTBEAT);
			pushAlarm.cancelAlarm(PushAction.PNS_RECONNECT);
		}
	}

	private void DNSProcess(String server) {
		cancelAllAlarm();
		if (!TextUtils.isEmpty(server)) {
			String[] socketstr = server.split(":");
			if (socketstr != null) {
				if (socketstr.length == 2) {
					ip = socketstr[0];
					port = Integer.valueOf(socketstr[1]);
				}
			}
		}

		// An existing connection is closed and retargeted. Otherwise a new one is created and
		// linked back into serviceManage. Both paths then reconnect.
		if (connectManage != null) {
			connectManage.closesocket();
			connectManage.resetDns(ip, port);
		} else {
			connectManage = new ConnectManage(ip, port, serviceManage);
			serviceManage.setConnectManage(connectManage);
		}
		connectManage.reConnect();
	}

	private void processIntent(Intent intent) {
		String actionString = intent.getAction();
		if (PushAction.PNS_REGISTER.equals(actionString)) {
			registerProcess();
		} else if (PushAction.PNS_REPORT.equals(actionString)) {
			reportProcess(intent);
		} else if (PushAction.PNS_CHANGE_DNS.equals(actionString)) {
			DNSProcess(intent.getExtras().getString("action"));
		} else if (PushAction.PNS_SERVICE.equals(actionString)) {
			serviceProcess(intent.getExtras().getString("action"));
		} else if (PushAction.PNS_PUSH_TIME.equals(actionString)) {
			alarmProcess(intent.getExtras().getString("action"));
		} else if (PushAction.NOTIFICATION_OPENED.equals(actionString)) {
			openProcess(intent.getExtras());
		}
	}

	/**
	 * 用户打开了通知：上报服务器，并通知应用
	 */
	private void openProcess(Bundle bundle) {
		// Reports the opened message to the server, then rebroadcasts it to the app with its
		// message and topic extras.
		PNSOpenMessageProtocol openMessage = new PNSOpenMessageProtocol();
		openMessage.appId = bundle.getString("appId");
		openMessage.msgId = bundle.getString("msgId");
		serviceManage.sendMessage(openMessage);
		new PNSDataManager(this).sendPNSData(this, PushAction.NOTIFICATION_OPENED,
				bundle.getString(PushAction.EXTRA_MESSAGE), bundle.getString(PushAction.EXTRA_TOPIC));
	}

	private void registerProcess() {
		// Reconnects only while the service is marked running; the alarms are cancelled first.
		if (ServiceListener.getInstance().isRunning()) {
			cancelAllAlarm();
			connectManage.reConnect();
			PNSLoger.v("PNS_SDK", "init start for pns sdk service...");
		}
	}

	private void reportProcess(Intent intent) {
		Bundle bundle = intent.getExtras();

		if (bundle != null) {
			// The "action" extra must be "bind" or "unbind", and "uid" names the user.
			if (bundle.getString("action").equals("bind")) {
				serviceManage.bindDeviceForUID(bundle.getString("uid"));
			} else if (bundle.getString("action").equals("unbind")) {
				serviceManage.unBindDeviceForUID(bundle.getString("uid"));
			}
		}
	}

	private void serviceProcess(String action) {
		if (action.equals("stopConnect")) {
			stop();
			PNSLoger.v("PNS_SDK", "Stop connection for no netWork...");
		}
	}

	public void init() {
		// serviceManage is built first because ConnectManage takes it. The back-reference is set
		// before either init runs.
		serviceManage = new ServiceManage(this);
		PNSLoger.v("PNS_SDK", "ip:" + ip + "Prot:" + port);
		connectManage = new ConnectManage(ip, port, serviceManage);
		serviceManage.setConnectManage(connectManage);
		connectManage.init();
		serviceManage.init();
	}

	public void initParams() {
		// A saved "host:port" entry takes priority and returns early, skipping the meta-data.
		String socketstring = new DDS(this, "/files/pdns.lock").readDns();
		if (!TextUtils.isEmpty(socketstring)) {
			String[] socketstr = socketstring.split(":");
			if (socketstr != null) {
				if (socketstr.length == 2) {
					ip = socketstr[0];
					port = Integer.valueOf(socketstr[1]);
					return;
				}
			}
		}

		try {
			String packageName = this.getApplicationContext().getPackageName();

			PackageManager packageManager = this.getPackageManager();
			ApplicationInfo applicationInfo = packageManager
					.getApplicationInfo(packageName,
							PackageManager.GET_META_DATA);

			if (applicationInfo.metaData != null) {
				String servicesocket = applicationInfo.metaData
						.getString("pnssocket");
				if (!TextUtils.isEmpty(servicesocket)) {
					String[] socketstr = servicesocket.split(",");
					if (socketstr.length == 2) {
						ip = socketstr[0];
						port = Integer.valueOf(socketstr[1]);
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			PNSLoger.e("PNS_SDK", "pns socket in meta-data is error");
		}
		// The built-in default is used when neither source gives a host and a nonzero port.
		if (TextUtils.isEmpty(ip) || port == 0) {
			ip = "pnsmsg-tcp.mail.10086.cn";
			port = 7711;
		}
	}

	/**
	 * Leaves the service itself alive; it only cancels alarms and closes the socket.
	 */
	public void stop() {
		cancelAllAlarm();
		if (connectManage != null) {
			connectManage.closesocket();
		}
	}
}
