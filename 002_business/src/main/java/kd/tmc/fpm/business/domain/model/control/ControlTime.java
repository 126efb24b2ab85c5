/*
 * Holds a plan system's execution timing setup: an enable flag and the per-bill pre-occupation and
 * actual-occupation timing entries. Both lists start empty and their getters return the stored
 * lists, so callers fill them in place or swap them through the setters.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 体系执行时机配置：预占时机及实占时机
 */
public class ControlTime implements Serializable {

    /**
     * 配置id
     */
    private Long id;
    /**
     * 是否启用
     */
    private boolean enable;
    /**
     * 体系id
     */
    private Long systemId;
    /**
     * 预占执行时机
     */
    private List<ControlPreTime> controlPreTimeList = new ArrayList<>();
    /**
     * 实占执行时机
     */
    private List<ControlActTime> controlActTimeList = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Primitive flag that reads false until setEnable is called, so a fresh object reports
     * disabled.
     */
    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public List<ControlPreTime> getControlPreTimeList() {
        return controlPreTimeList;
    }

    public void setControlPreTimeList(List<ControlPreTime> controlPreTimeList) {
        this.controlPreTimeList = controlPreTimeList;
    }

    public List<ControlActTime> getControlActTimeList() {
        return controlActTimeList;
    }

    public void setControlActTimeList(List<ControlActTime> controlActTimeList) {
        this.controlActTimeList = controlActTimeList;
    }
}
