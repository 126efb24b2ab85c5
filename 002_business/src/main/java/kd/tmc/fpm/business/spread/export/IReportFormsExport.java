/*
 * Contract for report exports: export() does the work and returns a success flag with a temporary
 * file path, while the default helpers turn message text into a UTF-8 stream and save a stream to
 * the shared temporary file cache, returning its URL.
 */
package kd.tmc.fpm.business.spread.export;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 表单报表导出实现类接口
 */
public interface IReportFormsExport {

    /**
     * 导出表单报表具体内容,如需需要处理业务处理等，请写在此方法内部
     * @return T1 操作是否成功标识[true|false], T2 临时文件路径
     */
    Tuple<Boolean, String> export();

    default InputStream showMessage(String message) {
        return new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8));
    }

    default String createTmpfile(InputStream inStream, String name) throws IOException {

        String url = null;
        // 临时文件时长
        int timeout = 10 * 1000;
        try {
            // Any failure while saving is rethrown as KDBizException carrying the file name and
            // the cause's message.
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, inStream, timeout);
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("生成 Excel 临时文件失效：%s, %s", "IReportFormsExport_01", "tmc-fpm-business", new Object[0]), name, e.getMessage()));
        } finally {
            // Runs on success and failure alike, so the caller's stream is consumed and closed
            // here and must not be reused.
            if (inStream != null) inStream.close();
        }
        return url;
    }
}
