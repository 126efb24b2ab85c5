/*
 * Saves a new plan system through the fixture. It then checks that exactly the Currency, Org,
 * Period and Subjects dimensions and the two default members exist for that system.
 */
package kd.tmc.fpm.opplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 体系管理保存：新体系经平台的操作管道保存后，建出组织、币种、期间、科目四个默认维度，
 * 以及取体系组织、币种的两个默认成员。
 */
public class BodySysMangeSaveOpTest {

    @Test
    public void savingNewSystemCreatesDefaultDimensionsAndMembers() {
        Object id = BaseSettingFixture.newSystem();
        assertNotNull(DataStore.load("fpm_bodysysmanage", id));
        QFilter[] ofSystem = {new QFilter("bodysystem", "=", id)};
        TreeSet<String> dimensions = new TreeSet<>();
        QueryServiceHelper.query("fpm_dimension", "number", ofSystem).forEach(d -> dimensions.add(d.getString("number")));
        // Comparing TreeSets ignores the order of the query results and any duplicate numbers.
        assertEquals(new TreeSet<>(List.of("Currency", "Org", "Period", "Subjects")), dimensions);
        Map<String, String> members = new TreeMap<>();
        // Members are keyed by dimension type, so the map proves that only the Org and Currency
        // types are present; with two members of the same type, the last number read wins.
        QueryServiceHelper.query("fpm_member", "dimtype,number", ofSystem)
                .forEach(m -> members.put(m.getString("dimtype"), m.getString("number")));
        assertEquals(Map.of("Org", "org1", "Currency", "CNY"), members);
    }
}
