/*
 * 财资公共库树节点引用 TmcTreeNodeRefProp 的替身：要加到树上的一个节点（名称、类型、引用数据的主键），
 * 节点 id 由类型标识和主键组成，TmcTreeNodeProp 从节点 id 读回它们。
 * Stand-in for the treasury library's tree node reference: one node to add to a tree (name, type and the
 * referenced data's key); its node id joins the type name and the key, which TmcTreeNodeProp reads back.
 */
package kd.tmc.fbp.common.property;

/**
 * 树节点引用。
 */
public class TmcTreeNodeRefProp {

    /**
     * 节点 id 中类型标识与主键的分隔符
     */
    public static final String NODE_ID_SEPARATOR = "#";

    private String nodeName;

    private TmcTreeNodeTypeProp nodeType;

    private Object refEntityPkValue;

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public TmcTreeNodeTypeProp getNodeType() {
        return nodeType;
    }

    public void setNodeType(TmcTreeNodeTypeProp nodeType) {
        this.nodeType = nodeType;
    }

    public Object getRefEntityPkValue() {
        return refEntityPkValue;
    }

    public void setRefEntityPkValue(Object refEntityPkValue) {
        this.refEntityPkValue = refEntityPkValue;
    }

    /**
     * 树节点 id：类型标识#主键，如 org#0、reporttype#100。
     */
    public String getNodeId() {
        return nodeType.getName() + NODE_ID_SEPARATOR + refEntityPkValue;
    }
}
