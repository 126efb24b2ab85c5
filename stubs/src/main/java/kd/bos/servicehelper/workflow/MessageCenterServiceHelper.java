/*
 * 平台消息中心服务 MessageCenterServiceHelper 的替身：记下发出的每条消息，给它一个 id；运行器、测试从这里看发了什么。
 * Stand-in for the platform's message center service: records each message sent under a new id;
 * the runner and tests read what was sent here.
 */
package kd.bos.servicehelper.workflow;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class MessageCenterServiceHelper {

    private static final Log logger = LogFactory.getLog(MessageCenterServiceHelper.class);

    private static final Map<Long, MessageInfo> SENT = new LinkedHashMap<>();

    private MessageCenterServiceHelper() {
    }

    /**
     * 发送消息：记下它，返回消息 id。
     */
    public static long sendMessage(MessageInfo message) {
        long id = DB.genGlobalLongId();
        synchronized (SENT) {
            SENT.put(id, message);
        }
        logger.info("发送消息 {}：{}", id, message);
        return id;
    }

    /**
     * 发出的消息，按 id，按发送的顺序（运行器、测试用）。
     */
    public static Map<Long, MessageInfo> getSentMessages() {
        synchronized (SENT) {
            return new LinkedHashMap<>(SENT);
        }
    }

    /**
     * 清掉发送记录（运行器、测试用）。
     */
    public static void clearSentMessages() {
        synchronized (SENT) {
            SENT.clear();
        }
    }
}
