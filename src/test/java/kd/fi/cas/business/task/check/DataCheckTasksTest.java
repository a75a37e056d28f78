/*
 * The data-check tasks run as the data-check schedule runs them, on cash and bank bills in the
 * stand-in store: every mismatch kind is found in both directions and saved as a
 * bd_datacheckrecord row after the title row; past the stop hour nothing runs.
 */
package kd.fi.cas.business.task.check;

import static kd.fi.cas.business.Records.id;
import static kd.fi.cas.business.Records.rows;
import static kd.fi.cas.business.Records.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.Records;

/**
 * Each test resets the records, stores a stop-hour parameter and bills on both sides, runs a check
 * and reads the failed rows of bd_datacheckrecord for that task.
 */
class DataCheckTasksTest {

    @BeforeEach
    void setUp() {
        Records.reset();
    }

    /**
     * Keeps the check-result text of the rows for one task with ispass "0", in stored order; the
     * title row is among them and comes first.
     */
    private static List<String> results(String taskNo) {
        return rows("bd_datacheckrecord", "datachecktaskno,ispass,checkresult").stream()
                .filter(r -> taskNo.equals(r.getString("datachecktaskno")) && "0".equals(r.getString("ispass")))
                .map(r -> r.getString("checkresult")).collect(Collectors.toList());
    }

    @Test
    void agentpayBillDataCheckFindsMismatchesInBothDirections() {
        // A stop time of 24 lets the check run at any hour; the last test uses 0 to stop it.
        rec("bd_checkdata_parameter", "stoptime", 24);
        // P1 and B1 are both TS and match. P2 has no status while B2 is TS, so they mismatch. P3
        // has no bank bill, and B3 points at a missing id 999.
        DynamicObject paid = rec("cas_agentpaybill", "billno", "P1", "bankagentpaystatus", "TS");
        DynamicObject sent = rec("cas_agentpaybill", "billno", "P2");
        rec("cas_agentpaybill", "billno", "P3", "bankagentpaystatus", "OS");
        rec("bei_bankagentpay", "billno", "B1", "paystate", "TS", "sourcebillid", id(paid));
        rec("bei_bankagentpay", "billno", "B2", "paystate", "TS", "sourcebillid", id(sent));
        rec("bei_bankagentpay", "billno", "B3", "paystate", "TS", "sourcebillid", 999L);

        assertTrue(new AgentpayBillDataCheckTask().execute());

        List<String> found = results("cas_agentpaybilldata_check");
        assertEquals(4, found.size());
        assertEquals("出纳代发单数据一致性检查", found.get(0));
        // The order is: bank bills with no source, then status mismatches, then bills with no bank
        // bill.
        assertEquals("出纳代发单数据一致性检查失败，银行代发单“B3”对应的代发单不存在，请检查。", found.get(1));
        assertEquals("出纳代发单数据一致性检查失败，银行代发单“B2”与对应的代发单状态不匹配，请检查。", found.get(2));
        assertEquals("出纳代发单数据一致性检查失败，代发单“P3”对应的银行代发单不存在，请检查。", found.get(3));
    }

    @Test
    void payBillDataCheckFindsMismatchesInBothDirections() {
        rec("bd_checkdata_parameter", "stoptime", 24);
        DynamicObject paid = rec("cas_paybill", "billno", "C1", "billstatus", "D", "bankpaystatus", "D");
        // a bill being paid has no bank pay status yet
        DynamicObject paying = rec("cas_paybill", "billno", "C2", "billstatus", "E");
        DynamicObject bankBill = rec("bei_bankpaybill", "billno", "B2", "srcbilltype", "cas_paybill",
                "bankpaystate", "TS", "sourcebillid", id(paying));
        // C2 is written again under the same id with bankpayingid set; this needs the bank bill's
        // id, so it comes after that bill.
        rec("cas_paybill", "id", id(paying), "billno", "C2", "billstatus", "E", "bankpayingid", id(bankBill));
        // This bill points at bank bill 888, which does not exist, so it is reported as missing.
        rec("cas_paybill", "billno", "C3", "billstatus", "E", "bankpayingid", 888L);
        rec("bei_bankpaybill", "billno", "B1", "srcbilltype", "cas_paybill", "bankpaystate", "TS", "sourcebillid", id(paid));
        rec("bei_bankpaybill", "billno", "B3", "srcbilltype", "cas_paybill", "bankpaystate", "TS", "sourcebillid", 999L);
        // B4's source type is a receipt, so its missing source is not reported; only four rows
        // result.
        rec("bei_bankpaybill", "billno", "B4", "srcbilltype", "cas_recbill", "bankpaystate", "TS", "sourcebillid", 999L);

        assertTrue(new PayBillDataCheck().execute());

        List<String> found = results("cas_paybilldata_check");
        assertEquals(4, found.size());
        assertEquals("出纳付款单数据一致性检查", found.get(0));
        assertEquals("出纳付款单数据一致性检查失败，银行付款单“B3”对应的付款单不存在，请检查。", found.get(1));
        assertEquals("出纳付款单数据一致性检查失败，银行付款单“B2”与对应的付款单状态不匹配，请检查。", found.get(2));
        assertEquals("出纳付款单数据一致性检查失败，付款单“C3”对应的银行付款单不存在，请检查。", found.get(3));
    }

    @Test
    void pastTheStopHourNoCheckRuns() {
        rec("bd_checkdata_parameter", "stoptime", 0);
        rec("bei_bankpaybill", "billno", "B3", "srcbilltype", "cas_paybill", "bankpaystate", "TS", "sourcebillid", 999L);

        // Past the stop hour, both checks return false and write no rows, not even the title.
        assertFalse(new PayBillDataCheck().execute());
        assertFalse(new AgentpayBillDataCheckTask().execute());
        assertTrue(rows("bd_datacheckrecord", "id").isEmpty());
    }
}
