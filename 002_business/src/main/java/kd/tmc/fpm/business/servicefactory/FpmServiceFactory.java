/*
 * Maps each service or repository interface to one instance created when the class loads, and
 * hands that instance out by interface. Every caller of getBizService for the same interface gets
 * the same object, so any state those objects keep is shared across the program. Lookup uses the
 * exact Class key, so only the ten interfaces registered in the static block resolve.
 */
package kd.tmc.fpm.business.servicefactory;

import java.util.HashMap;
import java.util.Map;

import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.ITemplateService;
import kd.tmc.fpm.business.domain.service.impl.ReportService;
import kd.tmc.fpm.business.domain.service.impl.TemplateService;
import kd.tmc.fpm.business.mvc.repository.IDimMemberRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimMemberRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.IReportManageService;
import kd.tmc.fpm.business.mvc.service.ITemplateManageService;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.mvc.service.impl.ReportManageService;
import kd.tmc.fpm.business.mvc.service.impl.TemplateManageService;

/**
 * 按接口类型获取服务实例
 */

public class FpmServiceFactory {
    /**
     * Keyed by interface Class and valued by its one implementation instance. It is filled once in
     * the static block, and getBizService only reads it.
     */
    private static Map<Class<?>, Object> serviceMap = new HashMap<>();

    static {
        serviceMap.put(IReportService.class, new ReportService());
        serviceMap.put(ITemplateService.class, new TemplateService());
        serviceMap.put(IDimensionRepository.class, new DimensionRepository());
        serviceMap.put(IDimMemberRepository.class, new DimMemberRepository());
        serviceMap.put(IReportRepository.class, new ReportRepository());
        serviceMap.put(ITemplateRepository.class, new TemplateRepository());
        serviceMap.put(IReportBizService.class, new ReportBizService());
        serviceMap.put(IReportManageService.class, new ReportManageService());
        serviceMap.put(ITemplateManageService.class, new TemplateManageService());
        serviceMap.put(IReportDataQueryService.class, new ReportDataQueryService());
    }

    @SuppressWarnings("unchecked")
    public static <T> T getBizService(Class<T> clz) {
        // The lookup matches the key exactly, so it returns null for an interface not registered
        // above or for an implementation class passed in place of its interface.
        Object o = serviceMap.get(clz);
        // The cast is not checked at runtime, so a value of the wrong type would only fail where
        // the caller uses the result.
        return (T) o;
    }

}
