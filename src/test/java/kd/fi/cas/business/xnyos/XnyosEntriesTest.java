/*
 * The licence check and the host's entries it guards: the check refuses, so every entry does
 * nothing; behind it, the business-rule action (validator, transfer status, hand-over to the
 * transfer) and the two event handlers run on records in the tenants' stores.
 */
package kd.fi.cas.business.xnyos;

import static kd.fi.cas.business.xnyos.XnyosFixture.MAIN;
import static kd.fi.cas.business.xnyos.XnyosFixture.SUB;
import static kd.fi.cas.business.xnyos.XnyosFixture.bill;
import static kd.fi.cas.business.xnyos.XnyosFixture.in;
import static kd.fi.cas.business.xnyos.XnyosFixture.licenceAsks;
import static kd.fi.cas.business.xnyos.XnyosFixture.save;
import static kd.fi.cas.business.xnyos.XnyosFixture.setting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;
import kd.bos.standin.Tenants;
import kd.fi.cas.business.xnyos.service.BillTransDoXnyos;
import kd.fi.cas.business.xnyos.service.BillTransSetService;
import kd.fi.cas.xnyos.entity.BillTransSetEntity;

/**
 * The first case drives the plain entries with the licence refused. The later cases call the
 * *Licensed forms, which leave licenceAsks() untouched unless they hand work on to a plain entry
 * such as doTransfer.
 */
class XnyosEntriesTest {

    @BeforeEach
    void setUp() {
        XnyosFixture.reset();
    }

    /**
     * Ids are turned into strings because that is how the event carries them. The handlers parse
     * them back, so a non-numeric id throws (see the last assert of the transfer-event case).
     */
    private static EntityEvent event(String entity, String op, Object... ids) {
        return new EntityEvent(entity, op, Arrays.stream(ids).map(String::valueOf).collect(java.util.stream.Collectors.toList()));
    }

    /**
     * Builds an action bound to the entity's metadata, whose meta "key" is the operation key
     * passed in; each case builds a new one.
     */
    private static BillTransActionXnyos action(String entity, String opKey) {
        BillTransActionXnyos action = new BillTransActionXnyos();
        Map<String, Object> meta = new HashMap<>();
        meta.put("key", opKey);
        action.initialize(EntityMetadataCache.getDataEntityType(entity), meta, OperateOption.create());
        return action;
    }

    @Test
    void licenceCheckRefusesAndEveryGuardedEntryDoesNothing() {
        // A save row that pushes but has no target operation, so an entry that was let through
        // would have something to do.
        setting("cas_paybill", true, false, new Object[]{"save", false, true, ""});
        DynamicObject pay = save(bill("cas_paybill", XnyosFixture.subOrg, "P1", "A"));
        in(SUB, () -> save(bill("cas_paybill", XnyosFixture.subOrgInSub, "S1", "A")));

        // The check refuses, and exactly one licence request is recorded for it.
        assertFalse(XnyosLicenseCheck.checkLicense());
        assertEquals(1, licenceAsks());

        BillTransSetEntity set = BillTransSetService.getInstance().getBillTransSetEntity("save", "cas_paybill", false);
        // Each of the four plain entries is reached here: the transfer, the action's validator
        // hook and status hook, and the pay-setting handler in SUB.
        BillTransDoXnyos.getInstance().doTransfer(set, new DynamicObject[]{pay}, false);
        BillTransActionXnyos action = action("cas_paybill", "save");
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        action.onAddValidators(validators);
        action.beforeExecuteOperationTransaction(new BeforeOperationArgs("save", new DynamicObject[]{pay}));
        in(SUB, () -> new CasTenantPaySetEventHandle().handleEvent(event("cas_paybill", "save", pay.getPkValue())));

        // None of them acted: there is no validator, no cross-tenant link, transstatus is still
        // "", and there is no pay setting in SUB.
        assertTrue(validators.getValidators().isEmpty());
        assertTrue(Tenants.links().isEmpty());
        assertEquals("", BusinessDataServiceHelper.loadSingle(pay.getPkValue(), "cas_paybill").getString("transstatus"));
        assertTrue(in(SUB, () -> Store.records("cas_tenantpayset")).isEmpty());
    }

