/*
 * Thin wrappers that return globally unique ids from the platform, as longs or strings, one at a
 * time or as an array of the requested count.
 */
package kd.tmc.fpm.common.utils;

import kd.bos.db.DB;
import kd.bos.servicehelper.DBServiceHelper;

public class GlobalIdUtil {
    public static long[] genGlobalLongIds(int count){
        return DB.genGlobalLongIds(count);
    }

    public static long genGlobalLongId(){
        return DBServiceHelper.genGlobalLongId();
    }

    public static String genStringId(){
        return DBServiceHelper.genStringId();
    }

    public static String[] genStringIds(int count){
        return DBServiceHelper.genStringIds(count);
    }
}
