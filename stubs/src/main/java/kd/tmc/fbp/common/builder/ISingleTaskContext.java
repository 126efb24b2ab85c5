/*
 * 财资公共库取值任务上下文接口 ISingleTaskContext 的替身：给公式取值带上源单的实体类型。
 * Stand-in for the treasury library's single task context: carries the source bill's entity type to the
 * formula evaluation.
 */
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

/**
 * 单次取值任务的上下文。
 */
public interface ISingleTaskContext {

    /**
     * 源单的实体类型。
     */
    MainEntityType getSrcEntityType();

    void setSrcEntityType(MainEntityType srcEntityType);
}
