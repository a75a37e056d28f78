/*
 * AutoMatchHelper's match amounts and flags, written onto bills and kept as flow rows;
 * the retired AutoMatchCalHelper.autoMatchCal answers null.
 */
package kd.fi.cas.business.helper;

import static kd.fi.cas.business.helper.PayFixture.dec;
import static kd.fi.cas.business.helper.PayFixture.obj;
import static kd.fi.cas.business.helper.PayFixture.rec;
import static kd.fi.cas.business.helper.PayFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AutoMatchHelperTest {

    @BeforeEach
    void setUp() {
        PayFixture.reset();
    }

    @Test
    void matchAmountsFlagsAndFlowRows() {
        // Arguments 70, 30 and 70 give a full match: 100 matched, 0 unmatched, flag "2".
        Map<String, Object> all = AutoMatchHelper.getMatchAmount(dec("70"), dec("30"), dec("70"));
        assertEquals(dec("100"), all.get("matchAmount"));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) all.get("unMatchAmount")));
        assertEquals("2", all.get("matchFlag"));

        // A bill with a match amount of 0 gets the whole 100 as unmatched and flag "0".
        DynamicObject bill = obj("cas_recbill", "matchamount", dec("0"));
        AutoMatchHelper.initMatchAmount(bill, dec("100"), "matchamount", "unmatchamount", "matchflag", "matchflagmsg");
        assertEquals(dec("100"), bill.getBigDecimal("unmatchamount"));
        assertEquals("0", bill.getString("matchflag"));

        DynamicObject flow = obj("cas_bankjournal", "billno", "F1");
        // A source entry id of 0 leaves e_recedbillentryid empty, while 21 is stored as given.
        // Only the first call passes an op number, "match".
        AutoMatchHelper.setRecedBillEntry(flow, "cas_paybill", "P1", 11L, 0L, "", dec("50"), "pay", "match");
        AutoMatchHelper.setRecedBillEntry(flow, "cas_paybill", "P2", 12L, 21L, "amt", dec("20"));
        save(flow);
        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(flow.getPkValue(), "cas_bankjournal")
                .getDynamicObjectCollection("recedbillentry");
        assertEquals("match", rows.get(0).getString("e_opnumber"));
        assertNull(rows.get(0).get("e_recedbillentryid"));
        assertEquals(21L, rows.get(1).getLong("e_recedbillentryid"));
        assertEquals(9, AutoMatchHelper.getMatchFieldKeys().size());

        // Deleting by bill number removes only P1's row, leaving P2 first. The overload without a
        // number then clears every row.
        AutoMatchHelper.deleteRecedBillEntry(flow, "P1");
        assertEquals("P2", flow.getDynamicObjectCollection("recedbillentry").get(0).getString("e_recedbillnumber"));
        AutoMatchHelper.deleteRecedBillEntry(flow);
        assertEquals(0, flow.getDynamicObjectCollection("recedbillentry").size());

        // An empty selection makes autoMatch return false.
        assertFalse(AutoMatchHelper.autoMatch(new ListSelectedRowCollection(), null, "match"));
        assertNull(AutoMatchCalHelper.autoMatchCal(new HashSet<>(), new HashMap<>(), null));
    }

    @Test
    void aPartialMatchKeepsTheAmountsAndFlagsSome() {
        // Arguments 20, 30 and 70 match 30 and leave 70 unmatched, so the flag is "1" for a
        // partial match.
        Map<String, Object> partial = AutoMatchHelper.getMatchAmount(dec("20"), dec("30"), dec("70"));

        assertEquals(dec("30"), partial.get("matchAmount"));
        assertEquals(dec("70"), partial.get("unMatchAmount"));
        assertEquals("1", partial.get("matchFlag"));
    }

    @Test
    void theCounterpartFlowTurnsAllIntoSomeOrError() {
        // The same 70, 30, 70 with counterpart values differs by case. Related with 60 and 40
        // turns the full match into partial "1". Unrelated with 150 against 0 gives error flag "4"
        // with the over-match message.
        Map<String, Object> related = AutoMatchHelper.getMatchAmount(dec("70"), dec("30"), dec("70"), true, dec("60"), dec("40"));
        Map<String, Object> unrelated = AutoMatchHelper.getMatchAmount(dec("70"), dec("30"), dec("70"), false, dec("150"), dec("0"));

        assertEquals("1", related.get("matchFlag"));
        assertEquals("4", unrelated.get("matchFlag"));
        assertEquals("超额匹配", unrelated.get("matchFlagMsg"));
    }

    @Test
    void paymentBillFlagFollowsCashBusinessAndSettlementType() {
        // This bill type number is what makes cashIn a cash-business bill.
        DynamicObject cashType = rec("bos_billtype", "number", "cas_paybill_cash_BT_S");
        DynamicObject cashIn = obj("cas_paybill", "billtype", cashType, "businesstype", "cashin",
                "unmatchamountrec", dec("5"), "matchamountrec", dec("0"));
        DynamicObject money = rec("bd_settlementtype", "number", "XJ", "settlementtype", "0");
        DynamicObject byCash = obj("cas_paybill", "settletype", money, "matchamountpay", dec("0"));
        DynamicObject byBank = obj("cas_paybill", "matchamountpay", dec("0"));

        for (DynamicObject bill : new DynamicObject[]{cashIn, byCash, byBank}) {
            AutoMatchHelper.initMatchAmount(bill, dec("100"), "matchamountpay", "unmatchamountpay", "matchflag", null);
        }

        // The cash-in bill keeps "0" and gets relateotherflow set. The bill with settlement type
        // "0" gets "3", and the bill with neither keeps "0".
        assertEquals("0", cashIn.getString("matchflag"));
        assertEquals(true, cashIn.getBoolean("relateotherflow"));
        assertEquals("3", byCash.getString("matchflag"));
        assertEquals("0", byBank.getString("matchflag"));
    }
}
