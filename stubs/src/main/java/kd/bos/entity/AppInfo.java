/*
 * 平台应用信息 AppInfo 的替身：应用的 id 和编码，读自 metadata/app/<应用编码>.json（{"id": ..., "number": ...}）。
 * Stand-in for the platform's app info: id and number of an app, from metadata/app/<number>.json.
 */
package kd.bos.entity;

public class AppInfo {

    private final String id;

    private final String number;

    public AppInfo(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
