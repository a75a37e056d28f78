/*
 * RecBillHepler reverses a receipt bill into a red one (with its trading tax) and the
 * receipt helpers around it.
 */
package kd.fi.cas.business.helper;

import static kd.fi.cas.business.helper.RecFixture.base;
import static kd.fi.cas.business.helper.RecFixture.dec;
import static kd.fi.cas.business.helper.RecFixture.param;
import static kd.fi.cas.business.helper.RecFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntityDeserializerOption;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.standin.Registry;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.sdk.fi.cas.extpoint.recbill.IHotRecField;

/**
 * Each test starts from a reset store with one org and a two-decimal currency, calls a static
 * RecBillHepler method, then checks the stored records or the calls that Registry recorded.
 */
class RecBillHeplerTest {

    /**
     * Entity of the trading tax split records. Both the blue bill's fixture record and the
     * reversed red record are found under it by bizbillid.
     */
    private static final String TAX = "msbd_tradingtaxrecord";

    private DynamicObject org;
    private DynamicObject cny;

    @BeforeEach
    void setUp() {
        RecFixture.reset();
        org = base("bos_org", "O1");
        cny = RecFixture.currency(2);
    }

    /**
     * Builds the answer a registered operation hands back. Null gives an empty result, which
     * counts as success; any text adds one error on pk 1, so the helper under test sees a failure
     * carrying that message.
     */
    private static OperationResult result(String error) {
        OperationResult r = new OperationResult();
        if (error != null) {
            r.addErrorInfo(new OperateErrorInfo(error, 1L));
        }
        return r;
    }

    /**
     * Lists the split records whose bizbillid is the given bill, one row per tax entry. An empty
     * list means the bill has no trading tax left.
     */
    private static List<DynamicObject> taxRecords(Object billId) {
        return QueryServiceHelper.query(TAX, "id,tradingtaxrentry.tax as tax", new QFilter[]{
                new QFilter("bizbillid", "=", billId)});
    }

    /** A blue receipt with trading tax on (cs117 receivable amount) and its saved split record. */
    private DynamicObject taxedBlueBill(String receivingError) {
        // Setting cs117 to "1" and saving an enabled trading tax setting for cas_recbill in this
        // org is what makes the reversal carry tax. The receiving type also allows part receiving.
        param("cas", org, "cs117", "1");
        DynamicObject recType = base("cas_receivingtype", "sale");
        recType.set("ispartreceivable", true);
        save(recType);
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("msbd_tradingtaxsetting");
        setting.set("org", org);
        setting.set("entity", "cas_recbill");
        setting.set("enable", true);
        save(setting);
        DynamicObject blue = RecFixture.recBill(org, cny);
        blue.set("receivingtype", recType);
        blue.set("sourcebilltype", "ar_finarbill");
        blue.set("actrecamt", dec("105"));
        blue.set("fee", dec("2"));
        blue.set("holdpaytax", dec("5"));
        // The amounts differ on purpose: receivable 100, actual 105, withheld tax 5 and fee 2. A
        // sign flip on the wrong field then shows up in the assertions.
        DynamicObject row = RecFixture.row(blue, "e_receivableamt", "100");
        row.set("e_actamt", dec("105"));
        row.set("e_holdpaytax", dec("5"));
        save(blue);
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("id", "cas_recbill");
        // The split record points at the blue bill and at its single row by pk. That is why both
        // are saved first, so they have ids.
        DynamicObject split = BusinessDataServiceHelper.newDynamicObject(TAX);
        split.set("bizbillentity", entity);
        split.set("bizbillid", blue.getPkValue());
        split.set("bizbillentryid", row.getPkValue());
        DynamicObject code = base("bd_taxcode", "W");
        code.set("collectionmethod", "dkdj");
        DynamicObject taxRow = split.getDynamicObjectCollection("tradingtaxrentry").addNew();
        taxRow.set("taxcode", save(code));
        taxRow.set("tax", dec("5"));
        taxRow.set("taxcalcype", "adv");
        save(split);
        // the receipt's taxsave saves the records it is given; receivingrec answers as told
        Registry.operation("cas_recbill/taxsave", (e, pks, option) -> {
            // The option carries a JSON map whose values are serialized split records. Each one is
            // rebuilt against the TAX entity type and saved, which is how the red bill's tax
            // record ends up in the store.
            Map<?, ?> records = SerializationUtils.fromJsonString(
                    option.getVariableValue("page_tracingtax_info"), Map.class);
            records.values().forEach(text -> save((DynamicObject) DataEntitySerializer.deSerializerFromString((String) text,
                    EntityMetadataCache.getDataEntityType(TAX), new DataEntityDeserializerOption())));
            return result(null);
        });
        // The text passed in becomes the receiving failure, so one fixture serves both the success
        // test and the failure test.
        Registry.operation("cas_recbill/receivingrec", (e, pks, option) -> result(receivingError));
        return blue;
    }

