/*
 * 平台应用元数据缓存 AppMetadataCache 的替身：按应用编码读 metadata/app/<编码>.json 给出应用信息。
 * Stand-in for the platform's app metadata cache: app info from metadata/app/<number>.json.
 */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;

public final class AppMetadataCache {

    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        JSONObject json = EntityMetadataReader.readJson("metadata/app/" + appNumber + ".json");
        if (json == null) {
            throw new KDBizException("应用 " + appNumber + " 没有元数据（类路径上缺 metadata/app/" + appNumber + ".json）。");
        }
        String number = json.getString("number") == null ? appNumber : json.getString("number");
        return new AppInfo(json.getString("id") == null ? number : json.getString("id"), number);
    }
}
