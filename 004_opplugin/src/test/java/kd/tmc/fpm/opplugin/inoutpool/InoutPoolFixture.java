/*
 * Shared setup for the inout-pool tests. reset clears the store, sets the current user and org,
 * and seeds the user, org and currency the bills point to. put and collect add further records
 * built from JSON. collect builds an audited collect bill from fixed defaults and then applies the
 * caller's fields on top.
 */
package kd.tmc.fpm.opplugin.inoutpool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.DataStore;

/**
 * 进出池测试的共用数据：清空存储，设当前用户和组织，放入用户、组织、币别和给定的数据包。
 */
final class InoutPoolFixture {

    private InoutPoolFixture() {
    }

    /**
     * 清空存储并设上下文（用户 100，组织 100001）。
     */
    static void reset() {
        // The store is cleared first, so seeds from earlier tests never leak in.
        DataStore.reset();
        RequestContext context = new RequestContext();
        context.setCurrUserId(100L);
        context.setOrgId(100001L);
        // The context is set as current, so later code reads user 100 and org 100001 from it.
        RequestContext.set(context);
        put("bos_user", "{id:100,number:'admin',name:'管理员'}");
        put("bos_org", "{id:100001,number:'org1',name:'总部'}");
        // Currency 1 is the one the collect defaults and templates refer to.
        put("bd_currency", "{id:1,number:'CNY',name:'人民币'}");
    }

    /**
     * 把一个 JSON 写的数据包放进存储。
     */
    static void put(String entity, String json) {
        // The JSON is parsed into a JSONObject and turned into a record of the given entity before
        // saving.
        DataStore.save(DataStore.fromJson(entity, JSON.parseObject(json, JSONObject.class)));
    }

    /**
     * 一张收支计划采集单（组织 100001、人民币、已审核），再加上给定的字段。
     */
    static void collect(long id, String billNo, String fields) {
        // Defaults: billstatus C, approval and apply status A, amount 500 and fixed dates.
        JSONObject bill = JSON.parseObject("{billstatus:'C',applyorg:100001,fundorg:100001,applyuser:100,currency:1,"
                + "inoutdirection:'Out',approvalstatus:'A',applystatus:'A',expectcashamount:500,currentplanamount:500,"
                + "createdate:'2024-03-01',expectdate:'2024-03-10',currentplandate:'2024-03-10'}");
        bill.put("id", id);
        bill.put("billno", billNo);
        // Applied last, so the given fields override any default, id and billno included.
        bill.putAll(JSON.parseObject(fields));
        DataStore.save(DataStore.fromJson("fpm_inoutcollect", bill));
    }
}
