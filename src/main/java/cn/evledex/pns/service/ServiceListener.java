/*
 * Process-wide singleton that holds the running flag: PushService writes it, and the receivers
 * read it to decide on restarts.
 */
package cn.evledex.pns.service;

public class ServiceListener {
	private static ServiceListener serviceListener = null;
	private boolean isRun = false;

	private ServiceListener() {
	}

	public synchronized static ServiceListener getInstance() {
		if (serviceListener == null) {
			serviceListener = new ServiceListener();
		}
		return serviceListener;
	}

	public boolean isRunning() {
		return isRun;
	}

	public void setRunning(boolean run) {
		isRun = run;
	}
}
