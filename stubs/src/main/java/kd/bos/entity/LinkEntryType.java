/*
 * 平台关联分录类型 LinkEntryType 的替身：记录上下游关联的分录类型（元数据里 type 为 linkentry）。
 * Stand-in for the platform's link entry type: an entry type marked "linkentry" in the metadata.
 */
package kd.bos.entity;

public class LinkEntryType extends EntryType {

    public LinkEntryType(String name) {
        super(name);
    }
}
