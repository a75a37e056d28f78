/*
 * Receipt entries are routed into sales-order, sales-contract, performance-plan and
 * configured core-bill write-back payloads, each registered as an eventual-consistency branch
 * with its data; bills of hot account "2" are skipped unless that check is ignored.
 */
package kd.fi.cas.business.opservice.helper;

import static kd.fi.cas.business.opservice.helper.OpHelperFixture.obj;
import static kd.fi.cas.business.opservice.helper.OpHelperFixture.rec;
import static kd.fi.cas.business.opservice.helper.OpHelperFixture.row;
import static kd.fi.cas.business.opservice.helper.OpHelperFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.standin.Registry;

/**
 * Each test reads the payloads handed to the eventual-consistency registration, recorded by
 * Registry under "kdtx/register" in call order.
 */
class RecSaleServiceHelperTest {

    private DynamicObject customer;
    private DynamicObject type;

    @BeforeEach
    void setUp() {
        OpHelperFixture.reset();
        // The customer's internal_company link is what makes the order payload carry internalAsst
        // true.
        customer = rec("bd_customer", "name", "ACME", "internal_company", rec("bos_org", "name", "Sub"));
        type = rec("bd_receivingtype", "biztype", "sale");
        // An enabled core-bill setting for ar_custombill that names the cloud, app, service,
        // method and transaction number used for its write-back branch.
        DynamicObject setting = obj("cas_corebillsetting", "number", "ar_custombill", "enable", "1", "backcloud", "fi",
                "backappid", rec("bos_devportal_bizapp", "number", "ar"), "backservicename", "ArWbService",
                "backmethodname", "wbRec", "backkdtxnumber", "rec_wbar");
        // Maps the payload key "note" to the receipt entry field e_remark, so each row's "n"
        // remark is sent as note.
        row(setting, "entryentity", "paramkey", "note", "recfield", "e_remark");
        save(setting);
    }

    /**
     * One entry row per core type, all with core bill id "123", amount 100, contract id 55 and
     * remark "n"; the hot account value decides whether the bill may be skipped.
     */
    private DynamicObject receipt(String hotAccount, String... coreTypes) {
        DynamicObject bill = obj("cas_recbill", "billno", "R1", "org", rec("bos_org", "name", "HQ"), "payer",
                customer.getLong("id"), "payertype", "bd_customer", "hotaccount", hotAccount);
        for (String coreType : coreTypes) {
            row(bill, "entry", "e_corebilltype", coreType, "e_corebillid", "123", "e_corebillentryid", 7L,
                    "e_receivableamt", new BigDecimal("100"), "e_receivingtype", type, "conbillid", 55L, "e_remark", "n");
        }
        return save(bill);
    }

    /**
     * Slot 3 of a registration is the CommonParam whose "list" holds one payload map per routed
     * entry row.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object[] registration) {
        return (List<Map<String, Object>>) ((CommonParam) registration[3]).get("list");
    }

    @Test
    void entriesAreRoutedIntoWriteBackBranches() {
        // Five rows in order: sales order, sales contract, performance plan, configured core bill
        // and an unrouted "other" type that yields no branch.
        DynamicObject bill = receipt("", "sm_salorder", "conm_salcontract", "mscon_performplanin", "ar_custombill", "other");

        RecSaleServiceHelper.convertSaleAndContract(new DynamicObject[]{bill}, true, false);

        List<Object[]> branches = Registry.calls("kdtx/register");
        // Four registrations are expected, one per routed group, in the order sales order,
        // contract, performance plan, configured core bill.
        assertEquals(4, branches.size());
        assertEquals(List.of("scmc", "sm", "SalWbService"), Arrays.asList(branches.get(0)).subList(0, 3));
        Map<String, Object> order = list(branches.get(0)).get(0);
        // The core bill id stored as the string "123" is sent as the Long 123.
        assertEquals(123L, order.get("recMainBillID"));
        assertEquals(new BigDecimal("100"), order.get("amount"));
        // entrySeq is the row's 1-based position: the sales order row is first, and the
        // performance plan row below is third.
        assertEquals(1, order.get("entrySeq"));
        assertEquals("receivingrec", order.get("operate"));
        assertEquals(Boolean.TRUE, order.get("internalAsst"));
        assertEquals("SalConmService", branches.get(1)[2]);
        // The contract branch carries two payloads, from the sales-contract and performance-plan
        // rows, each with the row's contract id 55.
        assertEquals(2, list(branches.get(1)).size());
        assertEquals(55L, list(branches.get(1)).get(1).get("contractID"));
        assertEquals(List.of("conc", "conp", "RecRegisterService"), Arrays.asList(branches.get(2)).subList(0, 3));
        assertEquals(3, list(branches.get(2)).get(0).get("entrySeq"));
        assertEquals(List.of("fi", "ar", "ArWbService"), Arrays.asList(branches.get(3)).subList(0, 3));
        // The configured method name travels in the param under "method", next to the list.
        assertEquals("wbRec", ((CommonParam) branches.get(3)[3]).get("method"));
        assertEquals("n", list(branches.get(3)).get(0).get("note"));
        // Slot 5 holds the transaction number taken from the setting's backkdtxnumber.
        assertEquals("rec_wbar", branches.get(3)[5]);
    }

    @Test
    void hotAccountBillsAreSkippedUnlessIgnoredAndCancelSendsNegativeAmounts() {
        DynamicObject hot = receipt("2", "sm_salorder", "ar_custombill");
        // The two-argument overload does not ignore the hot-account check, so a bill with hot
        // account "2" registers nothing.
        RecSaleServiceHelper.convertSaleAndContract(new DynamicObject[]{hot}, true);
        assertTrue(Registry.calls("kdtx/register").isEmpty());

        // The second flag ignores the hot-account check; the first flag set to false sends amounts
        // negated, so the 100 receivable is sent as -100.
        RecSaleServiceHelper.convertSaleAndContract(new DynamicObject[]{hot}, false, true);
        List<Object[]> branches = Registry.calls("kdtx/register");
        // Three registrations come from the two rows; the first and third carry the negated amount
        // asserted below.
        assertEquals(3, branches.size());
        assertEquals(new BigDecimal("-100"), list(branches.get(0)).get(0).get("amount"));
        assertEquals(new BigDecimal("-100"), list(branches.get(2)).get(0).get("amount"));
    }
}
