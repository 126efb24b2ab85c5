/*
 * 平台消息 MessageInfo 的替身：发给用户的一条消息（标签、标题、内容、接收人、类型、内容链接），
 * 由 MessageCenterServiceHelper 记下。
 * Stand-in for the platform's message info: one message to users (tag, title, content, receivers, type,
 * content url), recorded by MessageCenterServiceHelper.
 */
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {

    private String tag;

    private String title;

    private String content;

    private List<Long> userIds;

    private String type;

    private String contentUrl;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * 接收消息的用户 id。
     */
    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    @Override
    public String toString() {
        return "MessageInfo{tag=" + tag + ", title=" + title + ", content=" + content + ", userIds=" + userIds
                + ", type=" + type + ", contentUrl=" + contentUrl + "}";
    }
}
