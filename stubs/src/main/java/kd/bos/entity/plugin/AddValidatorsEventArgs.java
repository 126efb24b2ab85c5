/*
 * 平台操作插件添加校验器事件参数的替身：插件把校验器加进这里，操作按加入的先后执行它们。
 * Stand-in for the platform's add-validators event args: plug-ins add validators here and the
 * operation runs them in that order.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 添加校验器事件参数。
 */
public class AddValidatorsEventArgs {

    private final List<AbstractValidator> validators = new ArrayList<>();

    /**
     * 本次操作的校验器（可改的列表）。
     */
    public List<AbstractValidator> getValidators() {
        return validators;
    }
}