    @Test
    void dealReverseSavesARedBillWithFlippedAmountsAndReversedTax() {
        DynamicObject blue = taxedBlueBill(null);
        // The hot-record extension point receives the red bill before it is stored; the "red"
        // description read back later proves that it ran.
        Registry.plugin("kd.sdk.fi.cas.extpoint.recbill.IHotRecField", (IHotRecField) bill -> bill.set("description", "red"));
        Date bizDate = new Date();

        // Traced for the red bill: actrecamt 105 becomes -105, the unsettled amount is the negated
        // receivable, -100, and withheld tax 5 becomes -5 on both the header and the row.
        DynamicObject red = RecBillHepler.dealReverse(blue, bizDate);

        // The blue bill is marked "1" and the red bill "2". The red bill points back to the blue
        // one through both hotedrecvid and sourcebillid.
        assertEquals("1", BusinessDataServiceHelper.loadSingle(blue.getPkValue(), "cas_recbill").getString("hotaccount"));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(red.getPkValue(), "cas_recbill");
        assertEquals("2", stored.getString("hotaccount"));
        assertEquals(blue.getPkValue(), stored.getLong("hotedrecvid"));
        assertEquals(String.valueOf(blue.getPkValue()), stored.getString("sourcebillid"));
        assertTrue(stored.getString("billno").startsWith("cas_recbill-"));
        assertEquals("red", stored.getString("description"));
        assertEquals(dec("-105"), stored.getBigDecimal("actrecamt"));
        assertEquals(dec("-100"), stored.getBigDecimal("unsettleamount"));
        assertEquals(dec("-5"), stored.getBigDecimal("holdpaytax"));
        DynamicObject row = stored.getDynamicObjectCollection("entry").get(0);
        assertEquals(dec("-100"), row.getBigDecimal("e_unsettledamt"));
        assertEquals(dec("-5"), row.getBigDecimal("e_holdpaytax"));
        // the red split record is bound to the red bill's row and carries the blue record's split
        // (adv) tax negated
        DynamicObject redTax = BusinessDataServiceHelper.loadSingle(TAX, "id", new QFilter[]{new QFilter("bizbillid", "=", red.getPkValue())});
        assertEquals(row.getPkValue(), redTax.getLong("bizbillentryid"));
        assertEquals(dec("-5"), redTax.getDynamicObjectCollection("tradingtaxrentry").get(0).getBigDecimal("tax"));
        // The second argument of the first recorded receivingrec call is its OperateOption. It
        // must flag the run as a reversal and name the blue bill.
        OperateOption option = (OperateOption) Registry.calls("operation/cas_recbill/receivingrec").get(0)[1];
        assertEquals("true", option.getVariableValue("isHot"));
        assertEquals(String.valueOf(blue.getPkValue()), option.getVariableValue("blueBillId"));
    }

    @Test
    void aFailedReceivingThrowsItsMessageAndRemovesTheRedTax() {
        DynamicObject blue = taxedBlueBill("余额不足");

        // Uses the one-argument overload, with the receiving operation set up to fail with the
        // given message.
        KDBizException e = assertThrows(KDBizException.class, () -> RecBillHepler.dealReverse(blue));

        assertEquals("余额不足", e.getMessage());
        // The red bill stays saved with hotaccount "2"; only its split records are removed, while
        // the blue bill keeps its one record.
        List<DynamicObject> reds = QueryServiceHelper.query("cas_recbill", "id", new QFilter[]{
                new QFilter("hotaccount", "=", "2")});
        assertEquals(1, reds.size());
        assertTrue(taxRecords(reds.get(0).get("id")).isEmpty());
        assertEquals(1, taxRecords(blue.getPkValue()).size());
    }

