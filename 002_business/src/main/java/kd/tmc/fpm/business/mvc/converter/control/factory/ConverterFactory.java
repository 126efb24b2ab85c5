/*
 * Keeps a fixed registry that maps a pair of target class and source class to the converter object
 * that turns the source into the target, built once when the class loads. getIConverter looks a
 * pair up directly. If that misses, it retries with the source's interfaces and then with each
 * superclass in turn, and throws KDBizException when nothing matches. getConverter narrows this to
 * DynamicObject sources and also requires the registered object to be a Converter. Keys compare
 * all four class fields, so an entry registered with the two-argument constructor is found only by
 * lookups whose raw classes are null.
 */
package kd.tmc.fpm.business.mvc.converter.control.factory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.domain.model.control.ApplyReportOrg;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;
import kd.tmc.fpm.business.domain.model.control.ControlPreTime;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.ReportType;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.domain.model.report.AdjustAmtInfo;
import kd.tmc.fpm.business.domain.model.report.DynamicObjectData;
import kd.tmc.fpm.business.domain.model.report.ListPlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportRowData;
import kd.tmc.fpm.business.mvc.converter.AdjustAmtInfoConverter;
import kd.tmc.fpm.business.mvc.converter.InoutCollectConverter;
import kd.tmc.fpm.business.mvc.converter.InoutCollectDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.PlanChangeRecordConverter;
import kd.tmc.fpm.business.mvc.converter.PlanChangeRecordDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.PlanChangeReportDynamicCollectionConverter;
import kd.tmc.fpm.business.mvc.converter.control.ApplyReportOrgConverter;
import kd.tmc.fpm.business.mvc.converter.control.ControlActTimeConverter;
import kd.tmc.fpm.business.mvc.converter.control.ControlPreTimeConverter;
import kd.tmc.fpm.business.mvc.converter.control.ControlStrategyConverter;
import kd.tmc.fpm.business.mvc.converter.control.ControlStrategyDetailConverter;
import kd.tmc.fpm.business.mvc.converter.control.ControlTimeConverter;
import kd.tmc.fpm.business.mvc.converter.control.Converter;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.mvc.converter.control.ReportChangeDataConverter;
import kd.tmc.fpm.business.mvc.converter.control.ReportTypeConverter;

public class ConverterFactory {

    /**
     * Assigned only in the static block, and then to an unmodifiable view, so any later put on it
     * throws UnsupportedOperationException.
     */
    private static Map<ClassCombination,? super IConverter> CONVERTER_MAP;

    static {
        // In each key the first class is the conversion target and the second is the source. Both
        // raw classes are left null.
        Map<ClassCombination,? super IConverter> classMap = new HashMap<>(16);
        classMap.put(new ClassCombination(ControlStrategy.class, DynamicObject.class), new ControlStrategyConverter());
        classMap.put(new ClassCombination(ReportType.class, DynamicObject.class), new ReportTypeConverter());
        classMap.put(new ClassCombination(ControlStrategyDetail.class, DynamicObject.class), new ControlStrategyDetailConverter());
        classMap.put(new ClassCombination(ControlPreTime.class, DynamicObject.class), new ControlPreTimeConverter());
        classMap.put(new ClassCombination(ControlActTime.class, DynamicObject.class), new ControlActTimeConverter());
        classMap.put(new ClassCombination(ApplyReportOrg.class, DynamicObject.class), new ApplyReportOrgConverter());
        classMap.put(new ClassCombination(ControlTime.class, DynamicObject.class), new ControlTimeConverter());
        classMap.put(new ClassCombination(ReportChangeData.class, ReportRowData.class), new ReportChangeDataConverter());
        classMap.put(new ClassCombination<>(PlanChangeRecord.class, DynamicObjectData.class), new PlanChangeRecordConverter());
        // These two entries use DynamicObject as the target, so they convert the model types back
        // into DynamicObject rather than out of it.
        classMap.put(new ClassCombination<>(DynamicObject.class, PlanChangeRecord.class), new PlanChangeRecordDynamicConverter());
        classMap.put(new ClassCombination<>(DynamicObject.class, ListPlanChangeReport.class), new PlanChangeReportDynamicCollectionConverter());

        // The source here is Row, not DynamicObject, so getConverter never reaches this entry. It
        // is found through getIConverter with Row, or with a class whose interfaces or
        // superclasses reach Row.
        classMap.put(new ClassCombination(AdjustAmtInfo.class, Row.class), new AdjustAmtInfoConverter());

        classMap.put(new ClassCombination(InoutCollect.class, DynamicObject.class), new InoutCollectConverter());
        classMap.put(new ClassCombination(DynamicObject.class, InoutCollect.class), new InoutCollectDynamicConverter());

        // Only the wrapped view is stored, so the registry cannot change after class
        // initialisation.
        CONVERTER_MAP = Collections.unmodifiableMap(classMap);
    }

