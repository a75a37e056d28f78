/*
 * The data upgrades of the service package run as the upgrade caller runs them, on records in the
 * stand-in store: each changes exactly the records its header names and answers its RpcResult
 * JSON, with the error status and message (and nothing kept) when the save fails.
 */
package kd.fi.cas.business.service;

import static kd.fi.cas.business.Records.id;
import static kd.fi.cas.business.Records.obj;
import static kd.fi.cas.business.Records.rows;
import static kd.fi.cas.business.Records.rec;
import static kd.fi.cas.business.Records.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Store;
import kd.fi.cas.business.Records;

class DataUpgradesTest {

    /**
     * The RpcResult JSON that each upgrade returns when all of its saves succeed.
     */
    private static final String SUCCESS = "{\"statusCode\":\"SUCCESS\"}";

    @BeforeEach
    void setUp() {
        // Clears the record store so each test starts with only the records it creates.
        Records.reset();
    }

    @Test
    void claimBankDetailNoUpgradeCopiesTheDetailNumberToPayAndRecClaims() {
        // Source detail T1 with bank detail number B9; claims find it when their tradedetailno
        // equals its billno.
        rec("bei_transdetail_cas", "billno", "T1", "bankdetailno", "B9");
        // A blank " " bank detail number counts as missing and gets filled.
        DynamicObject notice = rec("cas_claimannounce", "businesstype", "pay", "tradedetailno", "T1", "bankdetailno", " ");
        // Business type "other" is neither pay nor rec, so it keeps its blank.
        DynamicObject otherType = rec("cas_claimannounce", "businesstype", "other", "tradedetailno", "T1", "bankdetailno", " ");
        DynamicObject claim = rec("cas_claimbill", "businesstype", "rec", "tradedetailno", "T1", "bankdetailno", " ");
        // T2 matches no detail, so the existing OLD value stays.
        DynamicObject unmatched = rec("cas_claimbill", "businesstype", "rec", "tradedetailno", "T2", "bankdetailno", "OLD");

        assertEquals(SUCCESS, new ClaimBankDetailNoDataUpgrade().upgrade());

        assertEquals("B9", stored(notice).getString("bankdetailno"));
        assertEquals(" ", stored(otherType).getString("bankdetailno"));
        assertEquals("B9", stored(claim).getString("bankdetailno"));
        assertEquals("OLD", stored(unmatched).getString("bankdetailno"));
    }

    @Test
    void aFailedSaveIsReportedAndUndoesTheWholeUpgrade() {
        rec("bei_transdetail_cas", "billno", "T1", "bankdetailno", "B9");
        DynamicObject notice = rec("cas_claimannounce", "businesstype", "pay", "tradedetailno", "T1", "bankdetailno", " ");
        rec("cas_claimbill", "businesstype", "rec", "tradedetailno", "T1", "bankdetailno", " ");
        // Saving claim bills fails with this message; the claim notice must also come back
        // unchanged.
        Store.refuseWrites("cas_claimbill", "table locked");

        JSONObject result = JSON.parseObject(new ClaimBankDetailNoDataUpgrade().upgrade());

        assertEquals("ERROR", result.getString("statusCode"));
        assertEquals("table locked", result.getString("message"));
        // The notice keeps its blank, showing that none of the upgrade's changes were kept.
        assertEquals(" ", stored(notice).getString("bankdetailno"));
    }

