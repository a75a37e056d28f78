/*
 * TradingTaxHelper splits the withheld and self-declared trading tax of a sales contract
 * entry over receipt entries, in row order and across saved receipts, in the batch and the
 * form path.
 */
package kd.fi.cas.business.helper;

import static kd.fi.cas.business.helper.RecFixture.base;
import static kd.fi.cas.business.helper.RecFixture.dec;
import static kd.fi.cas.business.helper.RecFixture.param;
import static kd.fi.cas.business.helper.RecFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntityDeserializerOption;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.MemFormView;
import kd.bos.standin.Registry;

class TradingTaxHelperTest {

    /**
     * Base data, tax setting, contract and tax record built once per test in setUp and shared by
     * the receipts.
     */
    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject recType;
    private DynamicObject contract;
    private long contractEntryId;

    @BeforeEach
    void setUp() {
        RecFixture.reset();
        org = base("bos_org", "O1");
        cny = RecFixture.currency(2);
        // Sets the cash app's parameter cs117 to "1" for the org, as part of the org setup the
        // tests run with.
        param("cas", org, "cs117", "1");
        recType = base("cas_receivingtype", "sale");
        // The receiving type is marked ispartreceivable and saved again with that flag.
        recType.set("ispartreceivable", true);
        save(recType);
        // Enables trading tax for cas_recbill in the org.
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("msbd_tradingtaxsetting");
        setting.set("org", org);
        setting.set("entity", "cas_recbill");
        setting.set("enable", true);
        save(setting);
        contract = BusinessDataServiceHelper.newDynamicObject("conm_salcontract");
        contract.set("billno", "SC1");
        // A contract entry with 1000 amount and tax, the base of the split ratio.
        contract.getDynamicObjectCollection("billentry").addNew().set("amountandtax", dec("1000"));
        save(contract);
        // Read after the save because the store assigns entry ids on save.
        contractEntryId = contract.getDynamicObjectCollection("billentry").get(0).getLong("id");
        // the contract entry's tax: 60.05 withheld (dkdj), 30 self-declared (zxsb, output tax)
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        // The entity object's id names the contract entity, so the record is tied to
        // conm_salcontract bills.
        entity.set("id", "conm_salcontract");
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("msbd_tradingtaxrecord");
        record.set("bizbillentity", entity);
        record.set("bizbillid", contract.getPkValue());
        record.set("bizbillentryid", contractEntryId);
        record.set("currency", cny);
        taxEntry(record, taxCode("dkdj", null), "60.05");
        taxEntry(record, taxCode("zxsb", "xx"), "30");
        save(record);
    }

    private static DynamicObject taxCode(String method, String property) {
        DynamicObject code = base("bd_taxcode", method);
        code.set("collectionmethod", method);
        code.set("taxcodeproperty", property);
        return save(code);
    }

    private static void taxEntry(DynamicObject record, DynamicObject code, String tax) {
        DynamicObject e = record.getDynamicObjectCollection("tradingtaxrentry").addNew();
        e.set("taxcode", code);
        e.set("tax", dec(tax));
        // The contract record uses "noadv"; the split records built for receipts come back with
        // "adv", as the first test checks.
        e.set("taxcalcype", "noadv");
    }

    /** A saved receipt bill with one row per amount, each against the contract entry. */
    private DynamicObject receipt(String... amounts) {
        // recBill uses one currency as both currency and base currency with rate 1, so amounts
        // need no conversion.
        DynamicObject bill = RecFixture.recBill(org, cny);
        bill.set("receivingtype", recType);
        for (String amount : amounts) {
            DynamicObject row = RecFixture.row(bill, "e_receivableamt", amount);
            row.set("e_corebilltype", "conm_salcontract");
            row.set("e_corebillno", "SC1");
            row.set("e_corebillid", contract.getPkValue());
            // Every row points at the same contract entry, so all rows share one tax record.
            row.set("e_corebillentryid", contractEntryId);
        }
        return save(bill);
    }

    private static BigDecimal tax(DynamicObject bill, int row, String field) {
        return bill.getDynamicObjectCollection("entry").get(row).getBigDecimal(field);
    }