    @Test
    void actionRegistersValidatorMarksSentBillsAndHandsAsyncSettingsToTransfer() {
        // An asynchronous setting with an audit row that pushes and runs audit on the target.
        setting("cas_paybill", true, true, new Object[]{"audit", false, true, "audit"});
        DynamicObject toSub = save(bill("cas_paybill", XnyosFixture.subOrg, "P1", "B"));
        DynamicObject own = save(bill("cas_paybill", XnyosFixture.mainOrg, "P2", "B"));
        DynamicObject[] bills = {toSub, own};
        BillTransActionXnyos action = action("cas_paybill", "audit");

        PreparePropertysEventArgs fields = new PreparePropertysEventArgs();
        // The only field asked for is "org", the orgfield the fixture puts into every setting.
        action.onPreparePropertys(fields);
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        // Registers BillTransXnyosValidator first and sets the option ischeckctbotplk to "false"
        // on the action.
        action.addValidatorsLicensed(validators);
        action.updateTransStatusLicensed(new BeforeOperationArgs("audit", bills));

        assertEquals(Collections.singletonList("org"), fields.getFieldKeys());
        assertTrue(validators.getValidators().get(0) instanceof BillTransXnyosValidator);
        assertEquals("false", action.getOption().getVariableValue("ischeckctbotplk"));
        // Only the bill whose org S01 belongs to SUB is marked "3". The MAIN-org bill is not sent
        // and keeps "".
        assertEquals("3", BusinessDataServiceHelper.loadSingle(toSub.getPkValue(), "cas_paybill").getString("transstatus"));
        assertEquals("", BusinessDataServiceHelper.loadSingle(own.getPkValue(), "cas_paybill").getString("transstatus"));

        // A cancelpay operation clears the mark back to "".
        action.updateTransStatusLicensed(new BeforeOperationArgs("cancelpay", bills));
        assertEquals("", BusinessDataServiceHelper.loadSingle(toSub.getPkValue(), "cas_paybill").getString("transstatus"));

        // asynchronous: handed to BillTransDoXnyos.doTransfer (which asks the licence again); synchronous: not
        action.transferLicensed(new BeginOperationTransactionArgs("audit", bills));
        // One request: the asynchronous path went through the plain doTransfer, while the
        // *Licensed calls above asked nothing.
        assertEquals(1, licenceAsks());
        // Rewrites every stored setting with async false, so an action built afterwards reads a
        // synchronous setting.
        Store.records("cas_billtransset").forEach(s -> {
            DynamicObject sync = Store.copy(s);
            sync.set("async", false);
            save(sync);
        });
        BillTransActionXnyos syncAction = action("cas_paybill", "audit");
        syncAction.addValidatorsLicensed(new AddValidatorsEventArgs());
        syncAction.transferLicensed(new BeginOperationTransactionArgs("audit", bills));
        // Still one, so the synchronous path never reached doTransfer.
        assertEquals(1, licenceAsks());
    }

    @Test
    void actionWithoutSettingRegistersAnEmptyValidatorAndChangesNoStatus() {
        DynamicObject toSub = save(bill("cas_paybill", XnyosFixture.subOrg, "P1", "B"));
        BillTransActionXnyos action = action("cas_paybill", "audit");
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();

        // Even with no setting saved, a validator is registered, so get(0) below exists.
        action.addValidatorsLicensed(validators);
        action.updateTransStatusLicensed(new BeforeOperationArgs("audit", new DynamicObject[]{toSub}));
        validators.getValidators().get(0).setOperateKey("pay");
        // The validator is run under op key "pay" and finds no errors, and the bill's transstatus
        // stays "".
        validators.getValidators().get(0).validate();

        assertTrue(validators.getValidators().get(0).getValidateResult().getAllErrorInfo().isEmpty());
        assertEquals("", BusinessDataServiceHelper.loadSingle(toSub.getPkValue(), "cas_paybill").getString("transstatus"));
    }

