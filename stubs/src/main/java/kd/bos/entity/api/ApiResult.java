/*
 * 平台接口结果 ApiResult 的替身：一次调用是否成功、失败时的消息和成功时返回的数据；引入插件的保存用它带回保存的数据。
 * Stand-in for the platform's API result: whether a call succeeded, its message on failure and its data on
 * success; the import plug-in's save returns the saved rows with it.
 */
package kd.bos.entity.api;

public class ApiResult {

    private boolean success;

    private String message;

    private Object data;

    /**
     * 成功的结果，带回数据。
     */
    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.data = data;
        return result;
    }

    /**
     * 失败的结果，带上消息。
     */
    public static ApiResult fail(String message) {
        ApiResult result = new ApiResult();
        result.success = false;
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
