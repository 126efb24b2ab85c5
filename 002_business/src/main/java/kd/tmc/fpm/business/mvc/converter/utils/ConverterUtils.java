/*
 * Turns platform DynamicObject rows, or any other source object, into typed models through a
 * converter that ConverterFactory picks by target class (and, for the generic overload, also by
 * the source's runtime class). The single-object and collection paths work the same way: return
 * early on null or empty input, optionally reload the data by primary key, then hand each object
 * to the converter. The two-argument overloads pass needQuery as false, so they convert the
 * objects exactly as given.
 */
package kd.tmc.fpm.business.mvc.converter.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.mvc.converter.control.Converter;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.mvc.converter.control.factory.ConverterFactory;

/**
 * @Description 转换器转换工具
 */
public class ConverterUtils {

    public static <T> T convert(Class<T> clazz, DynamicObject dynamicObject) {
        return convert(clazz, dynamicObject, false);
    }

    public static <T> T convert(Class<T> clazz, DynamicObject dynamicObject, boolean needQuery) {
        // Null input returns null before any converter is looked up.
        if (Objects.isNull(dynamicObject)) {
            return null;
        }
        if (needQuery) {
            // The entity type is looked up by name in the metadata cache, and the passed object is
            // replaced by what the store returns for its primary key.
            dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), EntityMetadataCache.getDataEntityType(dynamicObject.getDataEntityType().getName()));
        }
        Converter<T> converter = ConverterFactory.getConverter(clazz);
        return converter.convert(dynamicObject);
    }

    public static <T> List<T> convert(Class<T> clazz, Collection<DynamicObject> dynamicObjectCollection) {
        return convert(clazz, dynamicObjectCollection, false);
    }

    public static <T> List<T> convert(Class<T> clazz, Collection<DynamicObject> dynamicObjectCollection, boolean needQuery) {
        // Null or empty input yields Collections.emptyList(), which is immutable, so callers must
        // not add to the result.
        if (Objects.isNull(dynamicObjectCollection) || dynamicObjectCollection.isEmpty()) {
            return Collections.emptyList();
        }
        if (needQuery) {
            // Only the first element's entity type name is used to load the whole batch, so all
            // elements are expected to share one entity type.
            DynamicObject next = dynamicObjectCollection.iterator().next();
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(dynamicObjectCollection.stream().map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType(next.getDataEntityType().getName()));
            dynamicObjectCollection = Arrays.asList(dynamicObjects);
        }
        Converter<T> converter = ConverterFactory.getConverter(clazz);
        // One model is produced for each object in the (possibly reloaded) collection, in stream
        // order.
        return dynamicObjectCollection.stream().map(converter::convert).collect(Collectors.toList());

    }

    public static <T, S> T convert(Class<T> clazz, S s) {
        if (Objects.isNull(s)) {
            return null;
        }
        // The converter is keyed on the runtime class of s, not its declared type, so a subclass
        // instance is looked up under its own class.
        IConverter<T, S> iConverter = ConverterFactory.getIConverter(clazz, (Class<S>) s.getClass());
        return iConverter.convert(s);
    }

}
