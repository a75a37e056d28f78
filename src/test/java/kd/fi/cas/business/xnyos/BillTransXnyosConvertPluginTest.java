/*
 * The cross-tenant save plug-in and the core-bill mapper, run by the host's push of main-tenant
 * bills into the sub-tenant: payee / payer ids and change-bill sources repointed to the
 * sub-tenant's records, saved bills stamped, core-bill references of receipt bills rewritten.
 */
package kd.fi.cas.business.xnyos;

import static kd.fi.cas.business.xnyos.XnyosFixture.MAIN;
import static kd.fi.cas.business.xnyos.XnyosFixture.SUB;
import static kd.fi.cas.business.xnyos.XnyosFixture.base;
import static kd.fi.cas.business.xnyos.XnyosFixture.bill;
import static kd.fi.cas.business.xnyos.XnyosFixture.in;
import static kd.fi.cas.business.xnyos.XnyosFixture.save;
import static kd.fi.cas.business.xnyos.XnyosFixture.setting;
import static kd.fi.cas.business.xnyos.XnyosFixture.target;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.ctbotp.service.CtBillPushServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Each case pushes bills from MAIN to SUB through the push helper, which runs the convert plug-in
 * the fixture registers for cas_paybill, cas_recbill and cas_paychgbill. It then reads the results
 * back inside SUB with in(...), because each tenant keeps its own store.
 */
class BillTransXnyosConvertPluginTest {

    /**
     * Runs before every case so stores, registry calls and the login (MAIN, account "1") start
     * fresh; ids and licence counts from one case never carry into the next.
     */
    @BeforeEach
    void setUp() {
        XnyosFixture.reset();
    }

    /**
     * Pushes exactly one bill under rule "rule", with the same source and target entity. The bill
     * must be saved first, because its primary key, cast to Long, is the only thing sent.
     */
    private static OperationResult push(String entity, DynamicObject bill) {
        return CtBillPushServiceHelper.push("rule", MAIN, SUB, entity, entity,
                Collections.singletonList((Long) bill.getPkValue()));
    }

    /**
     * Saves a base record whose createorg is the given org; in the first case, two SUB suppliers
     * numbered SUP1 differ only by this field.
     */
    private static DynamicObject counterparty(String entity, String number, DynamicObject createOrg) {
        DynamicObject obj = base(entity, number);
        obj.set("createorg", createOrg);
        return save(obj);
    }

    @Test
    void pushedPaymentBillGetsLocalPayeeOfItsOrgAndIsStamped() {
        DynamicObject mainSupplier = base("bd_supplier", "SUP1");
        DynamicObject pay = bill("cas_paybill", XnyosFixture.subOrg, "P1", "C");
        pay.set("payeetype", "bd_supplier");
        pay.set("payee", mainSupplier.getPkValue());
        save(pay);
        // S02 exists only in SUB, so the decoy supplier below shares the number SUP1 but not the
        // creating org.
        DynamicObject otherOrg = in(SUB, () -> base("bos_org", "S02"));
        DynamicObject otherSupplier = in(SUB, () -> counterparty("bd_supplier", "SUP1", otherOrg));
        DynamicObject ownSupplier = in(SUB, () -> counterparty("bd_supplier", "SUP1", XnyosFixture.subOrgInSub));

        // The push has to succeed before the copy can be looked up by its transbillid.
        assertTrue(push("cas_paybill", pay).isSuccess());

        DynamicObject copy = in(SUB, () -> BusinessDataServiceHelper.loadSingle(
                target("cas_paybill", pay.getPkValue()).getPkValue(), "cas_paybill"));
        // Of the two SUB suppliers numbered SUP1, the payee is the one created by SUB's S01, which
        // is the org the copy is repointed to on the next line.
        assertEquals(ownSupplier.getPkValue(), copy.getLong("payee"));
        assertEquals(XnyosFixture.subOrgInSub.getPkValue(), copy.getDynamicObject("org").getPkValue());
        // The stamp on a saved copy is matchflag "0" plus a set transtime.
        assertEquals("0", copy.getString("matchflag"));
        assertNotNull(copy.getDate("transtime"));
        assertFalse(otherSupplier.getPkValue().equals(copy.getLong("payee")));
    }

