/*
 * Records for the journal tests: an org with its cash-management initialisation (periods
 * January to March 2024, current period February), parameters, bank and cash accounts, payment
 * bills and vouchers, all saved in the stand-in store.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;

final class JournalFixture {

    /**
     * The records every journal test builds on; a new fixture per test gives each test fresh ones.
     */
    DynamicObject org;
    DynamicObject jan;
    DynamicObject feb;
    DynamicObject mar;
    DynamicObject init;
    DynamicObject bank;
    DynamicObject cash;
    DynamicObject cny;

    JournalFixture() {
        // Clears the store and registry first, so records, plugins and service calls of earlier
        // tests are gone.
        Store.reset();
        Registry.reset();
        cny = save("bd_currency", "number", "CNY");
        org = save("bos_org", "name", "资金组织A");
        DynamicObject type = save("bd_periodtype", "number", "month");
        // Month periods Jan to March 2024 of one period type; February ends on the 29th.
        jan = save("bd_period", "periodtype", type, "begindate", d("2024-01-01"), "enddate", d("2024-01-31"));
        feb = save("bd_period", "periodtype", type, "begindate", d("2024-02-01"), "enddate", d("2024-02-29"));
        mar = save("bd_period", "periodtype", type, "begindate", d("2024-03-01"), "enddate", d("2024-03-31"));
        // Cash initialisation for the org: starts in January, current period February, with init
        // finished.
        init = save("cas_cashmgtinit", "org", org, "periodtype", type, "startperiod", jan, "currentperiod", feb,
                "standardcurrency", cny, "isfinishinit", true);
        // The bank account belongs to the org with status normal. The cash account has closestatus
        // "0", and a test closes it with "1".
        bank = save("bd_accountbanks", "number", "6222001", "openorg", org, "acctstatus", "normal");
        cash = save("cas_accountcash", "number", "XJ001", "closestatus", "0");
    }

    static Date d(String day) {
        // Midnight in the system default zone, so dates built here compare equal to others built
        // by d().
        return Date.from(LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * pairs alternate field name and value. An odd count throws at pairs[i + 1], and a non-String
     * name fails the cast.
     */
    static DynamicObject save(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    static DynamicObject load(DynamicObject obj) {
        // Reloads by primary key from the entity named by the object's own type.
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    /**
     * Each key and value pair becomes its own bos_sysparameter record of app "cas" for the
     * fixture's org.
     */
    void params(Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            save("bos_sysparameter", "appid", "cas", "orgid", org.getPkValue(), "key", pairs[i], "value", pairs[i + 1]);
        }
    }

    /** A paid payment bill on a bank (or cash) account with one entry. */
    DynamicObject payBill(String billno, DynamicObject account, String amount, String bizDate) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        bill.set("billno", billno);
        bill.set("org", org);
        // Status "D", the paid state the booking tests rely on.
        bill.set("billstatus", "D");
        // Compared by identity: only the fixture's own cash object goes to payeracctcash, and any
        // other account goes to payeracctbank.
        bill.set(account == cash ? "payeracctcash" : "payeracctbank", account);
        bill.set("currency", cny);
        bill.set("actpayamt", new BigDecimal(amount));
        bill.set("localamt", new BigDecimal(amount));
        bill.set("bizdate", d(bizDate));
        bill.set("payeename", "供应商甲");
        DynamicObject entry = bill.getDynamicObjectCollection("entry").addNew();
        entry.set("e_actamt", new BigDecimal(amount));
        entry.set("e_localamt", new BigDecimal(amount));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // Returns a reloaded copy, so later changes to the returned bill are not saved unless
        // saved again.
        return load(bill);
    }

    /** A voucher with entries given as {account, assgrp value or null, debit, credit}. */
    DynamicObject voucher(String billno, String ischeck, Object[]... entries) {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        voucher.set("billno", billno);
        voucher.set("org", org);
        voucher.set("ischeck", ischeck);
        // Both dates fall in February, the current period.
        voucher.set("bizdate", d("2024-02-10"));
        voucher.set("bookeddate", d("2024-02-10"));
        for (Object[] e : entries) {
            DynamicObject entry = voucher.getDynamicObjectCollection("entries").addNew();
            entry.set("account", e[0]);
            // A non-null e[1] is saved as a gl_assgrp record. e[2] and e[3] must be Strings and
            // fill both original and local amounts.
            entry.set("assgrp", e[1] == null ? null : save("gl_assgrp", "value", e[1]));
            entry.set("currency", cny);
            entry.set("debitori", new BigDecimal((String) e[2]));
            entry.set("debitlocal", new BigDecimal((String) e[2]));
            entry.set("creditori", new BigDecimal((String) e[3]));
            entry.set("creditlocal", new BigDecimal((String) e[3]));
        }
        SaveServiceHelper.save(new DynamicObject[]{voucher});
        return voucher;
    }

    static DynamicObject account(String kind) {
        // isbank and iscash follow from kind, so any kind but "bank" or "cash" gives an account
        // with neither flag.
        return save("bd_accountview", "number", kind, "isbank", "bank".equals(kind), "iscash", "cash".equals(kind));
    }

    static List<DynamicObject> journals(String entity) {
        // Every saved record of the entity, in store order; the tests count journals with it.
        return Store.records(entity);
    }
}
