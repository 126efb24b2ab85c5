/*
 * 财资公共库分步计时器 StopWatchWithSummary 的替身：按步骤记下耗时，printSummary 把各步与合计写进日志。
 * Stand-in for the treasury library's step stop watch: times named steps and logs them with the total.
 */
package kd.tmc.fbp.common.compare;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 分步计时器：nextStep 结束当前步骤并开始下一步，stop 结束当前步骤，printSummary 输出汇总。
 */
public class StopWatchWithSummary {

    private static final Log logger = LogFactory.getLog(StopWatchWithSummary.class);

    private static final String DEFAULT_STEP = "start";

    private final List<String> stepNames = new ArrayList<>(8);

    private final List<Long> stepNanos = new ArrayList<>(8);

    private String currentStep;

    private long currentStart;

    protected StopWatchWithSummary() {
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
        return createStarted(DEFAULT_STEP);
    }

    /**
     * 已开始的计时器，第一步名为 stepName。
     */
    public static StopWatchWithSummary createStarted(String stepName) {
        StopWatchWithSummary watch = new StopWatchWithSummary();
        watch.nextStep(stepName);
        return watch;
    }

    /**
     * 结束当前步骤（如有）并开始名为 stepName 的新步骤。
     */
    public void nextStep(String stepName) {
        stop();
        currentStep = stepName;
        currentStart = System.nanoTime();
    }

    /**
     * 结束当前步骤；没有进行中的步骤时不做事。
     */
    public void stop() {
        if (currentStep != null) {
            stepNames.add(currentStep);
            stepNanos.add(System.nanoTime() - currentStart);
            currentStep = null;
        }
    }

    /**
     * 把已结束的各步耗时、进行中步骤到现在的耗时及合计（毫秒）写进日志，并返回同一文本。
     */
    public String printSummary() {
        StringBuilder sb = new StringBuilder("StopWatch summary:");
        long total = 0L;
        for (int i = 0; i < stepNames.size(); i++) {
            total += stepNanos.get(i);
            appendStep(sb, stepNames.get(i), stepNanos.get(i));
        }
        if (currentStep != null) {
            long running = System.nanoTime() - currentStart;
            total += running;
            appendStep(sb, currentStep, running);
        }
        sb.append("\n\ttotal: ").append(total / 1_000_000L).append(" ms");
        String summary = sb.toString();
        logger.info(summary);
        return summary;
    }

    private static void appendStep(StringBuilder sb, String name, long nanos) {
        sb.append("\n\t").append(name).append(": ").append(nanos / 1_000_000L).append(" ms");
    }
}
