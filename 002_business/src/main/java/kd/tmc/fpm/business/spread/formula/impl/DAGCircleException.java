/*
 * Business exception for a cycle among formulas; its localized message names one node on the cycle
 * through the %s placeholder.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * description: 有向图存在环时抛出，即公式之间出现循环引用
 *
 */
public class DAGCircleException extends KDBizException {

    private static final long serialVersionUID = 1L;

    /**
     * @param nodeVal 处在环上的节点值，如单元格坐标
     */
    public DAGCircleException(String nodeVal) {
        super(ResManager.loadKDString("公式存在循环引用，请检查%s相关的公式。", "DAGCircleException_0", "tmc-fpm-business", nodeVal));
    }
}
