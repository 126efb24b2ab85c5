/*
 * Compares two instances of the same bean class property by property to detect or list changes.
 * Only fields declared directly on the bean's class that carry DispersionAnalysisAnnotation with
 * compare set to true take part. Each field is read through its JavaBeans getter, which is
 * resolved on the old bean's class and invoked on both beans. isChange stops at the first
 * difference, while dispersionAnalysis records every differing field as a DispersionAnalysisModel.
 * Reflection failures are logged, and the result gathered so far is returned.
 */
package kd.tmc.fpm.common.utils;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.common.annotation.DispersionAnalysisAnnotation;
import kd.tmc.fpm.common.model.DispersionAnalysisModel;

/**
 * 比较实体中带差异化分析注解的成员值，进行差异化分析
 */
public class DispersionAnalysisUtils {

    private static Log logger = LogFactory.getLog(DispersionAnalysisUtils.class);

    /**
     * 根据Bean类对象（bean：比如是预算表单实体），获取含有注解的成员（field）列表
     * @param clazz 实体对象类对象
     * @param isCompare 值转换时是否比较的注解标识
     * @param <T> 实体对象
     * @return 含有注解的成员列表
     */
    public static<T> List<Field> getDispersionAnalysisAnnoFields(Class<T> clazz, boolean isCompare){
        // getDeclaredFields covers only fields declared in this class, so annotated fields
        // inherited from a superclass are not returned.
        Field[] fields = clazz.getDeclaredFields();
        List<Field> fieldLst = new ArrayList<>(10);
        for(Field field : fields){
            boolean existDispersionAnalysisAnno = field.isAnnotationPresent(DispersionAnalysisAnnotation.class);
            if(existDispersionAnalysisAnno){
                DispersionAnalysisAnnotation dispersionAnalysisAnno = field.getAnnotation(DispersionAnalysisAnnotation.class);
                boolean compare = dispersionAnalysisAnno.compare();
                // A field is kept only when the annotation's compare flag equals the requested
                // flag, so passing false selects the annotated fields excluded from comparison.
                if(isCompare == compare){
                    fieldLst.add(field);
                }
            }
        }
        return fieldLst;
    }

    /**
     * 判断两个bean实体的值是否发生改变
     * @param <T> 实体泛型
     * @param oldBean 原实体值
     * @param newBean 新实体值
     * @return 结果
     */
    public static <T> Boolean isChange(T oldBean, T newBean){
        boolean isChange = Boolean.FALSE;
        try {
            List<Field> fields = getDispersionAnalysisAnnoFields(oldBean.getClass(), true);
            for(Field field : fields){
                // PropertyDescriptor needs both a getter and a setter named by bean rules for the
                // field; if either is missing, an IntrospectionException ends the loop and false
                // is returned, since a found change always breaks out first.
                PropertyDescriptor pd = new PropertyDescriptor(field.getName(), oldBean.getClass());
                Method readMethod = pd.getReadMethod();
                // 获取对象的属性值
                Object newValue = readMethod.invoke(newBean);
                Object oldValue = readMethod.invoke(oldBean);
                //如果两边都为空值，不判断
                if(newValue == null && oldValue == null){
                    continue;
                }
                // 若有一方为null或者是值不相同，则判定数据有变化(任意字段存在变化，整体就判定为变化)
                else if(( newValue == null && oldValue != null ) || (newValue != null && oldValue == null)){
                    isChange = Boolean.TRUE;
                    break;
                } else if(!newValue.toString().equals(oldValue.toString())){
                    isChange = Boolean.TRUE;
                    break;
                }
            }
        } catch (IntrospectionException | InvocationTargetException | IllegalAccessException e) {
            logger.error(e.getMessage());
        }
        return isChange;
    }

    /**
     * 比较两个实例对象中的属性值，若有变化提供数据的差异化分析
     * @param newBean 新数据实体
     * @param oldBean 旧数据实体
     * @return 差异化分析对象集合
     * @param <T> 模型对象实体
     */
    public static<T> List<DispersionAnalysisModel<T>> dispersionAnalysis(T newBean, T oldBean){
        List<DispersionAnalysisModel<T>> result = new ArrayList<>(10);
        try {
            List<Field> fields = getDispersionAnalysisAnnoFields(oldBean.getClass(),true);
            for(Field field : fields){
                // Same getter lookup as isChange; an exception here returns only the differences
                // found before the failing field.
                PropertyDescriptor pd = new PropertyDescriptor(field.getName(), oldBean.getClass());
                Method getMethod = pd.getReadMethod();
                // 获取对象的属性值
                Object newValue = getMethod.invoke(newBean);
                Object oldValue = getMethod.invoke(oldBean);
                //如果两边都为空则跳过
                if(newValue == null && oldValue == null){
                    continue;
                }
                // 若有一方为null或者是值不相同则记录值变化前后的记录对象
                else if(( newValue == null && oldValue != null ) || (newValue != null && oldValue == null)){
                    // The model receives the field name, then the old value before the new value,
                    // then the new bean before the old bean.
                    result.add(new DispersionAnalysisModel<>(field.getName(),oldValue, newValue, newBean, oldBean));
                } else if(!newValue.toString().equals(oldValue.toString())){
                    result.add(new DispersionAnalysisModel<>(field.getName(),oldValue, newValue, newBean, oldBean));
                }
            }
        } catch (IntrospectionException | InvocationTargetException | IllegalAccessException e) {
            logger.error(e.getMessage());
        }
        return result;
    }

}
