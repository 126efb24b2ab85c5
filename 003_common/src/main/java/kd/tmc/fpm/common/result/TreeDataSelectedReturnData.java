package kd.tmc.fpm.common.result;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 树形数据选择界面确认后返回给父页面的数据：右树全部节点主键及节点明细
 */
public class TreeDataSelectedReturnData implements Serializable {

    private static final long serialVersionUID = 1L;

    // 右树节点主键
    private Set<String> rightTreeIdSet;
    // 右树节点
    private List<TreeDataSelectedNode> rightNodeList;

    public Set<String> getRightTreeIdSet() {
        return rightTreeIdSet;
    }

    /**
     * The ids are copied, so a map's key-set view can be passed in and the result still
     * serializes on its own.
     */
    public void setRightTreeIdSet(Set<String> rightTreeIdSet) {
        this.rightTreeIdSet = rightTreeIdSet == null ? null : new LinkedHashSet<>(rightTreeIdSet);
    }

    public List<TreeDataSelectedNode> getRightNodeList() {
        return rightNodeList;
    }

    public void setRightNodeList(List<TreeDataSelectedNode> rightNodeList) {
        this.rightNodeList = rightNodeList;
    }
}
