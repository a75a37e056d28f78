/*
 * RecPayDimHelper writes, checks and locks the dimension fields of receipt entries from the
 * dimension-transfer service's answer.
 */
package kd.fi.cas.business.helper;

import static kd.fi.cas.business.helper.RecFixture.base;
import static kd.fi.cas.business.helper.RecFixture.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.MemFormView;
import kd.bos.standin.Registry;
import kd.fi.cas.common.pojo.dim.DimValidateError;
import kd.fi.cas.common.pojo.dim.RecPayDimTransferResult;

class RecPayDimHelperTest {

    /**
     * Key under which Registry records the calls made to the dimension service; tests read the
     * recorded argument arrays back by it.
     */
    private static final String SERVICE = "bd/sbd/RecPayDimensionService/transferRecPayDimensionAsJson";

    @BeforeEach
    @SuppressWarnings("unchecked")
    void setUp() {
        RecFixture.reset();
        // the dimension service: dimension 1000 + core bill id, e_material 5000 + core entry id
        Registry.service("bd", "sbd", "RecPayDimensionService", "transferRecPayDimensionAsJson", args -> {
            // args[2] maps each core bill id to the set of its entry ids, and the handler builds
            // one successful result per core bill. For example, core bill 11 with entry 111 gives
            // dimension 1011 and, in table "entry", e_material 5111 for row 111.
            Map<Long, RecPayDimTransferResult> out = new HashMap<>();
            ((Map<Long, Set<Long>>) args[2]).forEach((coreId, entryIds) -> {
                RecPayDimTransferResult r = new RecPayDimTransferResult();
                r.setSuccess(true);
                r.setRecPayDimensionId(1000 + coreId);
                r.setDimFieldKeys(List.of("e_material"));
                Map<Long, Map<String, Long>> rows = new HashMap<>();
                entryIds.forEach(id -> rows.put(id, Map.of("e_material", 5000 + id)));
                r.setEntryValue(Map.of("entry", rows));
                out.put(coreId, r);
            });
            // The answer goes back as JSON text of the map keyed by core bill id, not as result
            // objects.
            return JSON.toJSONString(out);
        });
    }

    /**
     * The id is fixed at 7 so validation errors can be checked against it. sourcebilltype decides
     * whether the bill is handled at all, as the last test shows for cas_paybill.
     */
    private static DynamicObject bill(String sourceType) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
        bill.set("id", 7L);
        bill.set("sourcebilltype", sourceType);
        return bill;
    }

    /**
     * Each row points at a core bill and entry; these ids are what the handler in setUp turns into
     * dimension and material ids.
     */
    private static DynamicObject row(DynamicObject bill, String coreType, long coreId, long coreEntryId) {
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("e_corebilltype", coreType);
        row.set("e_corebillid", coreId);
        row.set("e_corebillentryid", coreEntryId);
        return row;
    }

    @Test
    void transferWritesTheIdsOfSupportedRows() {
        // Saves a dimension under id 1011, the id the handler returns for core bill 11, so the
        // helper can resolve the reference and its number D1011.
        rec("bd_recpaydimension", "id", 1011L, "number", "D1011");
        DynamicObject bill = bill("ar_finarbill");
        DynamicObject ar = row(bill, "ar_finarbill", 11L, 111L);
        // A row whose core bill type the helper does not handle; it is expected to stay untouched
        // and to be left out of the service call.
        DynamicObject other = row(bill, "xx_other", 12L, 121L);

        RecPayDimHelper.transferDimensionValues(new DynamicObject[]{bill});

        // 1000 + 11 = 1011 for the dimension, and 5000 + 111 = 5111 for the material below.
        assertEquals(1011L, ar.get("recdimension_id"));
        assertEquals("D1011", ar.getDynamicObject("recdimension").getString("number"));
        assertEquals(5111L, ar.get("e_material_id"));
        assertEquals(null, other.get("recdimension_id"));
        // In the first recorded call, args[0] is the receipt entity and args[1] the core bill type
        // of the rows sent.
        Object[] args = Registry.calls(SERVICE).get(0);
        assertEquals("cas_recbill", args[0]);
        assertEquals("ar_finarbill", args[1]);
    }

    @Test
    void validationListsTheDifferingFieldsOfEachRow() {
        DynamicObject bill = bill("ar_finarbill");
        DynamicObject same = row(bill, "ar_finarbill", 11L, 111L);
        // base saves with an id the store chooses, so this dimension is not 1011 and the row
        // differs on recdimension only. Its material, 5111 = 5000 + 111, matches.
        same.set("recdimension", base("bd_recpaydimension", "D1011"));
        same.set("e_material", rec("bd_material", "id", 5111L));
        DynamicObject differs = row(bill, "ar_finarbill", 11L, 112L);
        // This row has no dimension and material 1 instead of 5112, so both fields differ. Row
        // numbers in the errors are 1-based.
        differs.set("e_material", 1L);

        List<DimValidateError> errors = RecPayDimHelper.validateDimensionConsistency(new DynamicObject[]{bill});

        // the stand-in store numbers ids itself: the dimension saved above is not 1011
        assertEquals(2, errors.size());
        assertEquals(List.of("recdimension"), errors.get(0).getFieldNames());
        assertEquals(1, errors.get(0).getRowNo());
        assertEquals(List.of("recdimension", "e_material"), errors.get(1).getFieldNames());
        assertEquals(2, errors.get(1).getRowNo());
        assertEquals(7L, errors.get(1).getBillId());
    }

    @Test
    void lockedFieldsAreReplayedFromTheCachedMap() {
        DynamicObject bill = bill("ar_finarbill");
        row(bill, "ar_finarbill", 11L, 111L);
        row(bill, "xx_other", 12L, 121L);
        MemFormView view = new MemFormView(bill);

        Map<String, Boolean> lockMap = RecPayDimHelper.lockDimensionFields(view, view.getModel(), "entry");

        // Keys are "rowIndex|field" and false means disabled. Only row 0, whose core bill is
        // ar_finarbill, appears, so the xx_other row stays enabled.
        assertEquals(Map.of("0|recdimension", false, "0|e_material", false), lockMap);
        assertFalse(view.isEnabled(0, "e_material"));
        assertTrue(view.isEnabled(1, "e_material"));
        // A fresh view over the same bill starts with every field enabled; applyLockFields replays
        // the lock map from its JSON text.
        MemFormView reopened = new MemFormView(bill);
        RecPayDimHelper.applyLockFields(reopened, JSON.toJSONString(lockMap));
        assertFalse(reopened.isEnabled(0, "recdimension"));
        assertTrue(reopened.isEnabled(1, "recdimension"));
    }

    @Test
    void billsFromOtherSourcesAreNotLocked() {
        // A cas_paybill source gives an empty lock map and no service call, even though the row's
        // core bill is ar_finarbill.
        DynamicObject bill = bill("cas_paybill");
        row(bill, "ar_finarbill", 11L, 111L);
        MemFormView view = new MemFormView(bill);

        assertTrue(RecPayDimHelper.lockDimensionFields(view, view.getModel(), "entry").isEmpty());
        assertTrue(Registry.calls(SERVICE).isEmpty());
    }
}
