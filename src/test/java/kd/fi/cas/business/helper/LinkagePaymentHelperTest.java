/*
 * LinkagePaymentHelper.setPayBillInnerAccountInfo takes the inner and parent accounts of the
 * first am_linkpayrelation row whose serialized condition the bill meets, else the default row.
 */
package kd.fi.cas.business.helper;

import static kd.fi.cas.business.helper.PayFixture.currency;
import static kd.fi.cas.business.helper.PayFixture.dec;
import static kd.fi.cas.business.helper.PayFixture.obj;
import static kd.fi.cas.business.helper.PayFixture.rec;
import static kd.fi.cas.business.helper.PayFixture.row;
import static kd.fi.cas.business.helper.PayFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Builds one enabled am_linkpayrelation for CNY whose rows, in order, are another account's
 * default row, this account's default row with a filter no positive bill meets, and this account's
 * row for amounts of at least 1000 paid by settlement type LK. Each test passes a cas_paybill of
 * that account to setPayBillInnerAccountInfo and reads inneraccount and parentacct off the bill
 * itself. A 5000 LK bill takes the last row, and a 200 bill falls back to this account's default
 * row. A bill of settlement type "6" and a bill that already has a parent account are left
 * untouched.
 */
class LinkagePaymentHelperTest {

    private DynamicObject cny;
    private DynamicObject account;
    private DynamicObject linkage;
    private DynamicObject bigInner;
    private DynamicObject defaultInner;
    private DynamicObject parent;

    @BeforeEach
    void setUp() {
        PayFixture.reset();
        cny = currency("CNY");
        account = rec("bd_accountbanks", "bankaccountnumber", "6222");
        // The LK settlement type, with settlementtype "9" and is_linkage_payment set, is the one
        // the last row's filter names.
        linkage = rec("bd_settlementtype", "number", "LK", "settlementtype", "9", "is_linkage_payment", true);
        bigInner = rec("am_accountbank", "number", "IN-BIG");
        defaultInner = rec("am_accountbank", "number", "IN-DEF");
        parent = rec("bd_accountbanks", "bankaccountnumber", "PARENT");
        DynamicObject relation = obj("am_linkpayrelation", "currency", cny, "acctpaymodel", "0", "enable", true);
        // another account's default row, which a bill of this account never takes
        row(relation, "entryentity", "e_account", rec("bd_accountbanks", "bankaccountnumber", "OTHER"),
                "e_internalacct", rec("am_accountbank", "number", "IN-OTHER"), "e_default", true);
        // This account's default row: its filter "actpayamt < 0" fails for both bills used here,
        // yet the 200 bill still falls back to it because it is the default.
        row(relation, "entryentity", "e_account", account, "e_internalacct", defaultInner, "e_parentacct", parent,
                "e_default", true, "e_datafilter", "{\"expression\":\"actpayamt < 0\"}");
        // Row order matters: the default row above is checked first but fails for 5000, so this
        // row is the first match.
        row(relation, "entryentity", "e_account", account, "e_internalacct", bigInner, "e_parentacct", parent,
                "e_datafilter", "{\"expression\":\"actpayamt >= 1000 and settletype.number = 'LK'\"}");
        save(relation);
    }

    /**
     * Each bill pays from the same account in CNY, so only settlement type and amount decide which
     * row applies.
     */
    private DynamicObject bill(DynamicObject settleType, String amount) {
        return obj("cas_paybill", "settletype", settleType, "payeracctbank", account, "currency", cny,
                "actpayamt", dec(amount));
    }

    @Test
    void theFirstMatchingRowGivesInnerAndParentAccounts() {
        // 5000 meets "actpayamt >= 1000", and its settlement type number is LK.
        DynamicObject bill = bill(linkage, "5000");

        LinkagePaymentHelper.setPayBillInnerAccountInfo(bill);

        assertEquals(bigInner.getPkValue(), bill.getDynamicObject("inneraccount").getPkValue());
        assertEquals(parent.getPkValue(), bill.getDynamicObject("parentacct").getPkValue());
    }

    @Test
    void noMatchingRowFallsBackToTheDefaultRow() {
        // 200 fails the 1000 threshold and the default row's own filter fails too, so the default
        // is taken as a fallback without its filter being met.
        DynamicObject bill = bill(linkage, "200");

        LinkagePaymentHelper.setPayBillInnerAccountInfo(bill);

        // The default row of the bill's own account wins over the other account's default row,
        // which comes earlier in the entry.
        assertEquals(defaultInner.getPkValue(), bill.getDynamicObject("inneraccount").getPkValue());
    }

    @Test
    void ineligibleBillsAndBillsWithAParentAccountAreLeftAlone() {
        // Settlement type "6" with is_linkage_payment still set shows that this flag alone does
        // not make a bill eligible.
        DynamicObject bank = rec("bd_settlementtype", "number", "BK", "settlementtype", "6", "is_linkage_payment", true);
        DynamicObject bankBill = bill(bank, "5000");
        DynamicObject withParent = bill(linkage, "5000");
        // A bill that already names a parent account, which it must keep.
        withParent.set("parentacct", account);

        LinkagePaymentHelper.setPayBillInnerAccountInfo(bankBill);
        LinkagePaymentHelper.setPayBillInnerAccountInfo(withParent);

        assertNull(bankBill.get("inneraccount"));
        assertNull(withParent.get("inneraccount"));
        // parentacct is still the payer account that was set before the call.
        assertEquals(account.getPkValue(), withParent.getDynamicObject("parentacct").getPkValue());
    }
}
