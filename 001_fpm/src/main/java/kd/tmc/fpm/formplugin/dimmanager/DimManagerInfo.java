/*
 * Holds the page's current selection as three nested objects, each rebuilt from an id. Every
 * setter replaces its object, and a blank id clears it. Only the member setter reaches the
 * database, reading the member's level once through fpm_member. Getters return the held object or
 * null, so callers must check for null before reading an id.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 维度管理界面当前选中的体系（模型）、维度和成员，序列化后存入页面缓存
 */
public class DimManagerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 当前体系
     */
    private ModelInfo model;
    /**
     * 当前维度
     */
    private DimensionInfo dimension;
    /**
     * 当前成员
     */
    private MemberInfo member;

    public ModelInfo getModel() {
        return this.model;
    }

    /**
     * 设置当前体系
     * @param modelId 体系id，为空时清空当前体系
     */
    public void setModel(String modelId) {
        // No lookup happens here; ModelInfo only keeps the id string.
        this.model = StringUtils.isBlank(modelId) ? null : new ModelInfo(modelId);
    }

    public DimensionInfo getDimension() {
        return this.dimension;
    }

    /**
     * 按维度id查询并设置当前维度，维度已不存在时抛出异常
     * @param dimensionId 维度id，为空（未找到维度）时清空当前维度
     */
    public void setDimension(String dimensionId) {
        this.dimension = StringUtils.isBlank(dimensionId) ? null : new DimensionInfo(dimensionId);
    }

    public MemberInfo getMember() {
        return this.member;
    }

    /**
     * 按成员id查询并设置当前成员，成员已不存在时抛出异常
     * @param memberId 成员id，为空时清空当前成员
     */
    public void setMember(String memberId) {
        // MemberInfo queries in its constructor. If the lookup throws, the throw happens before
        // the assignment, so the previously selected member stays in place.
        this.member = StringUtils.isBlank(memberId) ? null : new MemberInfo(memberId);
    }

    /**
     * 体系信息
     */
    public static class ModelInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String id;

        public ModelInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return this.id;
        }
    }

    /**
     * 维度成员信息（fpm_member 的 id、level）
     */
    public static class MemberInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String id;
        /**
         * Read once at construction, so later changes to the stored member are not reflected here.
         */
        private final int level;

        /**
         * id 须为数字；成员不存在时抛出 KDBizException 提示刷新
         */
        public MemberInfo(String id) {
            // The id is kept before the query. It must parse as a long for the filter below,
            // otherwise Long.valueOf throws NumberFormatException before any query runs.
            this.id = id;
            DynamicObject memberObj = QueryServiceHelper.queryOne("fpm_member", "id,level",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(id))});
            if (memberObj == null) {
                throw new KDBizException(ResManager.loadKDString("该维度成员已经不存在，请刷新。", "DimManagerInfo_0", "tmc-fpm-formplugin"));
            }
            this.level = memberObj.getInt("level");
        }

        public String getId() {
            return this.id;
        }

        public int getLevel() {
            return this.level;
        }
    }
}
