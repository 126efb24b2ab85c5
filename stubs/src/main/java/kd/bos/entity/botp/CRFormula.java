/*
 * 平台单据转换公式 CRFormula 的替身：公式表单带回的计算公式（JSON）：公式本身和它的说明。
 * Stand-in for the platform's conversion formula: the formula a formula form returns as JSON, with
 * its description.
 */
package kd.bos.entity.botp;

public class CRFormula {

    private String expression;

    private String exprDesc;

    /**
     * 公式。
     */
    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /**
     * 公式的说明（给用户看的写法）。
     */
    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
