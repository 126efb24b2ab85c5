/*
 * Runs a list of member validators in order and merges every failing validator's messages into one
 * list. It also keeps the ids of failing members, which the caller reads afterwards through
 * getErrorIds.
 */
package kd.tmc.fpm.formplugin.dimmanager.validate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 维度成员界面操作的校验执行器：依次执行全部校验器，汇总提示信息，并记下校验不通过的成员
 */
public class DimFormOperateValidator {

    private final List<AbstractDimFormOpValidator> validators;

    /**
     * 校验不通过的成员主键，每个成员只记一次
     */
    private final List<Long> errorIds = new ArrayList<>(0);

    public DimFormOperateValidator(List<AbstractDimFormOpValidator> validators) {
        this.validators = validators;
    }

    /**
     * 执行全部校验器，某个校验器不通过时仍继续执行其余校验器
     * @return 左值为是否全部通过，右值为全部不通过的提示信息
     */
    public Pair<Boolean, List<String>> excute() {
        boolean isSuccess = true;
        List<String> errorInfos = new ArrayList<>(0);
        // Without this clear, ids from an earlier run would stay in the list.
        errorIds.clear();
        // A null list counts as passing, with no messages.
        if (validators == null) {
            return Pair.of(isSuccess, errorInfos);
        }
        for (AbstractDimFormOpValidator validator : validators) {
            Pair<Boolean, List<String>> result = validator.validate();
            if (result.getLeft()) {
                continue;
            }
            isSuccess = false;
            if (result.getRight() != null) {
                errorInfos.addAll(result.getRight());
            }
            Long errorId = validator.getValidateDataId();
            // A member that fails twice is listed once while both messages are kept; for example,
            // an org member failing both delete checks.
            if (!errorIds.contains(errorId)) {
                errorIds.add(errorId);
            }
        }
        return Pair.of(isSuccess, errorInfos);
    }

    /**
     * 最近一次 excute 中校验不通过的成员主键
     */
    public List<Long> getErrorIds() {
        return errorIds;
    }
}
