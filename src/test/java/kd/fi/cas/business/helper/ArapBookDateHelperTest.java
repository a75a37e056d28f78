/*
 * ArapBookDateHelper asks the payables book-date service for the eligible bills' settlement
 * orgs and dates, keeps the latest later date per bill and writes it onto the bills.
 */
package kd.fi.cas.business.helper;

import static kd.fi.cas.business.helper.PayFixture.day;
import static kd.fi.cas.business.helper.PayFixture.obj;
import static kd.fi.cas.business.helper.PayFixture.param;
import static kd.fi.cas.business.helper.PayFixture.rec;
import static kd.fi.cas.business.helper.PayFixture.row;
import static kd.fi.cas.business.helper.PayFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Registry;

class ArapBookDateHelperTest {

    private DynamicObject org;
    private DynamicObject settleOrgA;
    private DynamicObject settleOrgB;
    private DynamicObject partType;

    @BeforeEach
    void setUp() {
        // Enables the extend config the helper reads and creates the bill org plus two settlement
        // orgs. It sets cs1044 only for the bill org and creates a payment type with ispartpayment
        // true. The second test shows that a bill missing any one of these conditions is not sent.
        PayFixture.reset();
        rec("cas_extend_config", "number", ArapBookDateHelper.CONFIG_UPDATE_BOOKDATE_BY_ARAP, "enable", "1",
                "configvalue", "true");
        org = rec("bos_org", "number", "ORG1");
        settleOrgA = rec("bos_org", "number", "SA");
        settleOrgB = rec("bos_org", "number", "SB");
        param(org, "cs1044", true);
        partType = rec("cas_paymentbilltype", "number", "PT", "ispartpayment", true);
    }

    /**
     * Saves a cas_paybill with bookdate 2024-03-01 and one entry row per settlement org. Its
     * billno is "P" plus the number of orgs.
     */
    private DynamicObject bill(DynamicObject billOrg, DynamicObject payType, DynamicObject... settleOrgs) {
        DynamicObject bill = obj("cas_paybill", "billno", "P" + settleOrgs.length, "org", billOrg, "paymenttype", payType,
                "bookdate", day("2024-03-01"));
        for (DynamicObject settleOrg : settleOrgs) {
            row(bill, "entry", "settleorg", settleOrg);
        }
        return save(bill);
    }

    /**
     * Registers the payables service answer: a "data" map from settlement org id to a map of sent
     * date to returned date.
     */
    private void answer(Map<String, Map<String, String>> data) {
        Registry.service("fi", "ap", "BookDateCheckService", "checkBookDate", args -> {
            Map<String, Object> result = new HashMap<>();
            result.put("data", data);
            return result;
        });
    }

    @Test
    void theLatestReturnedDateIsWrittenOntoEligibleBills() {
        Map<String, Map<String, String>> data = new HashMap<>();
        // Org A maps 03-01 to 03-03 and org B maps it to 03-06. The bill carries both orgs, so the
        // later date, 03-06, is written.
        data.put(settleOrgA.getString("id"), Map.of("2024-03-01", "2024-03-03"));
        data.put(settleOrgB.getString("id"), Map.of("2024-03-01", "2024-03-06"));
        answer(data);
        DynamicObject both = bill(org, partType, settleOrgA, settleOrgB);
        DynamicObject[] bills = {both};

        Map<Long, Date> dates = ArapBookDateHelper.getArapBookDateByBills(bills);
        ArapBookDateHelper.applyArapBookDateToBills(bills, dates);

        assertEquals(day("2024-03-06"), both.getDate("bookdate"));
        // The first recorded call's first argument is the request map. It holds bizType "AP" and,
        // for each settlement org id, the list of book dates sent.
        Map<?, ?> params = (Map<?, ?>) Registry.calls("fi/ap/BookDateCheckService/checkBookDate").get(0)[0];
        assertEquals("AP", params.get("bizType"));
        assertEquals(List.of("2024-03-01"), ((Map<?, ?>) params.get("orgBookDateMap")).get(settleOrgA.getString("id")));
    }

    @Test
    void ineligibleBillsAreNotSentAndAFailingServiceChangesNothing() {
        DynamicObject otherOrg = rec("bos_org", "number", "ORG2");
        DynamicObject wholeType = rec("cas_paymentbilltype", "number", "PW", "ispartpayment", false);
        // Each of these three bills misses one condition: its org lacks cs1044, its payment type
        // is not partial, or it has no settlement org.
        DynamicObject noParam = bill(otherOrg, partType, settleOrgA);
        DynamicObject notPartial = bill(org, wholeType, settleOrgA);
        DynamicObject noSettleOrg = bill(org, partType);
        answer(Map.of(settleOrgA.getString("id"), Map.of("2024-03-01", "2024-03-09")));

        assertTrue(ArapBookDateHelper.getArapBookDateByBills(new DynamicObject[]{noParam, notPartial, noSettleOrg}).isEmpty());
        // With no eligible bill, the service is never called.
        assertTrue(Registry.calls("fi/ap/BookDateCheckService/checkBookDate").isEmpty());

        // A service that throws yields an empty map; the exception does not reach the caller.
        Registry.service("fi", "ap", "BookDateCheckService", "checkBookDate", args -> {
            throw new IllegalStateException("ap down");
        });
        assertTrue(ArapBookDateHelper.getArapBookDateByBills(new DynamicObject[]{bill(org, partType, settleOrgA)}).isEmpty());
    }
}
