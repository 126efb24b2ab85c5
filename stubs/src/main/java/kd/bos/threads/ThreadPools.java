/*
 * 平台线程池 ThreadPools 的替身：executeOnce 把任务交给一个以给定名字命名的一次性线程。为了宿主可重复，
 * 任务在调用线程上（改用该名字）立即跑完，任务抛出的异常像池线程里那样只写日志，不传给调用方。
 * Stand-in for the platform's thread pools: executeOnce runs the task as a one-off named thread would;
 * for a deterministic host it runs at once on the calling thread (renamed for the run), and an
 * exception from the task is logged, not passed to the caller, as on a pool thread.
 */
package kd.bos.threads;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ThreadPools {

    private static final Log logger = LogFactory.getLog(ThreadPools.class);

    private ThreadPools() {
    }

    /**
     * 以 threadName 为名执行一次任务。
     */
    public static void executeOnce(String threadName, Runnable task) {
        Thread current = Thread.currentThread();
        String oldName = current.getName();
        if (threadName != null) {
            current.setName(threadName);
        }
        try {
            task.run();
        } catch (RuntimeException | Error e) {
            logger.error("线程 " + threadName + " 的任务出错：" + e.getMessage(), e);
        } finally {
            current.setName(oldName);
        }
    }
}
