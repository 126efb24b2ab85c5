/*
 * Builds a MessageInfo of type "message" from a MessageParam, with a link to the given form and
 * record, sends it through the message center and returns the resulting long.
 */
package kd.tmc.fpm.business.utils;

import java.util.ArrayList;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.tmc.fpm.business.domain.model.message.MessageParam;

public class MessageHelper {

    public static long sendMessage(MessageParam param) {
        MessageInfo message = new MessageInfo();
        message.setTag(param.getTag());
        message.setTitle(param.getTitle());
        message.setContent(param.getContent());
        // Copying into a new ArrayList throws NullPointerException if the user ids are null.
        message.setUserIds(new ArrayList<>(param.getUserIds()));
        message.setType("message");
        message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=" + param.getFormId() + "&pkId=" + param.getPkId());

        Function<MessageInfo, Void> warpMessage = param.getWarpMessage();
        if (Objects.nonNull(warpMessage)) {
            // The hook runs last, so it can override any field set above; its return value is
            // ignored.
            warpMessage.apply(message);
        }
        return MessageCenterServiceHelper.sendMessage(message);
    }


}
