/*
 * Holds everything needed to send one message: recipient user ids, the form id and primary key of
 * a bill, a tag, a title, content and an optional function applied to the workflow MessageInfo. An
 * instance can be filled through setters, through the all-arguments constructor, or through the
 * nested builder, whose build() passes its collected fields to that constructor. No field is
 * checked or defaulted, so anything not supplied stays null.
 */
package kd.tmc.fpm.business.domain.model.message;

import java.util.Set;
import java.util.function.Function;

import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 消息发送参数
 */
public class MessageParam {
    /**
     * 消息内容
     */
    private String content;
    /**
     * 表单id
     */
    private String formId;
    /**
     * 消息标题
     */
    private String title;
    /**
     * 消息标签（消息灯）
     */
    private String tag;
    /**
     * 单据主键id
     */
    private Long pkId;
    /**
     * 接收人id
     */
    private Set<Long> userIds;
    /**
     * 包装消息
     */
    private Function<MessageInfo, Void> warpMessage;

    /**
     * Leaves every field null; callers then fill them through the setters.
     */
    public MessageParam() {
    }

    /**
     * Parameters are ordered recipients, key, form, tag, title, content, wrapper, which differs
     * from the field declaration order; the builder's build() depends on this exact order.
     */
    public MessageParam(Set<Long> userIds, Long pkId, String formId, String tag, String title, String content, Function<MessageInfo, Void> warpMessage) {
        this.userIds = userIds;
        this.pkId = pkId;
        this.formId = formId;
        this.tag = tag;
        this.title = title;
        this.content = content;
        this.warpMessage = warpMessage;
    }

    public Set<Long> getUserIds() {
        return userIds;
    }

    /**
     * The given set is stored as the same reference, not a copy, so later changes to it by the
     * caller show up here.
     */
    public void setUserIds(Set<Long> userIds) {
        this.userIds = userIds;
    }

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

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

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /**
     * Because the function's result type is Void it can only return null, so it can act only by
     * changing the MessageInfo it is given.
     */
    public Function<MessageInfo, Void> getWarpMessage() {
        return warpMessage;
    }

    public void setWarpMessage(Function<MessageInfo, Void> warpMessage) {
        this.warpMessage = warpMessage;
    }

    public static MessageParamBuilder builder() {
        return new MessageParamBuilder();
    }

    /**
     * Each setter stores its value and returns this same builder for chaining; build() can be
     * called more than once, and each call makes a new MessageParam that shares the same userIds
     * set and wrapper function.
     */
    public static class MessageParamBuilder {
        /**
         * 消息内容
         */
        private String content;
        /**
         * 表单id
         */
        private String formId;
        /**
         * 消息标题
         */
        private String title;
        /**
         * 消息标签（消息灯）
         */
        private String tag;
        /**
         * 单据主键id
         */
        private Long pkId;
        /**
         * 接收人id
         */
        private Set<Long> userIds;
        /**
         * 包装消息
         */
        private Function<MessageInfo, Void> warpMessage;

        public MessageParamBuilder userIds(Set<Long> userIds) {
            this.userIds = userIds;
            return this;
        }

        public MessageParamBuilder pkId(Long pkId) {
            this.pkId = pkId;
            return this;
        }

        public MessageParamBuilder formId(String formId) {
            this.formId = formId;
            return this;
        }

        public MessageParamBuilder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public MessageParamBuilder title(String title) {
            this.title = title;
            return this;
        }

        public MessageParamBuilder content(String content) {
            this.content = content;
            return this;
        }

        public MessageParamBuilder warpMessage(Function<MessageInfo, Void> warpMessage) {
            this.warpMessage = warpMessage;
            return this;
        }

        public MessageParam build() {
            // Arguments follow the constructor's parameter order, so swapping tag, title or
            // content here would silently put text in the wrong field.
            return new MessageParam(userIds,pkId,formId,tag,title,content,warpMessage);
        }
    }
}