    @Test
    void checkJournalDeletesTheBillsJournalsAndClearsTheBlueMark() {
        // cs105 is "1" for this org. With it, the red bill's bank journal is deleted and the blue
        // bill named by its sourcebillid loses its hotaccount mark.
        param("cas", org, "cs105", "1");
        DynamicObject blue = RecFixture.recBill(org, cny);
        blue.set("hotaccount", "1");
        save(blue);
        DynamicObject red = RecFixture.recBill(org, cny);
        red.set("sourcebillid", String.valueOf(blue.getPkValue()));
        save(red);
        DynamicObject journal = BusinessDataServiceHelper.newDynamicObject("cas_bankjournal");
        journal.set("sourcebilltype", "cas_recbill");
        journal.set("sourcebillid", red.getPkValue());
        save(journal);

        RecBillHepler.checkJournal(red);

        // A null filter returns every journal, so an empty list means the only journal, the one
        // sourced from the red bill, is gone.
        assertTrue(QueryServiceHelper.query("cas_bankjournal", "id", null).isEmpty());
        assertNull(BusinessDataServiceHelper.loadSingle(blue.getPkValue(), "cas_recbill").get("hotaccount"));
    }

    @Test
    void matchByNameTriesBaseDataThenInternalCompanyThenUsers() {
        // Names are looked up in order: a customer by its own name, then a supplier whose internal
        // company has the name, then a user. The customer hit comes back as a query row read by
        // "id", the others as loaded objects, and an unknown name gives null.
        DynamicObject customer = base("bd_customer", "Acme");
        DynamicObject inner = base("bos_org", "Inner");
        DynamicObject supplier = base("bd_supplier", "S1");
        supplier.set("internal_company", inner);
        save(supplier);
        DynamicObject user = base("bos_user", "Lee");

        assertEquals(customer.getPkValue(), RecBillHepler.matchByName(1L, "Acme").get("id"));
        assertEquals(supplier.getPkValue(), RecBillHepler.matchByName(1L, "Inner").getPkValue());
        assertEquals(user.getPkValue(), RecBillHepler.matchByName(1L, "Lee").getPkValue());
        assertNull(RecBillHepler.matchByName(1L, "Nobody"));
    }

    @Test
    void settlementCenterReceiptsPushTheirInnerBillAndFailuresThrow() {
        // Only a receiving type whose biztype is settlement-centre collection leads to the
        // pushifmrec operation.
        DynamicObject center = base("cas_receivingtype", "center");
        center.set("biztype", PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue());
        DynamicObject bill = RecFixture.recBill(org, cny);
        bill.set("receivingtype", save(center));
        save(bill);
        DynamicObject other = RecFixture.recBill(org, cny);
        other.set("receivingtype", base("cas_receivingtype", "sale"));
        Registry.operation("cas_recbill/pushifmrec", (e, pks, option) -> result("内部账户未开通"));

        // The bill with the sale type returns without any call, so the failing push is never
        // reached. The centre bill gets the push's error as its exception message.
        RecBillHepler.genIfmRecBill(other);
        assertTrue(Registry.calls("operation/cas_recbill/pushifmrec").isEmpty());
        assertEquals("内部账户未开通", assertThrows(KDBizException.class, () -> RecBillHepler.genIfmRecBill(bill)).getMessage());
    }

    @Test
    void errorTextIsTheOnlyMessageOrTheFirstFiveLines() {
        // Traced: one error and no success pk comes back as the bare message. Seven errors give
        // only E1 to E5, each followed by a newline. One error plus a success pk also takes the
        // newline form.
        OperationResult one = result("E1");
        OperationResult many = result("E1");
        for (int i = 2; i <= 7; i++) {
            many.addErrorInfo(new OperateErrorInfo("E" + i, (long) i));
        }
        OperationResult withSuccess = result("E1");
        withSuccess.getSuccessPkIds().add(2L);

        assertEquals("E1", RecBillHepler.decodeErrorMsg(one));
        assertEquals("E1\nE2\nE3\nE4\nE5\n", RecBillHepler.decodeErrorMsg(many));
        assertEquals("E1\n", RecBillHepler.decodeErrorMsg(withSuccess));
    }

    @Test
    void aDraftHasAReceiptOnlyWhenAPaidUnreversedBillHoldsIt() {
        // A receipt holds the draft through its draftbill entry. With billstatus D it counts; once
        // the same bill is marked hotaccount "1", the draft no longer has a receipt.
        DynamicObject draft = base("cdm_receivablebill", "D1");
        DynamicObject paid = RecFixture.recBill(org, cny);
        paid.set("billstatus", "D");
        paid.getDynamicObjectCollection("draftbill").addNew().set("fbasedataid", draft);
        save(paid);

        assertTrue(RecBillHepler.existsRecBill((Long) draft.getPkValue()));
        paid.set("hotaccount", "1");
        save(paid);
        assertFalse(RecBillHepler.existsRecBill((Long) draft.getPkValue()));
    }

