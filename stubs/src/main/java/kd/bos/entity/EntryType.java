/*
 * 平台分录类型 EntryType 的替身：分录（或子分录）行的类型，有自己的表名。
 * Stand-in for the platform's entry type: the row type of an entry or sub-entry, with its own table.
 */
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
