/*
 * 财资公共库 util 包下分步计时器 StopWatchWithSummary 的替身：与 compare 包的计时器相同，只是工厂方法给出本类。
 * Stand-in for the treasury library's step stop watch in the util package: the compare one, made here.
 */
package kd.tmc.fbp.common.util;

/**
 * 分步计时器，行为见 {@link kd.tmc.fbp.common.compare.StopWatchWithSummary}。
 */
public class StopWatchWithSummary extends kd.tmc.fbp.common.compare.StopWatchWithSummary {

    private StopWatchWithSummary() {
    }

    /**
     * 未开始的计时器，第一次 nextStep 时开始。
     */
    public static StopWatchWithSummary createUnstarted() {
        return new StopWatchWithSummary();
    }

    /**
     * 已开始的计时器，第一步名为 start。
     */
    public static StopWatchWithSummary createStarted() {
        StopWatchWithSummary watch = new StopWatchWithSummary();
        watch.nextStep("start");
        return watch;
    }
}