    @Test
    void dealMatchInfoSetsTheMatchAmountsAndFlags() {
        param("cas", org, "cs1047", "true");
        // With cs1047 true, a claim-centre receipt paid by an org is flagged as related to another
        // flow, and its 100 goes into both matchamountrec and unmatchamountpay.
        DynamicObject claimed = RecFixture.recBill(org, cny);
        claimed.set("payertype", "bos_org");
        claimed.set("payer", org.getPkValue());
        claimed.set("sourcebilltype", "cas_claimcenterbill");
        claimed.set("actrecamt", dec("100"));
        DynamicObject fromDraft = RecFixture.recBill(org, cny);
        // A draft-trade receipt whose row names a payment bill as its core bill is not flagged as
        // related, and it gets match flag "8".
        fromDraft.set("sourcebilltype", "cdm_drafttradebill");
        fromDraft.set("actrecamt", dec("100"));
        fromDraft.getDynamicObjectCollection("entry").addNew().set("e_corebilltype", "cas_paybill");

        RecBillHepler.dealMatchInfo(claimed);
        RecBillHepler.dealMatchInfo(fromDraft);

        assertTrue(claimed.getBoolean("relateotherflow"));
        assertEquals(dec("100"), claimed.getBigDecimal("matchamountrec"));
        assertEquals(dec("100"), claimed.getBigDecimal("unmatchamountpay"));
        assertFalse(fromDraft.getBoolean("relateotherflow"));
        assertEquals("8", fromDraft.getString("matchflag"));
        claimed.set("bizfingerprint", "fp");
        RecBillHepler.clearBizFingerPrint(claimed);
        assertNull(claimed.get("bizfingerprint"));
    }

    @Test
    void writeBackErHandsTheReceiptsToTheExpenseModule() {
        // The same bill is passed twice. As a daily loan receipt on RECEIVE, it is written back to
        // er_dailyloanbill with operate receivingrec. After its source becomes ar_finarbill,
        // CANCELPAY writes it back to er_repaymentbill with operate cancelrec.
        DynamicObject loan = RecFixture.recBill(org, cny);
        loan.set("sourcebilltype", "er_dailyloanbill");
        save(loan);
        Set<DynamicObject> bills = new LinkedHashSet<>(List.of(loan));

        RecBillHepler.writeBackEr(bills, WriteBackOperateEnum.RECEIVE);
        loan.set("sourcebilltype", "ar_finarbill");
        RecBillHepler.writeBackEr(bills, WriteBackOperateEnum.CANCELPAY);

        // Each recorded call holds the target entity first and the parameter map second.
        List<Object[]> calls = Registry.calls("fi/er/RecWriteBackService/writeBack");
        assertEquals("er_dailyloanbill", calls.get(0)[0]);
        assertEquals("receivingrec", ((Map<?, ?>) calls.get(0)[1]).get("operate"));
        assertEquals("er_repaymentbill", calls.get(1)[0]);
        assertEquals("cancelrec", ((Map<?, ?>) calls.get(1)[1]).get("operate"));
    }

    @Test
    void billsAlreadyLinkedToTheirRepaymentAreLeftOut() {
        // Traced: linked has row source 7 and a saved relation to repayment 7, so it is dropped.
        // other has row source 8 but its relation is to 9, so it stays. plain has no rows and
        // stays.
        DynamicObject linked = RecFixture.recBill(org, cny);
        linked.getDynamicObjectCollection("entry").addNew().set("e_sourcebillid", 7L);
        DynamicObject other = RecFixture.recBill(org, cny);
        other.getDynamicObjectCollection("entry").addNew().set("e_sourcebillid", 8L);
        DynamicObject plain = RecFixture.recBill(org, cny);
        save(linked);
        save(other);
        save(plain);
        BFTrackerServiceHelper.saveRelation("cas_recbill", Set.of((Long) linked.getPkValue()), "er_repaymentbill", 7L);
        BFTrackerServiceHelper.saveRelation("cas_recbill", Set.of((Long) other.getPkValue()), "er_repaymentbill", 9L);

        List<Object> kept = RecBillHepler.getRecBillsNeedLinkErSource(new DynamicObject[]{linked, other, plain})
                .stream().map(DynamicObject::getPkValue).collect(Collectors.toList());

        // The kept bills also stay in their input order.
        assertEquals(List.of(other.getPkValue(), plain.getPkValue()), kept);
    }
}
