/*
 * 平台列表超链接点击参数 HyperLinkClickArgs 的替身：用户点了列表行某字段上的超链接，
 * 插件可取消列表默认的打开单据。
 * Stand-in for the platform's list hyperlink click arguments: the clicked field; a plug-in may cancel
 * the list's default of opening the row's bill.
 */
package kd.bos.form.events;

public class HyperLinkClickArgs {

    private final HyperLinkClickEvent hyperLinkClickEvent;

    private boolean cancel;

    public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) {
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public String getFieldName() {
        return hyperLinkClickEvent.getFieldName();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
