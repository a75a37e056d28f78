/*
 * The close record query of an org and period as JSON, from the record CloseRecordHelper wrote, from
 * the period-end checkout when there is none, and status "E" for bad input.
 */
package kd.fi.cas.business.service;

import static kd.fi.cas.business.helper.BalanceFixture.day;
import static kd.fi.cas.business.helper.BalanceFixture.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.cas.business.helper.BalanceFixture;
import kd.fi.cas.business.helper.CloseRecordHelper;

class CasClosePeriodServiceTest {

    private BalanceFixture f;
    private DynamicObject checkout;
    private final CasClosePeriodService service = new CasClosePeriodService();

    @BeforeEach
    void setUp() {
        f = BalanceFixture.create();
        // User 1 matches the current user id, who runs the close record below; user 7 is the
        // checkout's modifier.
        rec("bos_user", "id", 1L, "name", "admin");
        DynamicObject modifier = rec("bos_user", "id", 7L, "name", "closer");
        // Checkout status "1" does not count as closed, so with no close record the query answers
        // "N".
        checkout = rec("cas_finalcheckout", "org", f.org, "period", f.jan, "checkoutstatus", "1",
                "modifytime", day("2024-02-01"), "modifier", modifier);
    }

    private Map<?, ?> query(String json) throws Exception {
        return JSON.parseObject(service.queryClosePeriodRecord(json));
    }

    private String param() {
        // orgId is sent as a number and periodId as a quoted string, and the query accepts both.
        return "{\"orgId\":" + f.org.getPkValue() + ",\"periodId\":\"" + f.jan.getPkValue() + "\"}";
    }

    @Test
    void returnsTheCloseRecordOfTheOrgAndPeriod() throws Exception {
        assertEquals("N", query(param()).get("executeStatus"));

        // Starting a record puts the query in status "P", with the current user as executor and
        // two bill filters for the online view.
        CloseRecordHelper.startRecord((Long) f.org.getPkValue(), (Long) f.jan.getPkValue(), 1000L);
        Map<?, ?> running = query(param());
        assertEquals("P", running.get("executeStatus"));
        assertEquals(1, ((Number) running.get("executor")).intValue());
        assertEquals("cas_closerecord", running.get("onlineViewId"));
        assertEquals(2, ((java.util.List<?>) running.get("billFilters")).size());

        // Finishing with an empty operation result and no errors moves the status to "S", with the
        // end time passed here.
        CloseRecordHelper.finishRecord((Long) f.org.getPkValue(), (Long) f.jan.getPkValue(), 1000L, 2000L,
                new OperationResult(), Collections.emptyList());
        Map<?, ?> done = query(param());
        assertEquals("S", done.get("executeStatus"));
        assertEquals(2000L, ((Number) done.get("executeEndTime")).longValue());
    }

    @Test
    void historicalCheckoutWithoutARecordCountsAsClosed() throws Exception {
        // Status "3" with no close record is reported as closed, and the checkout's modifier (7)
        // is the executor.
        checkout.set("checkoutstatus", "3");
        kd.bos.standin.Store.save(checkout);

        Map<?, ?> result = query(param());

        assertEquals("S", result.get("executeStatus"));
        assertEquals(7, ((Number) result.get("executor")).intValue());
    }

    @Test
    void badInputGivesStatusE() throws Exception {
        // Unparseable and blank input both give the parse-failure message; a missing org or a
        // missing period each gives its own required-field message with status "E".
        assertEquals("入参解析失败。", query("{not json").get("errMsg"));
        assertEquals("入参解析失败。", query(" ").get("errMsg"));
        assertEquals("组织id为必填项。", query("{\"periodId\":1}").get("errMsg"));
        Map<?, ?> noPeriod = query("{\"orgId\":" + f.org.getPkValue() + "}");
        assertEquals("E", noPeriod.get("executeStatus"));
        assertEquals("期间id为必填项。", noPeriod.get("errMsg"));
        // Org 1 with period 2 has no checkout record, which gives the message that the org-period
        // base data does not exist.
        assertEquals("组织期间结账基础数据不存在。", query("{\"orgId\":1,\"periodId\":2}").get("errMsg"));
    }
}
