/*
 * Records for the balance and reconciliation tests: one org with a finished cash initialization
 * (periods Jan to Mar 2024, start Jan, current Mar), currency CNY, bank account A1 (initial journal
 * balance 1000, statement balance 800, month-start rows for Jan) and builders for journal and
 * statement lines.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;
import kd.fi.cas.business.Records;

public final class BalanceFixture extends Records {

    /**
     * These are filled by create(). account(), journal() and statement() read org, cny and acct,
     * so they only work on a fixture returned by create().
     */
    public DynamicObject org;
    public DynamicObject cny;
    public DynamicObject jan;
    public DynamicObject feb;
    public DynamicObject mar;
    public DynamicObject acct;
    public DynamicObject init;

    /** A saved record of the entity with the given property / value pairs. */
    public static DynamicObject rec(String entity, Object... kv) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            // Integer values become BigDecimal so amounts such as 300 fit decimal fields; other
            // values are set as given. kv must alternate name and value, because an odd length
            // reads past the array end.
            obj.set((String) kv[i], kv[i + 1] instanceof Integer ? new BigDecimal((Integer) kv[i + 1]) : kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    public static BalanceFixture create() {
        // Clears all records and registered services and runs as user 1, so every test starts from
        // the same state.
        Store.reset();
        Registry.reset();
        RequestContext.get().setUserId("1");
        BalanceFixture f = new BalanceFixture();
        f.org = rec("bos_org", "number", "O1", "name", "Org 1");
        f.cny = rec("bd_currency", "number", "CNY", "name", "RMB");
        DynamicObject type = rec("bd_periodtype", "number", "M");
        f.jan = f.period(type, "2024-01", "2024-01-01", "2024-01-31");
        f.feb = f.period(type, "2024-02", "2024-02-01", "2024-02-29");
        f.mar = f.period(type, "2024-03", "2024-03-01", "2024-03-31");
        // account() reads org and cny, so it must come after both are set.
        f.acct = f.account("A1", "6222001");
        // Built without rec() because the entrybank row has to be added before the single save.
        f.init = BusinessDataServiceHelper.newDynamicObject("cas_cashmgtinit");
        f.init.set("org", f.org);
        f.init.set("startperiod", f.jan);
        f.init.set("currentperiod", f.mar);
        f.init.set("isfinishinit", true);
        DynamicObject entry = f.init.getDynamicObjectCollection("entrybank").addNew();
        entry.set("bank_accountbank", f.acct);
        entry.set("bank_currency", f.cny);
        entry.set("bank_journalbalance", new BigDecimal("1000"));
        entry.set("bank_statementbalance", new BigDecimal("800"));
        SaveServiceHelper.save(new DynamicObject[]{f.init});
        // The January month-start rows repeat the initial balances: type "2" holds the journal's
        // 1000 and type "3" the statement's 800.
        rec("cas_journalbalance", "org", f.org, "period", f.jan, "accountbank", f.acct, "currency", f.cny, "type", "2",
                "monthstart", 1000);
        rec("cas_journalbalance", "org", f.org, "period", f.jan, "accountbank", f.acct, "currency", f.cny, "type", "3",
                "monthstart", 800);
        return f;
    }

    private DynamicObject period(DynamicObject type, String number, String begin, String end) {
        return rec("bd_period", "number", number, "name", number, "periodtype", type, "isadjustperiod", false,
                "begindate", day(begin), "enddate", day(end));
    }

    /** A bank account of the org in CNY. */
    public DynamicObject account(String number, String bankAccountNumber) {
        DynamicObject a = BusinessDataServiceHelper.newDynamicObject("bd_accountbanks");
        a.set("number", number);
        a.set("name", number);
        a.set("bankaccountnumber", bankAccountNumber);
        a.set("company", org);
        a.set("org", org);
        a.set("defaultcurrency", cny);
        a.getDynamicObjectCollection("currency").addNew().set("fbasedataid", cny);
        SaveServiceHelper.save(new DynamicObject[]{a});
        return a;
    }

    public DynamicObject journal(String date, int debit, int credit) {
        // Amounts are ints, so rec() turns them into BigDecimal. Each line is valid and unchecked,
        // with both dates set to the given day.
        return rec("cas_bankjournal", "org", org, "accountbank", acct, "currency", cny, "bookdate", day(date),
                "bizdate", day(date), "debitamount", debit, "creditamount", credit, "period", periodOf(date),
                "isvalid", true, "ischeck", false);
    }

    public DynamicObject statement(String date, int debit, int credit) {
        return rec("cas_bankstatement", "org", org, "accountbank", acct, "currency", cny, "bizdate", day(date),
                "debitamount", debit, "creditamount", credit, "period", periodOf(date), "isbank", true,
                "isvalid", true, "ischeck", false);
    }

    private DynamicObject periodOf(String date) {
        // Only 2024-01 and 2024-02 are told apart; any other date, even one outside 2024, falls
        // into March.
        return date.startsWith("2024-01") ? jan : date.startsWith("2024-02") ? feb : mar;
    }
}