    @Test
    void receiptBillWhosePayerHasNoLocalRecordIsNotSaved() {
        DynamicObject customer = base("bd_customer", "CUS1");
        DynamicObject rec = bill("cas_recbill", XnyosFixture.subOrg, "R1", "C");
        rec.set("payertype", "bd_customer");
        rec.set("payer", customer.getPkValue());
        save(rec);

        OperationResult result = push("cas_recbill", rec);

        // One failed field conversion fails the whole push, and the message carries the conversion
        // error text.
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("recbill的字段转换为空"));
        // No copy exists in SUB with this source id, so a failed conversion leaves nothing saved.
        assertNull(in(SUB, () -> target("cas_recbill", rec.getPkValue())));
    }

    @Test
    void pushedChangeBillPointsAtTheLocalBillAndItsEntryAndIsLinkedToIt() {
        DynamicObject pay = bill("cas_paybill", XnyosFixture.subOrg, "P1", "C");
        pay.getDynamicObjectCollection("entry").addNew().set("e_payamount", 10);
        save(pay);
        // The payment bill goes first, because its SUB copy is what the change bill's source id
        // and entry id are repointed to.
        push("cas_paybill", pay);
        DynamicObject chg = bill("cas_paychgbill", XnyosFixture.subOrg, "CH1", "A");
        chg.set("sourcebillid", pay.getPkValue());
        // The change bill's entry holds the MAIN id of the payment bill's only entry; the push
        // should rewrite it to the matching SUB entry.
        chg.getDynamicObjectCollection("entry").addNew()
                .set("e_sourcerecbillentryid", pay.getDynamicObjectCollection("entry").get(0).getPkValue());
        save(chg);

        assertTrue(push("cas_paychgbill", chg).isSuccess());

        in(SUB, () -> {
            DynamicObject localPay = BusinessDataServiceHelper.loadSingle(target("cas_paybill", pay.getPkValue()).getPkValue(), "cas_paybill");
            DynamicObject localChg = BusinessDataServiceHelper.loadSingle(target("cas_paychgbill", chg.getPkValue()).getPkValue(), "cas_paychgbill");
            assertEquals(localPay.getLong("id"), localChg.getLong("sourcebillid"));
            assertEquals(localPay.getDynamicObjectCollection("entry").get(0).getLong("id"),
                    localChg.getDynamicObjectCollection("entry").get(0).getLong("e_sourcerecbillentryid"));
            // Besides the repointed ids, the push records a link: starting from the local payment
            // bill, the tracker finds exactly the local change bill.
            assertEquals(new HashSet<>(Collections.singleton(localChg.getLong("id"))),
                    BFTrackerServiceHelper.findTargetBills("cas_paybill", new Long[]{localPay.getLong("id")}).get("cas_paychgbill"));
            return null;
        });
    }

    @Test
    void coreBillReferencesOfReceiptBillsMoveToThisTenantsPaymentBillEntry() {
        DynamicObject pay = bill("cas_paybill", XnyosFixture.subOrg, "P1", "C");
        pay.getDynamicObjectCollection("entry").addNew().set("e_payamount", 10);
        pay.getDynamicObjectCollection("entry").addNew().set("e_payamount", 20);
        save(pay);
        push("cas_paybill", pay);
        Long mainPayId = (Long) pay.getPkValue();
        Object mainEntry2 = pay.getDynamicObjectCollection("entry").get(1).getPkValue();

        in(SUB, () -> {
            // Before the mapping runs, a cas_paybill setting with ismain true and no operation
            // rows is saved in SUB.
            setting("cas_paybill", true, false);
            DynamicObject localPay = BusinessDataServiceHelper.loadSingle(target("cas_paybill", mainPayId).getPkValue(), "cas_paybill");
            DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
            DynamicObject row = rec.getDynamicObjectCollection("entry").addNew();
            row.set("e_corebilltype", "cas_paybill");
            row.set("e_corebillid", String.valueOf(mainPayId));
            row.set("e_corebillentryid", mainEntry2);
            // Seq 2 and the second MAIN entry id both name the second row, so the rewrite should
            // land on index 1 of the local bill's entries.
            row.set("e_corebillentryseq", 2);
            DynamicObject other = rec.getDynamicObjectCollection("entry").addNew();
            other.set("e_corebilltype", "sm_salorder");
            other.set("e_corebillid", String.valueOf(mainPayId));

            // The mapper works in place on the passed receipt, which is never saved; the asserts
            // read the same row objects.
            RecSyncCoreBillTypeInfoMapper.updateRecCoreID(Collections.singletonList(rec));

            assertEquals(String.valueOf(localPay.getPkValue()), row.getString("e_corebillid"));
            assertEquals(localPay.getDynamicObjectCollection("entry").get(1).getLong("id"), row.getLong("e_corebillentryid"));
            // This row's core bill type is sm_salorder, not cas_paybill, so it keeps the MAIN id
            // even though the id is the same number.
            assertEquals(String.valueOf(mainPayId), other.getString("e_corebillid"));
            return null;
        });
    }

    @Test
    void payeeChangeBillsEachGetTheLocalBankOfTheirOwnMainTenantBank() {
        // Created in MAIN, where each case starts. SUB gets only B1 and B2 below, so B3 has no
        // local match.
        DynamicObject[] mainBanks = {base("bd_bebank", "B1"), base("bd_bebank", "B2"), base("bd_bebank", "B3")};
        in(SUB, () -> {
            DynamicObject b1 = base("bd_bebank", "B1");
            DynamicObject b2 = base("bd_bebank", "B2");
            List<DynamicObject> bills = new ArrayList<>();
            // The fourth bill has no bank at all, which covers null input.
            for (DynamicObject bank : new DynamicObject[]{mainBanks[0], mainBanks[1], mainBanks[2], null}) {
                DynamicObject chg = BusinessDataServiceHelper.newDynamicObject("cas_paychgbill");
                chg.set("chgtype", "recchg");
                chg.getDynamicObjectCollection("entrys").addNew().set("afterrecerbank", bank);
                bills.add(chg);
            }

            // The plug-in is called directly rather than through a push, and it edits the bills in
            // place.
            new BillTransXnyosConvertPlugin().beforeSave(new BeforeSaveEventArgs(bills));

            assertEquals(b1.getPkValue(), bank(bills.get(0)).getPkValue());
            assertEquals(b2.getPkValue(), bank(bills.get(1)).getPkValue());
            // A MAIN bank with no SUB record of the same number becomes null instead of staying a
            // MAIN reference; a null bank stays null.
            assertNull(bank(bills.get(2)));
            assertNull(bank(bills.get(3)));
            return null;
        });
    }

    /**
     * Reads the first row of entrys, the collection each change bill here is built with.
     */
    private static DynamicObject bank(DynamicObject chg) {
        return chg.getDynamicObjectCollection("entrys").get(0).getDynamicObject("afterrecerbank");
    }
}
