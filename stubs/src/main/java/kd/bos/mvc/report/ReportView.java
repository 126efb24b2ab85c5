/*
 * 平台报表视图的替身实现：报表界面的视图（过滤字段在数据模型上），另带报表的取数插件（按元数据建出）。
 * 过滤控件查询时，它先以查询参数取报表树，再以所选树节点取报表列表；点树节点时按该节点重取列表。
 * 取到的树节点和列表数据留在视图上，供宿主运行器输出。
 * Stand-in for the platform's report view: the view of a report form (filter fields on its data model) with the
 * report's data plug-ins, created from the metadata. On a search it loads the report tree with the
 * query parameter, then the report list for the selected tree node; clicking a tree node reloads the list for
 * it. The loaded nodes and rows stay on the view for the host runner to print.
 */
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;

public class ReportView extends FormView implements IReportView {

    private AbstractReportTreeDataPlugin treeDataPlugin;

    private AbstractReportListDataPlugin listDataPlugin;

    private List<TreeNode> treeNodes = new ArrayList<>();

    private String selectedNodeId;

    private DataSet data;

    public ReportView(FormShowParameter parameter, IDataModel model) {
        super(parameter, model);
    }

    /**
     * 按报表显示参数建报表视图（宿主的视图工厂）：模型取自表单标识的元数据，取数插件为元数据的
     * "treeDataPlugin"（报表树，可没有）和 "listDataPlugin"（报表列表）给的类。
     */
    public static ReportView create(FormShowParameter parameter) {
        MainEntityType formType = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        ReportView view = new ReportView(parameter, new FormDataModel(formType));
        JSONObject metadata = formType.getMetadata();
        if (metadata != null) {
            view.treeDataPlugin = newPlugin(metadata.getString("treeDataPlugin"), AbstractReportTreeDataPlugin.class);
            view.listDataPlugin = newPlugin(metadata.getString("listDataPlugin"), AbstractReportListDataPlugin.class);
        }
        return view;
    }

    /**
     * 按查询参数重取报表树和列表；所选树节点不在新树上时不再选中。
     */
    public void query(ReportQueryParam param) {
        if (treeDataPlugin != null) {
            try {
                treeNodes = treeDataPlugin.query(param, null);
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable e) {
                throw new KDException(ResManager.loadKDString("报表树取数失败：", "ReportView_0", "bos-report") + e.getMessage(), e);
            }
            if (treeNodes == null) {
                treeNodes = new ArrayList<>();
            }
            if (treeNodes.stream().noneMatch(node -> node.getId().equals(selectedNodeId))) {
                selectedNodeId = null;
            }
        }
        loadList(param);
    }

    /**
     * 点报表树的节点：按该节点和最近一次查询的参数重取列表。
     */
    public void treeNodeClick(String nodeId) {
        selectedNodeId = nodeId;
        ReportQueryParam param = ReportCacheManager.getInstance().getCache().getReportQueryParam(getPageId());
        loadList(param == null ? new ReportQueryParam() : param);
    }

    /**
     * 报表树的节点（平铺）。
     */
    public List<TreeNode> getTreeNodes() {
        return treeNodes;
    }

    /**
     * 所选的树节点 id，没有时为 null。
     */
    public String getSelectedNodeId() {
        return selectedNodeId;
    }

    /**
     * 报表列表的数据，还没查询时为 null。
     */
    public DataSet getData() {
        return data;
    }

    private static <T> T newPlugin(String className, Class<T> type) {
        if (className == null) {
            return null;
        }
        try {
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDException(String.format(ResManager.loadKDString("报表取数插件 %s 无法创建。", "ReportView_2", "bos-report"),
                    className), e);
        }
    }

    private void loadList(ReportQueryParam param) {
        if (listDataPlugin == null) {
            return;
        }
        try {
            data = listDataPlugin.query(param, selectedNodeId);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new KDException(ResManager.loadKDString("报表列表取数失败：", "ReportView_1", "bos-report") + e.getMessage(), e);
        }
    }
}
