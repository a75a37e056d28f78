/*
 * The bank / voucher check permission upgrade runs as the upgrade runner runs it after the SQL
 * file: whoever holds the old permission item of the form is granted the new one, and a
 * warning-level success is reported.
 */
package kd.fi.cas.business.upgrade.vccheck;

import static kd.fi.cas.business.Records.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cas.business.Records;

class BankVcCheckPermUpgradeServiceTest {

    @BeforeEach
    void setUp() {
        Records.reset();
    }

    @Test
    void afterTheSqlTheNewPermissionItemIsAppendedToTheOldItemsHolders() {
        rec("perm_userperm", "user", 11L, "org", 21L, "entitynum", "cas_bankvccheck", "permitem", "4730fc9f000008ae");
        rec("perm_userperm", "user", 12L, "org", 21L, "entitynum", "cas_bankvccheck", "permitem", "other");
        IUpgradeService hook = new BankVcCheckPermUpgradeService();

        UpgradeResult result = hook.afterExecuteSqlWithResult("1.0", "1", "sys", "cas.sql");

        assertTrue(result.isSuccess());
        assertEquals("warning", result.getEl());
        assertEquals(1, PermissionServiceHelper.checkPermission(11L, 21L, "cas", "cas_bankvccheck", "53T63OPCBKNF"));
        assertEquals(0, PermissionServiceHelper.checkPermission(12L, 21L, "cas", "cas_bankvccheck", "53T63OPCBKNF"));
    }
}
