/*
 * Serializable pair of a business property name and an untyped value for it, with only plain
 * accessors.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

/**
 * 单据属性
 */
public class BizProps implements Serializable {

    private String bizProp;

    private Object value;

    public String getBizProp() {
        return bizProp;
    }

    public void setBizProp(String bizProp) {
        this.bizProp = bizProp;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
