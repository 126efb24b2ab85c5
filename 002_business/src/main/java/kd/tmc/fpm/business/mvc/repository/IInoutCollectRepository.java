package kd.tmc.fpm.business.mvc.repository;

import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;

/**
 * <p>收支预测-收集表仓库</p>
 */
public interface IInoutCollectRepository {

    /**
     * 按id加载收集表，不存在时返回null
     */
    InoutCollect load(Long id);

    /**
     * 按id批量加载收集表
     */
    List<InoutCollect> load(List<Long> ids);

    /**
     * 保存收集表（表头及关联计划报表分录）
     */
    void save(List<InoutCollect> inoutCollectList);

    /**
     * 加载关联了任一指定计划报表的收集表
     */
    List<InoutCollect> loadByReportId(Set<Long> reportIds);
}
