/*
 * Provides a template for scheduled jobs that run one bulk operation on records tied to bank
 * accounts, with subclasses supplying the entity, operation key, extra filter and mode. Both modes
 * start from accounts whose status is "normal", narrowed to a comma-separated "bankaccountnumber"
 * list when one is given. In account mode the operation runs directly on matching
 * "am_acctbank_schedule" rows, with an optional "download_day" passed through the operate options.
 * Otherwise the matching "bd_accountbanks" ids select records of the subclass entity, which are
 * mutex-locked in a batch, operated on only where the lock succeeded, and unlocked afterwards.
 * Every run that reaches an operation logs its result summary.
 */
package kd.fi.cas.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.StringUtils;

public abstract class CasAccountTask extends AbstractTask {
	
	private final static Log logger = LogFactory.getLog(CasAccountTask.class);


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        QFilter filter = new QFilter("acctstatus", "=", "normal");
        String downloadDay = "";
        // A null or empty parameter map leaves only the normal-status filter, so every normal
        // account is considered.
        if (paramMap != null && !paramMap.isEmpty()) {
            String accountBankNumber = paramMap.get("bankaccountnumber") == null ? "" : paramMap.get("bankaccountnumber").toString();
            if(StringUtils.isNotEmpty(accountBankNumber)) {
            	// A value such as "001,002" becomes the two-element array used in an "in"
            	// condition on account number.
            	String[] number = paramMap.get("bankaccountnumber").toString().split(",");
            	filter.and(new QFilter("bankaccountnumber", "in", number));
            }
            String dDay = paramMap.get("download_day") == null ? "" : paramMap.get("download_day").toString();
            if(StringUtils.isNotEmpty(dDay)) {
            	downloadDay = dDay;
            }
        }
        if (isTaskByAccount()) {
            //获取账户调度数据
            DynamicObjectCollection accountBanks
                    = QueryServiceHelper.query("am_acctbank_schedule", "id", new QFilter[]{filter.and(getQfilter())});
            if (accountBanks.isEmpty()) {
                return;
            }
            OperateOption option = OperateOption.create();
            if(StringUtils.isNotEmpty(downloadDay)) {
            	// The download day reaches the operation only as an option variable in this mode;
            	// the record mode below ignores it.
            	option.setVariableValue("download_day", downloadDay);
            }
            Object[] ids = accountBanks.stream().map(v -> v.getLong("id")).toArray();
            // The WithoutThrow variant returns failures inside the result instead of throwing, so
            // buildLog still runs after a partly failed operation.
            OperationResult result = OperateServiceHelper.execOperateWithoutThrow(getOperationKey(), "am_acctbank_schedule", ids, option);
            //构建定时任务执行日志
            buildLog(result);
        } else {
            //获取所有符合条件的银行账号
            DynamicObjectCollection accountbanks
                    = QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{filter});
            if (accountbanks.isEmpty()) {
                return;
            }
            List<Object> accountPks = new ArrayList(accountbanks.size());
            for (int i = 0; i < accountbanks.size(); i++) {
                accountPks.add(accountbanks.get(i).getLong("id"));
            }
            //获取关联这些账户的单据
            DynamicObject[] data = BusinessDataServiceHelper.load(getEntityNumber(), "id", new QFilter[]{new QFilter(getAccountKey(), "in", accountPks).and(getQfilter())});
            if (data.length == 0) {
                return;
            }
            List<OperateErrorInfo> errors = new ArrayList<>();
            List<String> idList = Arrays.stream(data).map(DataEntityBase::getPkValue).map(String::valueOf).collect(Collectors.toList());
            //批量加锁
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, getEntityNumber(), getOperationKey() + "_mutex");
            // Ids whose lock request failed are left out of requestIds, and their failures are
            // collected into errors.
            List<String> requestIds = MutexServiceHelper.getRequestResultList(data, errors, request);
            OperationResult result = null;
            try {
                if (requestIds.size() > 0) {
                    result = OperateServiceHelper.execOperateWithoutThrow(getOperationKey(), getEntityNumber(), requestIds.toArray(), OperateOption.create());
                } else {
                    // An empty result is still built when every lock fails, so those lock errors
                    // are logged instead of being lost.
                    result = new OperationResult();
                }
                for (OperateErrorInfo error : errors) {
                    result.addErrorInfo(error);
                }
                //构建定时任务执行日志
                buildLog(result);
            } finally {
                //释放锁
                if (requestIds.size() > 0) {
                    // Only ids that were actually locked are released, and the finally block runs
                    // even when the operation or logging throws.
                    MutexServiceHelper.batchRelease(requestIds, getEntityNumber(), getOperationKey() + "_mutex");
                }
            }
        }
    }

    /**
     * 银行账户字段
     */
    public String getAccountKey() {
        return "accountbank";
    }

    /**
     * 是否和am_acctbank_schedule关联
     */
    protected abstract boolean isTaskByAccount();

    /**
     * 构建定时任务执行日志
     */
    private void buildLog( OperationResult result ) {
        // Reads the successful pk list, validation result and messages, so callers must pass a
        // non-null result.
        logger.info("操作名称" + getOperationKey());
        logger.info("成功条数" + result.getSuccessPkIds().size());
        logger.info("校验信息" + result.getValidateResult().getMessage());
        logger.info("总信息" + result.getMessage());
        logger.info("总信息" + result.getSponsor());
    }

    /**
     * 过滤条件
     */
    protected abstract QFilter getQfilter();

    /**
     * 操作
     */
    protected abstract String getOperationKey();

    /**
     * 实体标识
     */
    protected abstract String getEntityNumber();
}
