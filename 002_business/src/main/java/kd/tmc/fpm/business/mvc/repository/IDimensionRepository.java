/*
 * Loads the plan system for a scheme, loads a model's dimension of a given type, saves a dimension
 * and batch-loads member mappings by id.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

/**
 * @Description 计划维度仓储
 */
public interface IDimensionRepository {

    FundPlanSystem loadSystem(long schemeId);

    Dimension loadDimension(long modelId, DimensionType dimensionType);

    /**
     * Returns a Dimension, so callers should use the returned object after saving.
     */
    Dimension saveDimension(Dimension dimension);

    /**
     * Loads the member mappings for the given id list.
     */
    List<DimMemberMapping> loadDimMemberMapping(List<Long> idList);
}
