/*
 * Serializable holder for a dimension's id, number, name, member model and system flag. The id
 * constructor loads the dimension from fpm_dimension straight away and throws a business exception
 * when the row no longer exists. The no-argument constructor leaves every field to the setters.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DimensionInfo implements Serializable {

    private static final long serialVersionUID = 1322854471336038303L;
    private String id;
    private String number;
    private String name;
    private String membermodel;
    /**
     * The id constructor never sets this flag, so it stays false unless setSysDimension is called.
     */
    private boolean isSysDimension;

    public DimensionInfo(String id) {
        this.id = id;
        DynamicObject dimObj = queryDimension();
        if (dimObj == null) {
            // Throwing here, instead of returning a half-filled object, means this constructor
            // only yields instances whose dimension row was found.
            throw new KDBizException(ResManager.loadKDString("该维度已经不存在，请刷新。", "DimensionInfo_0", "tmc-fpm-formplugin", new Object[0]));
        } else {
            this.number = dimObj.getString("number");
            this.name = dimObj.getString("name");
            // membermodel is filled from the same number column, since the query selects only id,
            // number and name.
            this.membermodel = dimObj.getString("number");
        }
    }

    public DimensionInfo() {
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMembermodel() {
        return this.membermodel;
    }

    public void setMembermodel(String membermodel) {
        this.membermodel = membermodel;
    }

    public boolean isSysDimension() {
        return this.isSysDimension;
    }

    public void setSysDimension(boolean sysDimension) {
        this.isSysDimension = sysDimension;
    }

    private DynamicObject queryDimension() {
        List<QFilter> qFilters = new ArrayList<>(4);
        // The id must parse as a long; a non-numeric id throws NumberFormatException before any
        // query runs.
        qFilters.add(new QFilter("id", "=", Long.valueOf(this.id)));
        String field = String.join(",", "id", "number", "name");
        // queryOne returns null when no row matches, and the constructor turns that null into the
        // business exception.
        return QueryServiceHelper.queryOne("fpm_dimension", field, qFilters.toArray(new QFilter[0]));
    }
}