    /**
     * getIConverter either returns a non-null registered object or throws its own exception. This
     * method's exception is therefore reached when a converter is registered for DynamicObject but
     * is not a Converter. For example, getConverter(ReportChangeData.class) fails inside
     * getIConverter, because that entry's source is ReportRowData.
     */
    public static <T> Converter<T> getConverter(Class<T> clazz){
        IConverter<T, DynamicObject> iConverter = getIConverter(clazz, DynamicObject.class);
        if (!Objects.isNull(iConverter) && Converter.class.isInstance(iConverter)) {
            return (Converter<T>) iConverter;
        }
        throw new KDBizException(ResManager.loadKDString("Converter服务实现【%s】未注册，请检查注册项", "ConverterFactory_0", "tmc-fpm-business", clazz.getName()));
    }

    /**
     * Passes null raw classes, which matches every entry registered in the static block.
     */
    public static <T, S> IConverter<T, S> getIConverter(Class<T> clazz, Class<S> sourceClass){
        return getIConverter(clazz, sourceClass, null, null);
    }

    /**
     * Fallback order for each class in the chain: its directly declared interfaces first, then its
     * superclass. For example, asking for InoutCollect from a subclass of DynamicObject misses the
     * exact key, tries that subclass's interfaces, then hits on the superclass DynamicObject.
     * Superinterfaces of those interfaces are never tried.
     */
    public static <T, S> IConverter<T, S> getIConverter(Class<T> clazz, Class<? super S> sourceClass, Class<?> targetRawClazz, Class<?> sourceRawClazz){
        ClassCombination classCombination = new ClassCombination<>(clazz, sourceClass, targetRawClazz, sourceRawClazz);
        Object object = CONVERTER_MAP.get(classCombination);
        if(Objects.isNull(object)){
            // no exact match: try the source class's interfaces, then walk up its superclasses
            while (Objects.nonNull(sourceClass) && sourceClass != Object.class){
                Class<?>[] interfaces = sourceClass.getInterfaces();
                for (Class<?> iClass : interfaces) {
                    classCombination = new ClassCombination<>(clazz, iClass, targetRawClazz, sourceRawClazz);
                    object = CONVERTER_MAP.get(classCombination);
                    if(Objects.nonNull(object)){
                        return (IConverter<T, S>) object;
                    }
                }

                sourceClass = sourceClass.getSuperclass();
                // Raw classes are carried unchanged into every retry, so only the source class
                // varies during the walk.
                classCombination = new ClassCombination<>(clazz, sourceClass, targetRawClazz, sourceRawClazz);
                object = CONVERTER_MAP.get(classCombination);
                if (Objects.nonNull(object)) {
                    return (IConverter<T, S>) object;
                }
            }
            // sourceClass has been advanced by the walk, so the message names the class the search
            // stopped at (Object, or an empty string for null), not the class originally
            // requested.
            throw new KDBizException(ResManager.loadKDString("IConverter服务实现未注册，转换目标类【%s】，转换源类【%s】，请检查注册项", "ConverterFactory_1", "tmc-fpm-business", clazz.getName(), sourceClass == null ? "" : sourceClass.getName()));
        }
        return (IConverter<T, S>) object;
    }

    /**
     * Map key. All four fields take part in equality, so a null raw class differs from any
     * non-null one.
     */
    static class ClassCombination<T,S> {
        private Class<T> targetClass;
        private Class<?> targetRawClass;
        private Class<S> sourceClass;
        private Class<?> sourceRawClass;

        /**
         * Leaves both raw classes null, matching lookups made through the two-argument
         * getIConverter.
         */
        public ClassCombination(Class<T> targetClass, Class<S> sourceClass){
            this.targetClass = targetClass;
            this.sourceClass = sourceClass;
        }

        public ClassCombination(Class<T> targetClass, Class<S> sourceClass, Class<?> targetRawClass, Class<?> sourceRawClass) {
            this.targetClass = targetClass;
            this.sourceClass = sourceClass;
            this.targetRawClass = targetRawClass;
            this.sourceRawClass = sourceRawClass;
        }


        @Override
        public boolean equals(Object o) {
            if(this == o) {
                return true;
            }
            // The exact getClass comparison means an instance of a subclass of this key type never
            // equals a plain one.
            if(o == null || getClass() != o.getClass()) {
                return false;
            }
            ClassCombination<?, ?> that = (ClassCombination<?, ?>) o;
            return Objects.equals(targetClass, that.targetClass) &&
                    Objects.equals(targetRawClass, that.targetRawClass) &&
                    Objects.equals(sourceClass, that.sourceClass) &&
                    Objects.equals(sourceRawClass, that.sourceRawClass);
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields that equals compares, keeping HashMap lookups consistent
            // with equality.
            return Objects.hash(targetClass, targetRawClass, sourceClass, sourceRawClass);
        }
    }
}
