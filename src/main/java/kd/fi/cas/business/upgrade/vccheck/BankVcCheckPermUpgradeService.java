/*
 * Upgrades permissions for the cas_bankvccheck form after the upgrade SQL runs. It asks
 * PermissionServiceHelper to append authorization for a new permission item on the same form,
 * mapped from an old item and tied to a three-strategy security entry id, and reports the outcome
 * through an UpgradeResult.
 */
package kd.fi.cas.business.upgrade.vccheck;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * cas_bankvccheck 权限升级服务
 */
public class BankVcCheckPermUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(BankVcCheckPermUpgradeService.class);
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The result is marked at warning level, and failures are reported through errorInfo and
        // success set to false rather than thrown.
        result.setEl("warning");
        //表单标识
        String formId = "cas_bankvccheck";
        try {
            // Each array pairs the form and an old permission item with the form and a new item,
            // followed by an array of entry ids.
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[]{
                            formId, "4730fc9f000008ae", formId, "53T63OPCBKNF", new Long[] {PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
                    },
                    new Object[]{}
            );
            // Collects the helper's progress text, which is logged once the append finishes.
            StringBuilder pProcessInfo = new StringBuilder();
            // 按上述映射追加权限项授权升级
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} checkresult view perm upgrade finish： {}", formId, pProcessInfo.toString());
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("cas_bankvccheck perm upgrade error: ", e);
        }
        return result;

    }
}
