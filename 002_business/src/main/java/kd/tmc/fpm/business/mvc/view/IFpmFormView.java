/*
 * Declares the shared message callbacks for planning form views; warnings do nothing unless an
 * implementation overrides them.
 */
package kd.tmc.fpm.business.mvc.view;

import java.util.List;

/**
 * 经营规划表单界面基类接口
 */
public interface IFpmFormView {

    void showErrMessage(List<String> errMsg);

    void showSuccessMessage(String successMessage);

    //提示警告信息，默认不处理
    default void showWarnMessage(String warnMessage){};
}
