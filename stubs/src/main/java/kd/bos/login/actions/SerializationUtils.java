/*
 * 平台登录层序列化工具 SerializationUtils 的替身：对象转 JSON 文本，Java 序列化与 Base64 文本互转
 * （与 kd.bos.dataentity.serialization.SerializationUtils 做法相同）。
 * Stand-in for the platform's login-layer serialization utilities: objects to JSON text, and Java
 * serialization to and from Base64 text.
 */
package kd.bos.login.actions;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object object) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(object);
    }

    /**
     * Java 序列化后转 Base64 文本。
     */
    public static String serializeToBase64(Object object) {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(object);
    }

    /**
     * 由 serializeToBase64 的文本还原对象；null 给 null。
     */
    public static Object deSerializeFromBase64(String text) {
        return kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(text);
    }
}
