/*
 * VisibleVirtualAcctHelper's filters drop virtual accounts (and the inner accounts of orgs
 * that hide them) by a "not in" list, or pass everything with "1=1"; checkVirtualAcct tells a
 * virtual bank category or account.
 */
package kd.fi.cas.business.helper;

import static kd.fi.cas.business.helper.PayFixture.param;
import static kd.fi.cas.business.helper.PayFixture.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class VisibleVirtualAcctHelperTest {

    private DynamicObject hiding;
    private DynamicObject plain;
    private DynamicObject virtual;
    private DynamicObject hidingInner;
    private DynamicObject plainInner;
    private DynamicObject bank;

    @BeforeEach
    void setUp() {
        PayFixture.reset();
        hiding = rec("bos_org", "number", "HIDE");
        plain = rec("bos_org", "number", "SHOW");
        // HIDE has isshowinternalaccount false and SHOW has it true; the filters read this per
        // org.
        param(hiding, "isshowinternalaccount", false);
        param(plain, "isshowinternalaccount", true);
        // A virtual account V1 under SHOW; it is dropped whatever the org's setting.
        virtual = rec("bd_accountbanks", "bankaccountnumber", "V1", "isvirtual", true, "company", plain);
        // I1 has finorgtype "1" under HIDE, and the tests expect it dropped whenever HIDE's
        // setting applies.
        hidingInner = rec("bd_accountbanks", "bankaccountnumber", "I1", "finorgtype", "1", "company", hiding);
        plainInner = rec("bd_accountbanks", "bankaccountnumber", "I2", "finorgtype", "1", "company", plain);
        // B1 has finorgtype "0", so it is kept even under HIDE.
        bank = rec("bd_accountbanks", "bankaccountnumber", "B1", "finorgtype", "0", "company", hiding);
    }

    /**
     * Runs the filter against bd_accountbanks and returns the kept account numbers in store order.
     */
    private static List<String> kept(QFilter filter) {
        return QueryServiceHelper.query("bd_accountbanks", "bankaccountnumber", new QFilter[]{filter}).stream()
                .map(row -> row.getString("bankaccountnumber")).collect(Collectors.toList());
    }

    @Test
    void filtersDropVirtualAndHiddenInnerAccounts() {
        // Only V1 is dropped.
        assertEquals(List.of("I1", "I2", "B1"), kept(VisibleVirtualAcctHelper.notVirtualAcctQf()));
        List<Long> orgs = List.of(hiding.getLong("id"), plain.getLong("id"));
        // With both orgs, I1 is also dropped because HIDE hides inner accounts. I2 is kept because
        // SHOW shows them.
        assertEquals(List.of("I2", "B1"), kept(VisibleVirtualAcctHelper.notVirtualAcctAndInnerAccountToBillQf(orgs, "id")));

        rec("bd_bankcgsetting", "number", "BC-9999");
        DynamicObject normalCate = rec("bd_bankcgsetting", "number", "BC-0001");
        // The category found by number BC-9999 is expected to count as virtual and BC-0001 not.
        assertTrue(VisibleVirtualAcctHelper.checkVirtualAcct(QueryServiceHelper
                .queryOne("bd_bankcgsetting", "id", new QFilter[]{new QFilter("number", "=", "BC-9999")}).getLong("id")));
        assertFalse(VisibleVirtualAcctHelper.checkVirtualAcct(normalCate.getLong("id")));
        assertTrue(VisibleVirtualAcctHelper.checkVirtualAcct(virtual));
        assertFalse(VisibleVirtualAcctHelper.checkVirtualAcct(bank));
    }

    @Test
    void withNothingToHideTheFilterIsOneEqualsOne() {
        // A second reset leaves one plain account and no org parameters, so neither filter has
        // anything to drop and both are "1=1".
        PayFixture.reset();
        rec("bd_accountbanks", "bankaccountnumber", "B1");

        assertEquals("1=1", VisibleVirtualAcctHelper.notVirtualAcctQf().toString());
        assertEquals("1=1", VisibleVirtualAcctHelper.notVirtualBankQf().toString());
    }

    @Test
    void listFilterTakesTheMainOrgElseTheUsersPermittedOrgs() {
        List<Long> mainOrgs = new ArrayList<>(List.of(plain.getLong("id")));
        // The main-org filter names SHOW only, so I1 under HIDE is kept: only the main org's
        // setting counts.
        SetFilterEvent withMainOrg = new SetFilterEvent(new BillList("cas_paybill"), new QFilter("org", "in", mainOrgs));
        assertEquals(List.of("I1", "I2", "B1"), kept(VisibleVirtualAcctHelper.notVirtualAcctAndInnerAccountToBillQf(withMainOrg, null, "id")));

        // Gives the current user a cas_paybill permission on HIDE. With no main-org filter, the
        // helper is expected to take the user's permitted orgs, with app "cas" from the show
        // parameter, and so drop I1.
        rec("perm_userperm", "user", RequestContext.get().getCurrUserId(), "org", hiding, "entitynum", "cas_paybill",
                "permitem", "47150e89000000ac");
        FormShowParameter show = new FormShowParameter();
        show.setAppId("cas");
        // A null filter means the list has no main org.
        SetFilterEvent noMainOrg = new SetFilterEvent(new BillList("cas_paybill"), null);
        assertEquals(List.of("I2", "B1"), kept(VisibleVirtualAcctHelper.notVirtualAcctAndInnerAccountToBillQf(noMainOrg, () -> show, "id")));
    }
}
