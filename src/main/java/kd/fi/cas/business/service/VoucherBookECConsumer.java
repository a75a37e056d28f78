/*
 * Consumes eventual-consistency messages that ask for vouchers to be booked into or deleted from
 * the journal. execute unpacks the action, voucher ids and record id from the message parameters,
 * removes null and duplicate ids, and passes them to dealMessage. dealMessage locks the vouchers
 * under the gl_voucher mutex, runs the VoucherBookService action on the locked ones only, and
 * releases those locks afterwards. Failures are logged and rethrown so the messaging framework
 * sees them.
 */
package kd.fi.cas.business.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.errorcode.JournalErrorCode;
import kd.fi.cas.business.journal.VoucherBookService;
import kd.fi.cas.helper.MutexServiceHelper;

public class VoucherBookECConsumer extends EventualConsistencyService {

    private static final Log logger = LogFactory.getLog(VoucherBookECConsumer.class);

    public static final String OP_VOUCHERBOOKECCONSUMER = "VoucherBookECConsumer";


    /**
     * Returns null on success. Any exception, including a failed cast of the parameters, is logged
     * and rethrown rather than swallowed.
     */
    public DtxResponse execute(Object param, Object context) throws Exception {
        try {
            CommonParam vbp = (CommonParam) param;
            Map<String, Object> params = vbp.getAll();
            logger.info(String.format(ResManager.loadKDString("凭证登账最终一致性消费端服务已收到消息：%s。", "VoucherBookECConsumer_0", "fi-cas-business", new Object[0]), JSONObject.toJSONString(params)));

            VoucherBookService voucherBookService = new VoucherBookService();
            String action = (String) params.get("action");
            Long[] voucherPks = (Long[]) params.get("voucherPks");
            voucherPks = dealVoucherPks(voucherPks);
            Object recordPk = params.get("recordPk");

            logger.info(String.format(ResManager.loadKDString("凭证登账最终一致性消费端服务。执行动作：%s。", "VoucherBookECConsumer_1", "fi-cas-business", new Object[0]), action + Arrays.asList(voucherPks)));
            dealMessage(recordPk, voucherPks, voucherBookService, action);
            return null;
        } catch (Exception e) {
            logger.error("凭证登账最终一致性消费端服务异常：", e);
            throw e;
        }
    }

    private void dealMessage(Object recordPk, Long[] voucherPks, VoucherBookService voucherBookService, String action) throws Exception {
        String recordId = String.valueOf(recordPk);
        logger.info(String.format(ResManager.loadKDString("凭证登账最终一致性消费端服务。消息ID：%s。", "VoucherBookECConsumer_3", "fi-cas-business", new Object[0]), recordId));
        List<String> requestIds = new ArrayList<>(voucherPks.length);
        List<String> lockIds = Arrays.stream(voucherPks).map(Object::toString).collect(Collectors.toList());
        // Lock results come back per voucher id as strings. Only ids whose lock was granted go
        // into requestIds, and only those are parsed back to Long, processed and released.
        Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequestWithLostTime(lockIds, "gl_voucher", "VoucherBookECConsumer");

        try {
            // 仅处理成功加锁的凭证
            for (Map.Entry<String, Boolean> next : lockResultMap.entrySet()) {
                String key = next.getKey();
                if (next.getValue()) {
                    requestIds.add(key);
                }
            }

            // If not one voucher could be locked, the message fails with a lock error instead of
            // succeeding with nothing done.
            if (requestIds.size() <= 0) {
                throw new KDBizException(new JournalErrorCode().JOURNAL_EC_LOCK_ERROR(), new Object[0]);
            }
            Long[] sucVouvhers = requestIds.stream().map(Long::parseLong).toArray(Long[]::new);
            voucherBookService.setConsistency(true);
            // Actions other than book and delete do nothing, though the locks are still taken and
            // released.
            if ("book".equals(action)) {
                voucherBookService.book(sucVouvhers);
            } else if ("delete".equals(action)) {
                voucherBookService.delete(sucVouvhers);
            }
        } finally {
            // Release happens in finally, so locks taken by this call are freed even when booking
            // throws.
            MutexServiceHelper.batchRelease(requestIds, "gl_voucher", "VoucherBookECConsumer");
        }
    }


    /**
     * Drops null ids and duplicates through a set, so order is not kept; for example [5, null, 5,
     * 7] becomes 5 and 7. A null or empty array is returned as it is.
     */
    private static Long[] dealVoucherPks(Long[] voucherPks) {
        if (voucherPks != null && voucherPks.length > 0) {
            voucherPks = Arrays.stream(voucherPks).filter((v) -> {
                return v != null;
            }).collect(Collectors.toSet()).toArray(new Long[0]);
        }

        return voucherPks;
    }

}
