/*
 * Journal report printing: the report is simulated from the request map (filter values, the
 * accounts matched to the selected orgs and currencies, the query parameter cached under the page
 * id), run by the report's query and printed with the requested template to real files; a report
 * without rows prints nothing and a missing template is refused.
 */
package kd.fi.cas.business.service;

import static kd.fi.cas.business.helper.BalanceFixture.day;
import static kd.fi.cas.business.helper.BalanceFixture.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.MemDataSet;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;

class JournalRptDataServiceTest {

    /**
     * The form id of the bank journal report that the request names.
     */
    private static final String BANK_RPT = "cas_bankjournalformrpt";

    private DynamicObject o1;
    private DynamicObject o2;
    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject a1;
    /**
     * Every ReportQueryParam the report query receives, so tests can check the filter that was
     * built and how many times the query ran.
     */
    private final List<ReportQueryParam> queried = new ArrayList<>();

    @BeforeEach
    void setUp() {
        Store.reset();
        Registry.reset();
        o1 = rec("bos_org", "number", "O1", "name", "Org 1");
        o2 = rec("bos_org", "number", "O2", "name", "Org 2");
        cny = rec("bd_currency", "number", "CNY");
        usd = rec("bd_currency", "number", "USD");
        // A1 is opened by O1 in CNY and is also used by O2, A2 belongs to O2 in USD, and A3 is a
        // closed CNY account of O1.
        a1 = account("A1", o1, cny, o2, "normal");
        account("A2", o2, usd, null, "normal");
        account("A3", o1, cny, null, "closed");
        // The template type decides the print path: tplA is type A and tplB is type B.
        rec("bos_manageprinttpl", "printtplid", "tplA", "type", "A");
        rec("bos_manageprinttpl", "printtplid", "tplB", "type", "B");
        // the report module's query: one row per account node it is given
        Registry.plugin("report/" + BANK_RPT, (BiFunction<ReportQueryParam, Object, DataSet>) (param, nodes) -> {
            queried.add(param);
            List<Object[]> rows = new ArrayList<>();
            for (String node : JSON.parseArray((String) nodes, String.class)) {
                rows.add(new Object[]{node, 100});
            }
            return MemDataSet.of(Arrays.asList("node", "balance"), rows);
        });
    }

    private DynamicObject account(String number, DynamicObject org, DynamicObject currency, DynamicObject useOrg,
                                  String status) {
        // Built as a new business object so that the currency and use-org collections exist before
        // entries are added.
        DynamicObject a = BusinessDataServiceHelper.newDynamicObject("bd_accountbanks");
        a.set("number", number);
        a.set("name", number);
        a.set("company", org);
        a.set("openorg", org);
        a.set("acctstatus", status);
        a.getDynamicObjectCollection("currency").addNew().set("fbasedataid", currency);
        if (useOrg != null) {
            a.getDynamicObjectCollection("useorg").addNew().set("fbasedataid", useOrg);
        }
        Store.save(a);
        return a;
    }

    /**
     * Asks for both orgs, CNY only and closed accounts excluded, printed in zh_CN with the given
     * template; queryOrgType "org" or "openorg" changes which orgs an account is matched to.
     */
    private Map<String, Object> params(String template, String queryOrgType) {
        Map<String, Object> params = new HashMap<>();
        params.put("formid", BANK_RPT);
        params.put("printlang", "zh_CN");
        params.put("templateId", template);
        params.put("org", Arrays.asList(o1.getPkValue(), o2.getPkValue()));
        params.put("openorg", Arrays.asList(o1.getPkValue(), o2.getPkValue()));
        params.put("currency", Arrays.asList(cny.getPkValue()));
        params.put("queryorgtype", queryOrgType);
        params.put("iscontainclosed", false);
        return params;
    }

    private static String text(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    @Test
    void simulatesTheReportAndPrintsItToAFile() throws IOException {
        // Returns the paths of the files written, here a single file.
        Set<String> paths = new JournalRptDataService().getJournalRptDataFileUrl(params("tplA", "org"));

        assertEquals(1, paths.size());
        String printed = text(paths.iterator().next());
        assertTrue(printed.contains("template\ttplA"), printed);
        // Nodes have the form currency-account-org-number, and A1 appears once for its company O1
        // and once for its use org O2.
        assertTrue(printed.contains(cny.getPkValue() + "-" + a1.getPkValue() + "-" + o1.getPkValue() + "-A1\t100"), printed);
        assertTrue(printed.contains(cny.getPkValue() + "-" + a1.getPkValue() + "-" + o2.getPkValue() + "-A1\t100"), printed);
        // A2 is in USD and A3 is closed, so neither adds a node, and the file has six lines.
        assertEquals(6, printed.split("\n").length, printed);
        ReportQueryParam param = queried.get(0);
        // The query parameter carries the request's filter values plus a custom flag set to false.
        assertEquals("org", param.getFilter().getString("queryorgtype"));
        assertEquals(Boolean.FALSE, param.getCustomParam().get("isJournalHaveBalanceOrTransArchive"));
    }

    @Test
    void printsThroughThePrintWorkForTemplatesOfTypeB() throws IOException {
        // A type B template goes through the print work, whose output records the print language.
        Set<String> paths = new JournalRptDataService().getJournalRptDataFileUrl(params("tplB", "openorg"));

        String printed = text(paths.iterator().next());
        assertTrue(printed.contains("lang\tzh_CN"), printed);
        // With "openorg", A1 matches only through O1, the org that opened it, so there is one node
        // and the file has five lines.
        assertTrue(printed.contains("-" + a1.getPkValue() + "-" + o1.getPkValue() + "-A1"), printed);
        assertEquals(5, printed.split("\n").length, printed);
    }

    @Test
    void aReportWithoutRowsPrintsNothingAndAMissingTemplateIsRefused() {
        Map<String, Object> noAccounts = params("tplA", "org");
        // USD with O1 alone matches no account: the query still runs once, but nothing is printed
        // and no path is returned.
        noAccounts.put("currency", Arrays.asList(usd.getPkValue()));
        noAccounts.put("org", Arrays.asList(o1.getPkValue()));
        assertTrue(new JournalRptDataService().getJournalRptDataFileUrl(noAccounts).isEmpty());
        assertEquals(1, queried.size());
        assertTrue(Registry.calls("print").isEmpty());

        // A null template is refused with KDBizException only after the query has run, as the
        // second recorded query shows.
        assertThrows(KDBizException.class, () -> new JournalRptDataService().getJournalRptDataFileUrl(params(null, "org")));
        assertEquals(2, queried.size());
        assertTrue(Registry.calls("print").isEmpty());
    }

    @Test
    void withClosedAccountsTheOpenOnesAndThoseClosedSinceTheBeginDateArePrinted() throws IOException {
        // A4 was closed on 1 February, after the 1 January begin date, so it is printed when
        // closed accounts are included; A3 has no close date.
        DynamicObject a4 = account("A4", o1, cny, null, "closed");
        a4.set("closedate", day("2024-02-01"));
        Store.save(a4);
        Map<String, Object> params = params("tplA", "org");
        params.put("iscontainclosed", true);
        // The begin date is the date that a closed account's close date is checked against.
        params.put("begindate", day("2024-01-01"));

        String printed = text(new JournalRptDataService().getJournalRptDataFileUrl(params).iterator().next());

        assertTrue(printed.contains("-A1\t"), printed);
        assertTrue(printed.contains("-A4\t"), printed);
    }
}
