/*
 * 平台公式函数目录 FunctionTypes 的替身：公式编辑界面可选的函数，及其 XML 形式（插件把它作为自定义参数传给公式界面）。
 * 替身的公式取值（FormulaGetHandle）只支持字段、常量和运算符，不调用函数，所以目录里没有函数。
 * Stand-in for the platform's formula function catalog: the functions a formula form offers, and their XML form
 * (plug-ins pass it to the formula form as a custom parameter). The stand-in's formula evaluation
 * (FormulaGetHandle) supports fields, constants and operators but no function calls, so the catalog is empty.
 */
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

public class FunctionTypes {

    /**
     * 目录里的函数名。
     */
    private final List<String> functionNames = new ArrayList<>();

    /**
     * 公式可用的函数目录。
     */
    public static FunctionTypes get() {
        return new FunctionTypes();
    }

    /**
     * 函数目录的 XML 形式：每个函数一个 FunctionType 元素。
     */
    public static String serializeToXML(FunctionTypes functionTypes) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        for (String name : functionTypes.functionNames) {
            xml.append("<FunctionType Name=\"").append(escape(name)).append("\"/>");
        }
        return xml.append("</FunctionTypes>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
