/*
 * 平台表格控件事件监听的替身：表格控件收到前端事件后逐个通知注册的监听者。
 * Stand-in for the spread control's listener: the control passes each client event to its listeners.
 */
package kd.bos.form.spread;

public interface SpreadListener {

    /**
     * 前端表格事件（改值、点击、询问执行等）。
     */
    void spreadEvent(SpreadEvent event);

    /**
     * F7 单元格输入文字查找数据。
     */
    void lookUpData(LookUpDataArgs args);

    /**
     * F7 单元格选中一项回填。
     */
    void f7ItemFillBack(F7ItemFillBackArgs args);
}
