/*
 * RecDraftHelper.fillDraft gives receipt bills the draft entries of the unique matching
 * receivable draft and locks the drafts' amounts.
 */
package kd.fi.cas.business.helper;

import static kd.fi.cas.business.helper.RecFixture.base;
import static kd.fi.cas.business.helper.RecFixture.dec;
import static kd.fi.cas.business.helper.RecFixture.param;
import static kd.fi.cas.business.helper.RecFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Registry;
import kd.fi.cas.business.paysche.bean.LockResult;

/**
 * Each test runs with draft handling on through cs123 and the cdm parameters. A settlement type of
 * kind "6" is tied to the draft type, so a receipt settled that way is matched to a receivable
 * draft by its number.
 */
class RecDraftHelperTest {

    /**
     * Registry key under which calls to the draft lock service are recorded; the number of calls
     * shows whether drafts were locked.
     */
    private static final String LOCK = "tmc/cdm/LockDraftService/lockOrReleaseBillByLog";

    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject settleType;
    private DynamicObject draftType;

    @BeforeEach
    void setUp() {
        RecFixture.reset();
        org = base("bos_org", "O1");
        cny = RecFixture.currency(2);
        param("cas", org, "cs123", "true");
        param("cdm", org, "isdraft", "true");
        param("cdm", org, "noticeclaimallowstatus", "registered");
        settleType = base("bd_settlementtype", "bank acceptance");
        settleType.set("settlementtype", "6");
        save(settleType);
        draftType = base("cdm_draftbilltype", "BA");
        draftType.set("settlementtype", settleType);
        save(draftType);
        // the draft module locks and answers a log line id of draft id + 1 per draft
        Registry.service("tmc", "cdm", "LockDraftService", "lockOrReleaseBillByLog", args -> {
            List<LockResult> out = new ArrayList<>();
            for (Object item : JSON.parseArray((String) args[0])) {
                JSONObject info = (JSONObject) item;
                LockResult r = new LockResult();
                r.setSourceBillId(info.getLong("sourceBillId"));
                r.setSuccess(true);
                for (Object sub : info.getJSONArray("lockSubInfoList")) {
                    long draftId = ((JSONObject) sub).getLongValue("billId");
                    r.getBillIdLogIdMap().put(draftId, draftId + 1);
                }
                out.add(r);
            }
            return JSON.toJSONString(out);
        });
    }

    /**
     * Creates a receivable draft that fits the receipt: same company, payer name, currency and
     * draft type, with registered status and 5000 available.
     */
    private DynamicObject draft(String number, String status) {
        DynamicObject draft = BusinessDataServiceHelper.newDynamicObject("cdm_receivablebill");
        draft.set("draftbillno", number);
        draft.set("billstatus", status);
        draft.set("rptype", "receivebill");
        draft.set("company", org);
        draft.set("delivername", "Acme");
        draft.set("draftbillstatus", "registered");
        draft.set("source", "cdm");
        draft.set("isendorsepay", false);
        draft.set("currency", cny);
        draft.set("draftbilltype", draftType);
        draft.set("amount", dec("5000"));
        draft.set("availableamount", dec("5000"));
        return save(draft);
    }

    /**
     * The receipt names its draft through settletnumber and receives the full 5000.
     */
    private DynamicObject receipt(String draftNumber) {
        DynamicObject bill = RecFixture.recBill(org, cny);
        bill.set("settletype", settleType);
        bill.set("payername", "Acme");
        bill.set("settletnumber", draftNumber);
        bill.set("actrecamt", dec("5000"));
        return save(bill);
    }

    @Test
    void fillDraftAuditsThePendingDraftFillsTheBillAndWritesTheLockLogIds() {
        // The draft starts in status A and is audited to C by the fill.
        DynamicObject draft = draft("D001", "A");
        DynamicObject bill = receipt("D001");

        List<DynamicObject> filled = RecDraftHelper.fillDraft(new DynamicObject[]{bill}, true);

        assertEquals(1, filled.size());
        assertEquals("C", BusinessDataServiceHelper.loadSingle(draft.getPkValue(), "cdm_receivablebill").getString("billstatus"));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cas_recbill");
        assertEquals(draft.getPkValue(), stored.getDynamicObjectCollection("draftbill").get(0).getDynamicObject("fbasedataid").getPkValue());
        DynamicObject info = stored.getDynamicObjectCollection("cas_draftinfo").get(0);
        assertEquals(dec("5000"), info.getBigDecimal("transamount"));
        // The draft info row keeps the lock's log id, which is the draft id + 1 as answered by the
        // lock service.
        assertEquals(String.valueOf((Long) draft.getPkValue() + 1), info.getString("draftbilllogid"));
        assertEquals(1, Registry.calls(LOCK).size());
    }

    @Test
    void withoutAUniqueDraftNothingIsFilledOrLocked() {
        // Two drafts with the same number make the match ambiguous. Nothing is returned, the
        // bill's draft info stays empty and the lock service is never called.
        draft("D002", "C");
        draft("D002", "C");
        DynamicObject bill = receipt("D002");

        assertTrue(RecDraftHelper.fillDraft(new DynamicObject[]{bill}, true).isEmpty());
        assertTrue(bill.getDynamicObjectCollection("cas_draftinfo").isEmpty());
        assertTrue(Registry.calls(LOCK).isEmpty());
    }
}
