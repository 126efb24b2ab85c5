/*
 * 平台临时文件缓存 TempFileCache 的替身：把文件内容留在内存里，给出取它的地址。
 * Stand-in for the platform's temp file cache: keeps file contents in memory under a URL.
 */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /**
     * 保存文件内容，返回地址（tempfile/<编号>/<文件名>）。
     */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String url = "tempfile/" + UUID.randomUUID() + "/" + name;
        try {
            files.put(url, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    /**
     * 按地址取文件内容，没有时为 null。
     */
    public byte[] get(String url) {
        return files.get(url);
    }
}