    @Test
    void hisCasInitDataUpCreatesReceiptInitsForFinishedOrgsWithout() {
        // Org A has finished its init and has no receipt init, B has finished and already has a
        // cas_rec_edc row, and C has not finished; only A should get new records.
        DynamicObject orgA = rec("bos_org", "number", "A");
        DynamicObject orgB = rec("bos_org", "number", "B");
        DynamicObject orgC = rec("bos_org", "number", "C");
        DynamicObject period = rec("bd_period", "number", "202101");
        DynamicObject ownAcct = rec("bd_accountbanks", "company", orgA);
        DynamicObject otherAcct = rec("bd_accountbanks", "company", orgB);
        // obj builds the record without saving it, so the entries can be added before the single
        // save below.
        DynamicObject init = obj("cas_cashmgtinit", "org", orgA, "isfinishinit", true, "startperiod", period,
                "standardcurrency", rec("bd_currency", "number", "CNY"));
        init.getDynamicObjectCollection("entrycash").addNew().set("cash_amount", new BigDecimal("10"));
        init.getDynamicObjectCollection("entrybank").addNew().set("bank_accountbank", ownAcct);
        // The second bank entry is an account of org B, which the receipt init leaves out.
        init.getDynamicObjectCollection("entrybank").addNew().set("bank_accountbank", otherAcct);
        SaveServiceHelper.save(new DynamicObject[]{init});
        rec("cas_cashmgtinit", "org", orgB, "isfinishinit", true, "startperiod", period);
        rec("cas_rec_edc", "org", orgB);
        rec("cas_cashmgtinit", "org", orgC, "isfinishinit", false, "startperiod", period);
        // An org A statement and journal without a period get marked valid; the statement that
        // already has a period is left alone.
        DynamicObject openStatement = rec("cas_bankstatement", "org", orgA);
        DynamicObject laterStatement = rec("cas_bankstatement", "org", orgA, "period", period);
        DynamicObject openJournal = rec("cas_bankjournal", "org", orgA);

        assertEquals(SUCCESS, new HisCasInitDataUpService().casRecInitDataUp());

        // B's existing row plus a new row for A, which comes second and takes the start period as
        // its receipt period.
        List<DynamicObject> edcs = rows("cas_rec_edc", "org,recperiod");
        assertEquals(2, edcs.size());
        assertEquals(id(orgA), edcs.get(1).getLong("org"));
        assertEquals(id(period), edcs.get(1).getLong("recperiod"));
        // A single receipt init for org A, numbered with the entity prefix, carrying the cash
        // entry and only org A's own bank account.
        List<DynamicObject> inits = rows("cas_rec_init", "id,org,billno");
        assertEquals(1, inits.size());
        assertTrue(inits.get(0).getString("billno").startsWith("cas_rec_init-"));
        DynamicObject recInit = stored(obj("cas_rec_init", "id", inits.get(0).getLong("id")));
        assertEquals(new BigDecimal("10"), recInit.getDynamicObjectCollection("entrycash").get(0).getBigDecimal("cash_amount"));
        DynamicObjectCollection banks = recInit.getDynamicObjectCollection("entrybank");
        assertEquals(1, banks.size());
        assertEquals(id(ownAcct), banks.get(0).getDynamicObject("bank_accountbank").getLong("id"));
        // The open statement gets isvalid "1" and the start period as recinitperiod, while the
        // statement with a period keeps an empty isvalid.
        assertEquals("1", stored(openStatement).getString("isvalid"));
        assertEquals(id(period), stored(openStatement).getDynamicObject("recinitperiod").getLong("id"));
        assertEquals("", stored(laterStatement).getString("isvalid"));
        assertEquals("1", stored(openJournal).getString("isvalid"));
    }

    @Test
    void payChgHisDataUpgradeFillsTheSourceBillTypeWhereMissing() {
        // The number of this bill type is what gets copied into the change bill's sbilltype.
        DynamicObject billType = rec("bos_billtype", "number", "cas_paybill_other_BT_S");
        DynamicObject payBill = rec("cas_paybill", "billtype", billType);
        // A blank " " sbilltype is filled from the source pay bill's type, and "X" is kept.
        DynamicObject missing = rec("cas_paychgbill", "sourcetype", "cas_paybill", "sourcebillid", id(payBill), "sbilltype", " ");
        DynamicObject set = rec("cas_paychgbill", "sourcetype", "cas_paybill", "sourcebillid", id(payBill), "sbilltype", "X");

        assertEquals(SUCCESS, new PayChgHisDataUpgrade().upgrade());

        assertEquals("cas_paybill_other_BT_S", stored(missing).getString("sbilltype"));
        assertEquals("X", stored(set).getString("sbilltype"));
    }

    @Test
    void recBillDataUpgradeAddsDraftEntriesFromTheLogs() {
        DynamicObject currency = rec("bd_currency", "number", "CNY");
        DynamicObject draft = rec("cdm_draftbillf7", "currency", currency);
        // Two logs of the same draft, for 100 and 50.
        DynamicObject log1 = rec("cdm_draftbill_log", "draftid", id(draft), "dealamount", new BigDecimal("100"));
        DynamicObject log2 = rec("cdm_draftbill_log", "draftid", id(draft), "dealamount", new BigDecimal("50"));
        // logids holds comma-separated log ids, and each one becomes a draft entry.
        DynamicObject bill = rec("cas_recbill", "logids", id(log1) + "," + id(log2));
        // A bill that already has a draft entry is skipped and keeps its single entry.
        DynamicObject done = obj("cas_recbill", "logids", String.valueOf(id(log1)));
        done.getDynamicObjectCollection("cas_draftinfo").addNew().set("draftbilllogid", "old");
        SaveServiceHelper.save(new DynamicObject[]{done});
        // Blank logids add no entries.
        DynamicObject blank = rec("cas_recbill", "logids", " ");

        assertEquals(SUCCESS, new RecBillDataUpgrade().upgrade());

        DynamicObjectCollection entries = stored(bill).getDynamicObjectCollection("cas_draftinfo");
        assertEquals(2, entries.size());
        // The second entry comes from log2: the draft, the draft's currency, 50 as the amount, the
        // log id as a string and the bill's own entity as the source type.
        DynamicObject second = entries.get(1);
        assertEquals(id(draft), second.getLong("draftbillinfo"));
        assertEquals(id(currency), second.getLong("recbillcurrency"));
        assertEquals(new BigDecimal("50"), second.getBigDecimal("transamount"));
        assertEquals(String.valueOf(id(log2)), second.getString("draftbilllogid"));
        assertEquals("cas_recbill", second.getString("srcbilltype"));
        assertEquals(1, stored(done).getDynamicObjectCollection("cas_draftinfo").size());
        assertTrue(stored(blank).getDynamicObjectCollection("cas_draftinfo").isEmpty());
    }
}
