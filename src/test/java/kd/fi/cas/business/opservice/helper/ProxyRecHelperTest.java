/*
 * Agent receipts run genapbill on the receipt bills an extension marks, or whose org has cs089
 * on and whose agent entry settles to an org found by name; the choices go with the operation as
 * JSON option variables, and failures are only logged.
 */
package kd.fi.cas.business.opservice.helper;

import static kd.fi.cas.business.opservice.helper.OpHelperFixture.obj;
import static kd.fi.cas.business.opservice.helper.OpHelperFixture.rec;
import static kd.fi.cas.business.opservice.helper.OpHelperFixture.row;
import static kd.fi.cas.business.opservice.helper.OpHelperFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Registry;
import kd.fi.cas.enums.RecBizTypeEnum;
import kd.sdk.fi.cas.extpoint.recbill.IRecToApBillService;

/**
 * Each test registers its own plugins and operation handlers after a fresh fixture, so the
 * genapbill calls recorded by Registry come only from that test's proxyRecPush calls.
 */
class ProxyRecHelperTest {

    private DynamicObject org;
    private DynamicObject settleOrg;
    private DynamicObject agent;
    private DynamicObject plain;
    /**
     * Option map keyed by org id as a string; here only the "HQ" org has cs089 on, so the "Other"
     * org used for the extension case gets no parameter route.
     */
    private Map<String, Map<String, Object>> params;

    @BeforeEach
    void setUp() {
        // Clears records, plugins and recorded calls, so ids and counts asserted below are not
        // carried over from another test.
        OpHelperFixture.reset();
        org = rec("bos_org", "name", "HQ");
        settleOrg = rec("bos_org", "name", "Branch");
        // A customer whose name equals the "Branch" org's name; the settle org of an agent entry
        // is found through this name, and the second test shows that a settle org named "Nobody",
        // with no such customer, does not qualify.
        rec("bd_customer", "name", "Branch", "number", "C1");
        agent = rec("bd_receivingtype", "biztype", RecBizTypeEnum.AGENT_RECEIVING.getValue());
        plain = rec("bd_receivingtype", "biztype", "plain");
        params = Map.of(org.getString("id"), Map.of("cs089", true));
    }

    /**
     * Builds a receipt with exactly one entry row carrying the given settle org and receiving
     * type, then saves it so it gets ids that proxyRecPush and the extension map can refer to.
     */
    private DynamicObject receipt(DynamicObject billOrg, DynamicObject entrySettleOrg, DynamicObject type) {
        DynamicObject bill = obj("cas_recbill", "org", billOrg, "billno", "R");
        row(bill, "entry", "e_settleorg", entrySettleOrg, "e_receivingtype", type);
        return save(bill);
    }

    /**
     * The option maps are keyed by entry id, so tests read the id of the single row that receipt
     * creates.
     */
    private static long entryId(DynamicObject bill) {
        return bill.getDynamicObjectCollection("entry").get(0).getLong("id");
    }

    @Test
    void qualifyingReceiptsRunGenApBillWithTheirOptions() {
        // byParam qualifies by the cs089 parameter and the named customer; ownOrg settles to its
        // own org; notAgent has a non-agent type; byExtension relies only on the extension, having
        // no settle org, no type and an org without parameters.
        DynamicObject byParam = receipt(org, settleOrg, agent);
        DynamicObject ownOrg = receipt(org, org, agent);
        DynamicObject notAgent = receipt(org, settleOrg, plain);
        DynamicObject byExtension = receipt(rec("bos_org", "name", "Other"), null, null);
        // The extension marks byExtension true and ownOrg false, and only true-marked bills are
        // expected to reach genapbill through this route.
        Registry.plugin("kd.sdk.fi.cas.extpoint.recbill.IRecToApBillService",
                (IRecToApBillService) bills -> Map.of(byExtension.getLong("id"), true, ownOrg.getLong("id"), false));
        // One-element holder so the lambda can record the ids and option of the call while the
        // array reference itself stays effectively final.
        Object[][] seen = new Object[1][];
        Registry.operation("cas_recbill/genapbill", (entity, ids, option) -> {
            seen[0] = new Object[]{ids, option};
            return new OperationResult();
        });

        ProxyRecHelper.proxyRecPush(new DynamicObject[]{byParam, ownOrg, notAgent, byExtension}, params);

        // Ids are compared as a set, so the order in which bills are passed to genapbill does not
        // matter.
        Set<Object> ids = new HashSet<>(Arrays.asList((Object[]) seen[0][0]));
        assertEquals(Set.of(byParam.getLong("id"), byExtension.getLong("id")), ids);
        OperateOption option = (OperateOption) seen[0][1];
        assertEquals("cas", option.getVariableValue("app"));
        // directPush is a JSON object keyed by bill id as a string; the extension-chosen bill is
        // marked true.
        assertEquals(Boolean.TRUE, JSON.parseObject(option.getVariableValue("directPush")).get(byExtension.getString("id")));
        // Only the entry of byParam appears here, since it is the one whose settle org was
        // resolved to a customer.
        assertEquals(Map.of(String.valueOf(entryId(byParam)), true),
                JSON.parseObject(option.getVariableValue("entryMatchCusOrSup")).getInnerMap());
        // The non-agent entry is listed for removal under its entry id, even though its bill is
        // not among the ids sent.
        assertEquals(Map.of(String.valueOf(entryId(notAgent)), true),
                JSON.parseObject(option.getVariableValue("removeEntryId")).getInnerMap());
    }

    @Test
    void nothingQualifiesOrTheOperationFailsWithoutThrowing() {
        // Agent type and cs089 on, but no customer named "Nobody", so the bill does not qualify.
        DynamicObject unknown = receipt(org, rec("bos_org", "name", "Nobody"), agent);
        ProxyRecHelper.proxyRecPush(new DynamicObject[]{unknown}, params);
        // An empty parameter map leaves cs089 off for every org, so the same kind of receipt that
        // qualifies elsewhere is not pushed.
        ProxyRecHelper.proxyRecPush(new DynamicObject[]{receipt(org, settleOrg, agent)}, Map.of());
        // No genapbill call is recorded for either case, so nothing is invoked when nothing
        // qualifies.
        assertTrue(Registry.calls("operation/cas_recbill/genapbill").isEmpty());

        Registry.operation("cas_recbill/genapbill", (entity, ids, option) -> {
            OperationResult result = new OperationResult();
            // An error result from the operation must be absorbed, since proxyRecPush only logs
            // failures.
            result.addErrorInfo(new OperateErrorInfo("no payable rule", ids[0]));
            return result;
        });
        ProxyRecHelper.proxyRecPush(new DynamicObject[]{receipt(org, settleOrg, agent)}, params);
        Registry.operation("cas_recbill/genapbill", (entity, ids, option) -> {
            // A thrown exception from the operation must also not escape proxyRecPush, or this
            // test would fail here.
            throw new IllegalStateException("down");
        });
        ProxyRecHelper.proxyRecPush(new DynamicObject[]{receipt(org, settleOrg, agent)}, params);
        List<Object[]> calls = Registry.calls("operation/cas_recbill/genapbill");
        // Both the error-returning and the throwing handler were reached, so each qualifying
        // receipt still triggered exactly one call.
        assertEquals(2, calls.size());
    }
}