    /** Saves the split records, as the receipt's taxsave operation does. */
    private static void saveSplitRecords(Map<String, String> taxResults) {
        // Deserialises each split text as msbd_tradingtaxrecord and saves it, so a later
        // calculation sees the tax already taken.
        DataEntityDeserializerOption option = new DataEntityDeserializerOption();
        taxResults.values().forEach(text -> save((DynamicObject) DataEntitySerializer.deSerializerFromString(text,
                EntityMetadataCache.getDataEntityType("msbd_tradingtaxrecord"), option)));
    }

    @Test
    void calculateTaxSplitsByRateThenGivesTheLastRowTheRemainder() {
        DynamicObject bill = receipt("500", "500");

        // Results are keyed by receipt entry id as text, one per row.
        Map<String, String> results = TradingTaxHelper.calculateTax(List.of(bill));

        // 60.05 * 500 / 1000 = 30.025 -> 30.03, then 60.05 - 30.03
        assertEquals(dec("30.03"), tax(bill, 0, "e_holdpaytax"));
        // The last row gets the remainder: 60.05 - 30.03 = 30.02.
        assertEquals(dec("30.02"), tax(bill, 1, "e_holdpaytax"));
        // 30 * 500 / 1000 = 15.00 at the currency's 2 decimals.
        assertEquals(dec("15.00"), tax(bill, 0, "e_selfdeclaredtax"));
        assertEquals(dec("15.00"), tax(bill, 1, "e_selfdeclaredtax"));
        // Header totals are the row sums: 30.03 + 30.02 and 15.00 + 15.00.
        assertEquals(dec("60.05"), bill.getBigDecimal("holdpaytax"));
        assertEquals(dec("30.00"), bill.getBigDecimal("selfdeclaredtax"));
        // 实际收款 = 金额 + 统扣税
        assertEquals(dec("530.03"), tax(bill, 0, "e_actamt"));
        assertEquals(2, results.size());
        // Looks up the split of the second row by its entry id.
        DynamicObject split = (DynamicObject) DataEntitySerializer.deSerializerFromString(
                results.get(bill.getDynamicObjectCollection("entry").get(1).getString("id")),
                EntityMetadataCache.getDataEntityType("msbd_tradingtaxrecord"), new DataEntityDeserializerOption());
        assertEquals(bill.getPkValue(), split.getLong("bizbillid"));
        assertEquals("adv", split.getDynamicObjectCollection("tradingtaxrentry").get(0).getString("taxcalcype"));
    }

    @Test
    void aSecondReceiptTakesWhatTheFirstLeft() {
        DynamicObject first = receipt("500");
        // The first receipt takes 30.03; its splits are saved and the bill is saved again with the
        // row taxes set.
        saveSplitRecords(TradingTaxHelper.calculateTax(List.of(first)));
        save(first);
        DynamicObject second = receipt("500");

        TradingTaxHelper.calculateTax(List.of(second));

        assertEquals(dec("30.03"), tax(first, 0, "e_holdpaytax"));
        // The second receipt of 500 gets what the saved split left: 60.05 - 30.03 = 30.02.
        assertEquals(dec("30.02"), tax(second, 0, "e_holdpaytax"));
        // The self-declared tax is 30 - 15 = 15.00.
        assertEquals(dec("15.00"), tax(second, 0, "e_selfdeclaredtax"));
    }

    @Test
    void formPathSetsTheRowsCachesTheSplitsAndRefreshesTheView() {
        DynamicObject bill = receipt("500", "500");
        MemFormView view = new MemFormView(bill);
        // Puts "true" in the page cache under TRADING_TAX_PAGE_CACHE_KEY before the form path
        // runs.
        view.getPageCache().put(TradingTaxHelper.TRADING_TAX_PAGE_CACHE_KEY, "true");

        TradingTaxHelper.callSelectCoreBillBackFillTradingTax(view, 0, 2);

        // As in the batch path, the last row holds the 30.02 remainder.
        assertEquals(dec("30.02"), tax(bill, 1, "e_holdpaytax"));
        assertEquals(2, TradingTaxHelper.getAllTaxResultMap(view).size());
        // The form path is expected to leave no TAX_NOT_CAL_ACT_AMOUNT entry in the page cache.
        assertNull(view.getPageCache().get(TradingTaxHelper.TAX_NOT_CAL_ACT_AMOUNT));
        // Registry records exactly one refresh of the tax view.
        assertEquals(1, Registry.calls("taxview/refresh").size());
    }
}
