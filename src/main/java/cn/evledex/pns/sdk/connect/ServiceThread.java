/*
 * Consumer for ServiceManage's received-message queue. Each pass either removes the head message
 * under recvMessageLock or waits on that lock until putMessage notifies. Dispatch through
 * onMessage happens after the lock is released, so handlers that send messages do not hold up
 * putMessage.
 */
package cn.evledex.pns.sdk.connect;

import cn.evledex.pns.sdk.protocol.BinaryProtocol;
import cn.evledex.pns.sdk.util.PNSLoger;

/**
 * PNS服务主线程
 */
class ServiceThread extends BaseThread {

	/** 用于处理接收数据的交互通信 */
	final ServiceManage serviceManage;

	/**
	 * 服务主线程客户端的构造方法
	 * @param serviceManage
	 */
	public ServiceThread(ServiceManage serviceManage) {
		this.serviceManage = serviceManage;
	}

	@Override
	public void task() {
		BinaryProtocol bp = null;
		try {
            synchronized (serviceManage.recvMessageLock) {
                if (!serviceManage.recvMessageList.isEmpty()) {
                    bp = serviceManage.recvMessageList
                            .remove();
                } else {
                    // After waking, this pass ends with bp still null, and the next loop pass
                    // takes the message. Waking with the queue still empty just leads to another
                    // wait.
                    serviceManage.recvMessageLock.wait();
                }
            }

        if (bp != null) {
            serviceManage.onMessage(bp);
        }
        } catch (Exception e) {
            PNSLoger.e("PNS_SDK",
                    "ServiceMng ServiceThread:message process is fialed", e);
        }
        
	}
}