    /** Records which setting the handler asks for. */
    static class ProbeHandle extends BillTransXnyosEventHandle {
        /**
         * Stays null until getBillTransSet is called, which separates a skipped event from one
         * that went on to look up its setting.
         */
        String asked;

        @Override
        protected BillTransSetEntity getBillTransSet(String formId, String opKey) {
            asked = formId + "/" + opKey;
            return super.getBillTransSet(formId, opKey);
        }
    }

    @Test
    void transferEventInSubTenantLoadsItsBillsAndHandsThemToTransferButErpTenantIsSkipped() {
        DynamicObject subBill = in(SUB, () -> save(bill("cas_paybill", XnyosFixture.subOrgInSub, "S1", "C")));
        ProbeHandle inSub = new ProbeHandle();
        // In SUB, the handler loads the bill and asks for the cas_paybill/audit setting before
        // handing over to the transfer.
        in(SUB, () -> inSub.handleEventLicensed(event("cas_paybill", "audit", subBill.getPkValue())));
        assertEquals("cas_paybill/audit", inSub.asked);
        // The hand-over to the transfer makes the one licence request.
        assertEquals(1, licenceAsks());

        ProbeHandle unknown = new ProbeHandle();
        in(SUB, () -> unknown.handleEventLicensed(event("cas_paybill", "audit", 42L)));
        // Id 42 has no bill in SUB, so the handler stops before looking up any setting.
        assertNull(unknown.asked);

        ProbeHandle inErp = new ProbeHandle();
        // Called in MAIN, which is the ERP tenant in the fixture, so the handler is skipped and
        // asks for nothing.
        inErp.handleEventLicensed(event("cas_paybill", "audit", subBill.getPkValue()));
        assertNull(inErp.asked);
        assertEquals(1, licenceAsks());

        // A non-numeric id throws NumberFormatException instead of being ignored.
        assertThrows(NumberFormatException.class, () -> in(SUB, () -> inSub.handleEventLicensed(event("cas_paybill", "audit", "x"))));
    }

    @Test
    void paySetEventCreatesTheSettingOnceInNonErpTenantOnly() {
        CasTenantPaySetEventHandle handle = new CasTenantPaySetEventHandle();
        // The second event in SUB finds the setting already there and adds none, so repeated
        // events leave one record and one log.
        in(SUB, () -> handle.handleEventLicensed(event("cas_paybill", "save", 1L)));
        in(SUB, () -> handle.handleEventLicensed(event("cas_paybill", "save", 2L)));
        // In MAIN, the ERP tenant, no setting is created, as the last assert checks against MAIN's
        // store.
        handle.handleEventLicensed(event("cas_paybill", "save", 3L));

        // SUB's own ctsy_tenant record for "sub"; the new setting must point at it.
        DynamicObject subTenant = in(SUB, () -> Store.records("ctsy_tenant").stream()
                .filter(t -> "sub".equals(t.getString("tenantid"))).findFirst().get());
        assertEquals(1, in(SUB, () -> Store.records("cas_tenantpayset")).size());
        assertEquals(1, in(SUB, () -> Store.records("cas_tenantpayset_inertlog")).size());
        DynamicObject paySet = in(SUB, () -> Store.copy(Store.records("cas_tenantpayset").get(0)));
        assertEquals(subTenant.getPkValue(), paySet.getDynamicObject("tenant").getPkValue());
        assertEquals("1", paySet.getString("allowpay"));
        assertEquals("A", paySet.getString("status"));
        assertTrue(Store.records("cas_tenantpayset").isEmpty());
    }
}
