/*
 * 财资公共库取值任务上下文 SingleTaskContext 的替身：保存源单的实体类型。
 * Stand-in for the treasury library's single task context: holds the source bill's entity type.
 */
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

/**
 * 单次取值任务的上下文。
 */
public class SingleTaskContext implements ISingleTaskContext {

    private MainEntityType srcEntityType;

    @Override
    public MainEntityType getSrcEntityType() {
        return srcEntityType;
    }

    @Override
    public void setSrcEntityType(MainEntityType srcEntityType) {
        this.srcEntityType = srcEntityType;
    }
}
