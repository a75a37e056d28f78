/*
 * XnyosRecHotHelper in the ERP tenant: a red receipt of a notice claim marks the paid original of
 * the same claim entry as reversed and is handed to the sales write-back; elsewhere nothing moves.
 */
package kd.fi.cas.business.xnyos;

import static kd.fi.cas.business.xnyos.XnyosFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;

/**
 * Each case runs on three receipts saved in MAIN from notice claim 500. Original and red share
 * claim entry 9001; other has 9002.
 */
class XnyosRecHotHelperTest {

    private DynamicObject original;
    private DynamicObject other;
    private DynamicObject red;

    @BeforeEach
    void setUp() {
        XnyosFixture.reset();
        // Original and other are in status D with a blank hotaccount; red is in status C with
        // hotaccount "2" and transbillid "77".
        original = receipt("D", " ", 9001L, null);
        other = receipt("D", " ", 9002L, null);
        red = receipt("C", "2", 9001L, "77");
    }

    /**
     * Saves a receipt with one entry row. The row's source entry id picks the claim entry, and it
     * also holds sales-order core bill 123 / 7, a receivable of 100 and a receiving type.
     */
    private static DynamicObject receipt(String status, String hot, long sourceEntryId, String transBillId) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
        bill.set("billstatus", status);
        bill.set("hotaccount", hot);
        bill.set("sourcebilltype", XnyosRecHotHelper.NOTICE_CLAIM_TYPE);
        bill.set("sourcebillid", 500L);
        bill.set("transbillid", transBillId);
        bill.set("org", XnyosFixture.mainOrg);
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("e_sourcebillentryid", sourceEntryId);
        row.set("e_corebilltype", "sm_salorder");
        row.set("e_corebillid", "123");
        row.set("e_corebillentryid", 7L);
        row.set("e_receivableamt", new BigDecimal("100"));
        row.set("e_receivingtype", XnyosFixture.base("bd_receivingtype", "sale"));
        return save(bill);
    }

    /**
     * Reads the stored record, so only saved changes count, not changes to the bill in memory.
     */
    private static String hot(DynamicObject bill) {
        return Store.get("cas_recbill", bill.getPkValue()).getString("hotaccount");
    }

    @Test
    void redReceiptMarksTheOriginalOfItsClaimEntryAndWritesSalesBack() {
        XnyosRecHotHelper.updateHotStatus(new DynamicObject[]{red, original});

        // The original shares claim entry 9001 with the red receipt, so it is marked "1"; other,
        // on 9002, keeps " ".
        assertEquals("1", hot(original));
        assertEquals(" ", hot(other));
        // The first recorded kdtx/register call carries "sm" as its second argument.
        assertEquals("sm", Registry.calls("kdtx/register").get(0)[1]);
    }

    @Test
    void outsideTheErpTenantNothingIsMarked() {
        // Moves the context to SUB's tenant and account, which the fixture's tenant records mark
        // as not ERP.
        RequestContext.get().setTenantId(XnyosFixture.SUB.getTenantId());
        RequestContext.get().setAccountId("2");

        XnyosRecHotHelper.updateHotStatus(new DynamicObject[]{red});

        assertEquals(" ", hot(original));
        // No write-back is registered either.
        assertTrue(Registry.calls("kdtx/register").isEmpty());
    }
}
