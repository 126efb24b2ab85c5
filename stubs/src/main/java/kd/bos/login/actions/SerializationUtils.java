/*
 * 平台登录层序列化工具 SerializationUtils 的替身：对象转 JSON 文本；对象与 Base64 文本互转，文本为带类名的
 * JSON（fastjson），所以不要求对象可 Java 序列化（SDK 服务以它收发 FpmOperateResult 等对象）；还原时只建 kd.tmc. 包下的类
 * 与 fastjson 自带的 JDK 类型，文本里别的类名一律拒绝。
 * Stand-in for the platform's login-layer serialization utilities: objects to JSON text, and objects to
 * and from Base64 text holding JSON with class names (fastjson), so objects need not be Java-serializable.
 * Decoding creates only classes under kd.tmc. and fastjson's own JDK types; any other class name is refused.
 */
package kd.bos.login.actions;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class SerializationUtils {

    private static final ParserConfig PARSER_CONFIG = new ParserConfig();

    static {
        PARSER_CONFIG.addAccept("kd.tmc.");
    }

    private SerializationUtils() {
    }

    public static String toJsonString(Object object) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(object);
    }

    /**
     * 转成带类名的 JSON，再转 Base64 文本。
     */
    public static String serializeToBase64(Object object) {
        String json = JSON.toJSONString(object, SerializerFeature.WriteClassName);
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 由 serializeToBase64 的文本还原对象；null 给 null。
     */
    public static Object deSerializeFromBase64(String text) {
        if (text == null) {
            return null;
        }
        return JSON.parse(new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8), PARSER_CONFIG);
    }
}
