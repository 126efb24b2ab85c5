/*
 * 财资公共库数据路由常量 DBRouteConst 的替身：财资库的路由，交给 DB.executeBatch 等使用。
 * Stand-in for the treasury library's route constants: the treasury database route that DB calls take.
 */
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

/**
 * 数据库路由常量。
 */
public class DBRouteConst {

    /**
     * 财资库
     */
    public static final DBRoute TMC = new DBRoute("tmc");
}
