/*
 * The bank / voucher check permission upgrade runs as the upgrade runner runs it after the SQL
 * file: the new permission item is appended after the old one and a warning-level success is
 * reported.
 */
package kd.fi.cas.business.upgrade.vccheck;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.permission.constant.PermApiConst;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.standin.Registry;
import kd.fi.cas.business.Records;

class BankVcCheckPermUpgradeServiceTest {

    @BeforeEach
    void setUp() {
        Records.reset();
    }

    @Test
    void afterTheSqlTheNewPermissionItemIsAppended() {
        IUpgradeService hook = new BankVcCheckPermUpgradeService();

        UpgradeResult result = hook.afterExecuteSqlWithResult("1.0", "1", "sys", "cas.sql");

        assertTrue(result.isSuccess());
        assertEquals("warning", result.getEl());
        List<Object[]> appended = Registry.calls("permission/appendPermItemAuth");
        assertEquals(1, appended.size());
        Object[] map = appended.get(0);
        assertEquals(Arrays.asList("cas_bankvccheck", "4730fc9f000008ae", "cas_bankvccheck", "53T63OPCBKNF"),
                Arrays.asList(map).subList(0, 4));
        assertArrayEquals(new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}, (Long[]) map[4]);
    }
}
