/*
 * Serves RPC calls for payment schedules by turning JSON strings into service calls and back. Each
 * of the push, fix, charge-back and delete methods parses its JSON array into a typed bean list
 * and creates a fresh PaySchePushServiceImpl. It then passes the list to that service and
 * serializes the result to JSON. The two part-payment checks read the ispartpayment flag of
 * cas_payapplybill records matched by billno. No state is kept between calls.
 */
package kd.fi.cas.business.paysche.rpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.paysche.bean.ChargeBackInfo;
import kd.fi.cas.business.paysche.bean.PayRpcResult;
import kd.fi.cas.business.paysche.bean.PayScheFixInfo;
import kd.fi.cas.business.paysche.bean.PayScheFixResult;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.serive.IPayScheService;
import kd.fi.cas.business.paysche.serive.PaySchePushServiceImpl;


public class PayScheRpcApiImpl implements IPayScheRpcApi {

    private static final Log logger = LogFactory.getLog(PayScheRpcApiImpl.class);

    @Override
    public String pushPayBill(String payInfoListJson) {
        // The anonymous TypeReference keeps the generic element type, so fastjson builds
        // PaySchePayInfo objects instead of generic JSON maps.
        List<PaySchePayInfo> payInfoList = JSON.parseObject(payInfoListJson, new TypeReference<List<PaySchePayInfo>>() {
        });
        // The schedule ids are turned into strings only for the log line below, and toString is
        // called on every entry's id.
        List<String> schIdList = payInfoList.stream().map(e -> e.getScheId().toString()).collect(Collectors.toList());
        logger.info("排程单付款，排程单id：{}", String.join(",", schIdList));
        // Each call builds its own service instance, so no service state carries from one request
        // to the next.
        IPayScheService service = new PaySchePushServiceImpl();
        List<PayRpcResult> result = service.pushPayBill(payInfoList);
        return JSON.toJSONString(result);
    }

    @Override
    public String fixPayScheBill(String fixInfoListJson) {
        List<PayScheFixInfo> fixInfoList = JSON.parseObject(fixInfoListJson, new TypeReference<List<PayScheFixInfo>>() {
        });
        IPayScheService service = new PaySchePushServiceImpl();
        List<PayScheFixResult> result = service.fixPayScheBill(fixInfoList);
        return JSON.toJSONString(result);
    }

    /**
     * Unlike pushPayBill and fixPayScheBill, this returns one PayRpcResult, so the reply is a JSON
     * object rather than an array.
     */
    @Override
    public String chargeBack(String chargeBackListJson) {
        List<ChargeBackInfo> chargeBackInfoList = JSON.parseObject(chargeBackListJson, new TypeReference<List<ChargeBackInfo>>() {
        });
        IPayScheService service = new PaySchePushServiceImpl();
        PayRpcResult result = service.chargeBack(chargeBackInfoList);
        return JSON.toJSONString(result);
    }

    /**
     * This takes the same ChargeBackInfo list format as chargeBack, and the parameter name is
     * shared with it.
     */
    @Override
    public String deletePayBill(String chargeBackListJson) {
        List<ChargeBackInfo> chargeBackInfoList = JSON.parseObject(chargeBackListJson, new TypeReference<List<ChargeBackInfo>>() {
        });
        IPayScheService service = new PaySchePushServiceImpl();
        PayRpcResult result = service.deletePayBill(chargeBackInfoList);
        return JSON.toJSONString(result);
    }

    @Override
    public boolean isPartPaymentBySourceBillNo(String sourceBillNo) {
        // 未找到源单时默认返回可以分单-true
        DynamicObject resultObj = BusinessDataServiceHelper.loadSingle("cas_payapplybill", "id,billno,ispartpayment",
                new QFilter[]{new QFilter("billno", "=", sourceBillNo)});
        // A bill number with no matching record is answered with true, which means splitting is
        // allowed.
        if (resultObj == null) {
            return true;
        }
        // The stored flag is returned as it is: true allows splitting and false forbids it.
        boolean isPartPayment = resultObj.getBoolean("ispartpayment");
        if (!isPartPayment) {
            // 不分单
            return false;
        } else {
            // 可以分单
            return true;
        }
    }

    @Override
    public Map<String, Boolean> isPartPaymentBySourceBillNos(Set<String> sourceBillNo) {
        // The map is sized to the number of bill numbers asked for, which is the most entries it
        // can hold when each number matches one row.
        Map<String, Boolean> result = new HashMap<>(sourceBillNo.size());

        // A single query with an "in" filter fetches all the requested bill numbers as plain rows
        // instead of loading full bills.
        DynamicObjectCollection resultObjs = QueryServiceHelper.query("cas_payapplybill", "id,billno,ispartpayment",
                new QFilter[]{new QFilter("billno", "in", sourceBillNo)});
        // Bill numbers with no record are left out of the map. The single-number method would
        // instead answer true for them.
        if (resultObjs == null || resultObjs.isEmpty()) {
            return result;
        } else {
            for (DynamicObject resultObj : resultObjs) {
                boolean isPartPayment = resultObj.getBoolean("ispartpayment");
                String billNo = resultObj.getString("billno");
                // If two rows share a bill number, the row read later overwrites the earlier flag.
                result.put(billNo, isPartPayment);
            }
        }
        return result;
    }

}
