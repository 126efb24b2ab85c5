/*
 * 平台地址服务 UrlService 的替身：给出应用的域名上下文地址，取系统属性 domain.contextUrl，没设时为本机地址。
 * Stand-in for the platform's URL service: the application's domain context URL, from the system
 * property domain.contextUrl, by default a local address.
 */
package kd.bos.url;

public final class UrlService {

    /** 没设系统属性时的地址。 */
    private static final String DEFAULT_CONTEXT_URL = "http://localhost:8080/ierp";

    private UrlService() {
    }

    /**
     * 域名上下文地址（末尾不带斜杠）。
     */
    public static String getDomainContextUrl() {
        String url = System.getProperty("domain.contextUrl", DEFAULT_CONTEXT_URL);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
