/*
 * Runs a subclass's work on a daemon thread. run() calls task() again and again until kill()
 * clears the alive flag. Any Exception or Throwable from a pass is swallowed, so one failed pass
 * never ends the loop. Subclasses publish a state string that getStates() reads.
 */
package cn.evledex.pns.sdk.connect;

/**
 * connectSDK连接PNS的基线程 子线程 1、配置为守护线程 2、实现状态显示 3、实现kill
 */
public abstract class BaseThread extends Thread {

    private boolean alive = true;
    private String state = "unknown";

    public BaseThread() {
        // 设置当前线程为守护线程
        super.setDaemon(true);
    }

    public String getStates() {
        return state;
    }

    // kill线程
    public void kill() {
        alive = false;
    }

    // 实现线程体
    @Override
    public final void run() {

        // The flag is only checked between passes, so a task blocked inside task() finishes that
        // pass before kill() takes effect.
        while (alive) {
            try {
                task();

            } catch (Exception e) {
                // 异常处理
            } catch (Throwable t) {
                // 线程终结处理
            }
        }
    }

    /*
     * 处理线程逻辑的虚函数
     */
    protected abstract void task();

    /*
     * 设置线程当前状态
     */
    protected void setState(String newState) {
        state = newState;
    }
}
