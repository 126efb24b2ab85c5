/*
 * Converts objects to and from JSON with fastjson so that nested types can be restored.
 * Serializing writes the @type class name for nested objects but not for the root, so deserialize
 * and deepCopy must be told the root class. Parsing uses a configuration that accepts type names
 * under the kd.tmc.fpm. prefix.
 */
package kd.tmc.fpm.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.support.spring.PropertyPreFilters;
import com.alibaba.fastjson.util.ParameterizedTypeImpl;

import java.lang.reflect.Type;
import java.util.List;

/**
 * 自定义序列化工具类
 */
public class FpmSerializeUtil {

    private static final ParserConfig PARSER_CONFIG = new ParserConfig();

    static {
        PARSER_CONFIG.addAccept("kd.tmc.fpm.");
    }

    public static String serialize(Object obj) {
        return JSON.toJSONString(obj, getSerializeFeature());
    }

    public static String serialize(Object obj, String[] excludeProperties) {
        PropertyPreFilters filters = new PropertyPreFilters();
        PropertyPreFilters.MySimplePropertyPreFilter excludeFilter = filters.addFilter();
        // The filter has no class bound, so the named properties are dropped at every level of the
        // object graph.
        excludeFilter.addExcludes(excludeProperties);
        return JSON.toJSONString(obj, excludeFilter, getSerializeFeature());
    }

    public static <T> T deserialize(String serializeStr, Class<T> clz) {
        return JSON.parseObject(serializeStr, clz, PARSER_CONFIG);
    }
    
    public static <T> T deepCopy(T bean, Class<T> clazz) {
    	// The copy is a round trip through JSON, so only serialized properties survive.
    	String tmp = FpmSerializeUtil.serialize(bean);
        return FpmSerializeUtil.deserialize(tmp, clazz);
    }

    public static <T> List<T> deserializeList(String serializeStr, Class<T> clz) {
        // Builds the generic type List<clz> so each element is parsed as clz rather than as a
        // plain JSON object.
        Type listType = new ParameterizedTypeImpl(new Type[]{clz}, null, List.class);
        return JSON.parseObject(serializeStr, listType, PARSER_CONFIG);
    }

    private static SerializerFeature[] getSerializeFeature(){
        // IgnoreNonFieldGetter skips getters with no backing field, so computed getter values are
        // not written.
        return new SerializerFeature[]{
                SerializerFeature.IgnoreNonFieldGetter,
                SerializerFeature.WriteClassName,
                SerializerFeature.NotWriteRootClassName};
    }
}
