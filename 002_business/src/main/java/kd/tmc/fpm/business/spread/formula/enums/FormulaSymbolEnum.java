package kd.tmc.fpm.business.spread.formula.enums;

/**
 * description: 公式运算符
 *
 */
public enum FormulaSymbolEnum {

    /**加*/
    PLUS("+"),
    /**减*/
    MINUS("-"),
    /**乘*/
    MULTI("*"),
    /**除*/
    DIVI("/");


    private String symbol;

    FormulaSymbolEnum(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * <pre>
     * 根据符号获取枚举
     * </pre>
     *
     * @param symbol 符号
     * @return {@link FormulaSymbolEnum}
     */
    public static FormulaSymbolEnum getBySymbol(String symbol) {
        for (FormulaSymbolEnum dt : FormulaSymbolEnum.values()) {
            // Unknown symbols return null, and a null argument throws NullPointerException because
            // the call is made on it. Case folding has no effect on these four symbols.
            if (symbol.equalsIgnoreCase(dt.getSymbol())) {
                return dt;
            }
        }
        return null;
    }

}
