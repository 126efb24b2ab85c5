/*
 * 财资公共库多语言枚举桥 MultiLangEnumBridge 的替身：保存原文、资源键和项目，取文本时经 ResManager.loadKDString 给出。
 * Stand-in for the treasury library's multi-language bridge: holds (text, key, project) and resolves the text
 * through ResManager.loadKDString on every call.
 */
package kd.tmc.fbp.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举的多语言名称：原文、资源键与资源项目。
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;

    private final String resourceID;

    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /**
     * 按当前语言取名称。
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }

    /**
     * 名称文本，同 loadKDString()。
     */
    public String getDescription() {
        return loadKDString();
    }

    @Override
    public String toString() {
        return loadKDString();
    }
}
