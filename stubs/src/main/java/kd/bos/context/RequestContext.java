/*
 * 平台请求上下文 RequestContext 的替身：当前用户、组织由运行器（或测试）设置，代码经 get() 读取。
 * Stand-in for the platform's request context: one current context whose user and org the runner sets.
 */
package kd.bos.context;

public class RequestContext {

    private static RequestContext current = new RequestContext();

    private long currUserId;

    private String userName = "";

    private long orgId;

    /**
     * 当前上下文。
     */
    public static RequestContext get() {
        return current;
    }

    /**
     * 换掉当前上下文（运行器、测试用）。
     */
    public static void set(RequestContext context) {
        current = context == null ? new RequestContext() : context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    /**
     * 当前用户 id 的字符串形式。
     */
    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
