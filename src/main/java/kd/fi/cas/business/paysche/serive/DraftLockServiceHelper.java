/*
 * Locks or releases the draft amounts that bills use, through the draft module's lock service
 * (tmc / cdm / LockDraftService), and returns its answer per bill: success and the draft log line
 * ids. No request makes no call.
 */
package kd.fi.cas.business.paysche.serive;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.util.EmptyUtil;

public class DraftLockServiceHelper {

    private static final Log logger = LogFactory.getLog(DraftLockServiceHelper.class);

    public List<LockResult> releaseOrLockDraft(List<DraftLockInfo> lockInfoList) {
        if (EmptyUtil.isEmpty(lockInfoList)) {
            return new ArrayList<>();
        }
        String result = DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService", "lockOrReleaseBillByLog",
                new Object[]{JSON.toJSONString(lockInfoList)});
        logger.info("DraftLockServiceHelper releaseOrLockDraft result:{}", result);
        if (EmptyUtil.isEmpty(result)) {
            return new ArrayList<>();
        }
        return JSON.parseArray(result, LockResult.class);
    }
}
