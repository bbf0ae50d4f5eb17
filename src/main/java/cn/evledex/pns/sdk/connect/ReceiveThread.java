/*
 * Receive worker: each pass runs one ConnectManage.onReceiveProcess step, then sleeps 3 seconds
 * before the next pass.
 */
package cn.evledex.pns.sdk.connect;

/**
 * 
 * 数据接收线程
 */
class ReceiveThread extends BaseThread{

    /** 数据交互通信 */
    final ConnectManage connectManage;

    /**
     * 数据接收线程的构造方法
     * @param connectManage
     */
    public ReceiveThread(ConnectManage connectManage)
    {
        this.connectManage = connectManage;
    }

    /**
     * 数据接收服务线程
     */
    @Override
    public void task()
    {
        connectManage.onReceiveProcess();
        try {
            sleep(3000);
        } catch (InterruptedException e) {
            
            e.printStackTrace();
        }
    }
}
