/*
 * 互联互通：异步同步。Registers the transfer of one tenant's bills as an eventual-consistency branch
 * (BillTransXnyosTxService) of the current transaction: the push and the receiver's operations run
 * once the transaction has committed.
 */
package kd.fi.cas.business.xnyos.service.EC;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.xnyos.entity.BillTransSetApiEntity;
import kd.fi.cas.xnyos.entity.BillTransSetPointEntity;

/**
 * Builds one parameter map from the transfer's inputs and hands it to a newly begun
 * eventual-consistency session, so the push and the receiver's operations use the values captured
 * at this call.
 */
public class BillTransECRegister {

    private static final Log log = LogFactory.getLog(BillTransECRegister.class);

    public static void registerECXnyosService(CtsyTenant tenant_login, CtsyTenant tenant_bill, String billType,
                                              List<Long> srcIds, List<String> srcBillNos, String ruleId,
                                              List<BillTransSetPointEntity> pushPoints, List<BillTransSetApiEntity> ops) {
        Map<String, Object> param = new HashMap<>(16);
        param.put("tenant_login", tenant_login);
        param.put("tenant_bill", tenant_bill);
        param.put("billType", billType);
        // srcIds is copied, so a caller that changes its own list after this call does not change
        // the ids the branch receives.
        param.put("srcIds", new ArrayList<>(srcIds));
        param.put("ruleId", ruleId);
        param.put("pushPoints", pushPoints);
        param.put("ops", ops);
        // srcBillNos is used only here and in setBusinessInfo; it is not put into the parameter
        // map.
        log.info("BillTransECRegister.registerECXnyosService:{},{},{}", billType, tenant_bill, srcBillNos);
        // The calls that follow set up the session begun here, so they stay after begin and end
        // with register.
        ECGlobalSession.begin("cas_billtransxnyos", DBRoute.of("cas"), true);
        ECGlobalSession.setBusinessType("billtransxnyos");
        ECGlobalSession.setBusinessInfo(srcBillNos);
        ECGlobalSession.setAsync(true);
        // Registers the branch BillTransXnyosTxService of app "fi"/"cas" with the parameter map,
        // passing the bill type as an extra argument.
        ECGlobalSession.register("fi", "cas", "BillTransXnyosTxService", param, billType, "");
    }
}
