/*
 * 互联互通公共方法。Shared rules of the cross-tenant bill transfer. The tenants of the group are the
 * ctsy_tenant records (tenantid, accountid, enable, ismain: the main tenant, iserp: an ERP tenant,
 * orgentry.org: the orgs whose bills belong to that tenant). The transfer settings are the
 * cas_billtransset records (billtype, ismain: the side that transfers, enable, orgfield, ruleid,
 * async, and per operation an entryentity row: opkey, onlyvalid, push, targetbilltype, targetop).
 * The main tenant transfers a bill to the tenant that holds the bill's org; any other tenant
 * transfers its bills to the main tenant. Another tenant is reached through its open APIs.
 */
package kd.fi.cas.xnyos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.CtsyApiServiceHelper;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.xnyos.entity.BillTransSetEntity;
import kd.fi.cas.xnyos.entity.BillTransTenantBillEntity;

/**
 * Static helpers only. Most methods query the tenant and transfer-setting records again on each
 * call, so nothing is cached between calls.
 */
public class BillTransXnyosCommon {

    private static final Log log = LogFactory.getLog(BillTransXnyosCommon.class);
    private static final String TENANT = "ctsy_tenant";
    private static final String TRANS_SET = "cas_billtransset";

    /** 当前登录租户；上下文没有租户或数据中心时为 null */
    public static CtsyTenant getLoginTenant() {
        RequestContext ctx = RequestContext.get();
        // A context that lacks a tenant id or an account id gives null, so callers treat "no login
        // tenant" and "no context" alike.
        if (ctx == null || StringUtils.isBlank(ctx.getTenantId()) || StringUtils.isBlank(ctx.getAccountId())) {
            return null;
        }
        CtsyTenant tenant = new CtsyTenant();
        tenant.setTenantId(ctx.getTenantId());
        try {
            // The account id must parse as a long. Otherwise the method logs it and returns null
            // instead of throwing.
            tenant.setAccountId(Long.valueOf(ctx.getAccountId()));
        } catch (NumberFormatException e) {
            log.info("BillTransXnyosCommon.getLoginTenant.account is not a number:{}", ctx.getAccountId());
            return null;
        }
        return tenant;
    }

    /** 主租户；未设置时为 null */
    public static CtsyTenant getMainTenant() {
        QFilter filter = new QFilter("enable", "=", "1").and("ismain", "=", true);
        // Only an enabled row flagged ismain counts. When none exists, callers such as
        // isMainTenant see false and getTenantBills returns nothing for a non-main login.
        DynamicObject row = QueryServiceHelper.queryOne(TENANT, "tenantid,accountid", filter.toArray());
        return row == null ? null : toTenant(row);
    }

    public static boolean isMainTenant(CtsyTenant tenant) {
        // Both the tenant id and the account id must match, via sameTenant. A null main tenant
        // makes this false.
        return tenant != null && sameTenant(tenant, getMainTenant());
    }

    public static boolean isErpTenant(CtsyTenant tenant) {
        if (tenant == null) {
            return false;
        }
        // The row is looked up by tenant id, account id and enabled flag through tenantFilter, so
        // a disabled tenant is never an ERP tenant.
        DynamicObject row = QueryServiceHelper.queryOne(TENANT, "iserp", tenantFilter(tenant).toArray());
        return row != null && row.getBoolean("iserp");
    }

    /** 当前登录租户的租户基础资料 */
    public static DynamicObject getTenantBaseData() {
        CtsyTenant tenant = getLoginTenant();
        if (tenant == null) {
            return null;
        }
        // Unlike the query methods, this loads the full record with its id, so it returns null
        // when no login tenant is known.
        return BusinessDataServiceHelper.loadSingle(TENANT, "id,tenantid,accountid", tenantFilter(tenant).toArray());
    }

    /** 单据所属租户不是登录租户时需要同步 */
    public static boolean isNeedTrans(CtsyTenant tenant_login, CtsyTenant tenant_bill) {
        // Transfer is needed only when both tenants are known and differ in tenant id or account
        // id.
        return tenant_login != null && tenant_bill != null && !sameTenant(tenant_login, tenant_bill);
    }

    /** 该类单据是否由这一方（主租户或子租户）同步出去 */
    public static boolean isSrcTenant(String billType, boolean isMainTenantLogin) {
        // A bill type is transferred by this side only when an enabled setting exists for it with
        // the matching ismain flag.
        return getTransSet(billType, isMainTenantLogin) != null;
    }

    /** 跨租户转换规则 */
    public static String getRuleId(String billType, CtsyTenant tenant_login, CtsyTenant tenant_bill) {
        // The setting is chosen by whether the login tenant is the main one. No setting gives ""
        // rather than null.
        DynamicObject set = getTransSet(billType, isMainTenant(tenant_login));
        return set == null ? "" : set.getString("ruleid");
    }

    /** 同步需要的单据字段：设置的组织字段，未设置时为 org */
    public static List<String> getNeedFields(String formId) {
        List<String> fields = new ArrayList<>(4);
        QFilter filter = new QFilter("billtype", "=", formId).and("enable", "=", "1");
        // Settings of both sides are read, because ismain is not filtered here. Each distinct
        // non-blank orgfield is kept once, in query order. For example, rows "org", "payorg",
        // "org" give [org, payorg].
        for (DynamicObject set : QueryServiceHelper.query(TRANS_SET, "orgfield", filter.toArray())) {
            String orgField = set.getString("orgfield");
            if (StringUtils.isNotBlank(orgField) && !fields.contains(orgField)) {
                fields.add(orgField);
            }
        }
        if (fields.isEmpty()) {
            // Without any configured field the bills are still loaded with "org", the default that
            // getTenantBills also falls back to.
            fields.add("org");
        }
        return fields;
    }

    /** 单据状态字段：现金盘点初始化用是否完成初始化 */
    public static String getStatusField(String formId) {
        return "cas_cashmgtinit".equals(formId) ? "isfinishinit" : "billstatus";
    }

    /** 单据编号字段 */
    public static String getBillNoField(String formId) {
        return "billno";
    }

    /** 按设置的组织字段将单据分到各租户 */
    public static List<BillTransTenantBillEntity> getTenantBills(BillTransSetEntity billTransSet, DynamicObject[] bills) {
        if (billTransSet == null || bills == null) {
            return new ArrayList<>(0);
        }
        DynamicObject set = getTransSet(billTransSet.getBillType(), billTransSet.isMainTenant());
        // No setting passes "", which the overload below turns into "org".
        return getTenantBills(Arrays.asList(bills), set == null ? "" : set.getString("orgfield"));
    }

    /**
     * 主租户登录时按单据组织所属的其他租户分组（组织不属于其他租户的单据不同步）；其他租户登录时全部同步到主租户。
     */
    public static List<BillTransTenantBillEntity> getTenantBills(List<DynamicObject> bills, String orgField) {
        List<BillTransTenantBillEntity> returns = new ArrayList<>(8);
        CtsyTenant login = getLoginTenant();
        // No login tenant or no bills gives an empty list, never null.
        if (login == null || bills == null || bills.isEmpty()) {
            return returns;
        }
        String field = StringUtils.isBlank(orgField) ? "org" : orgField;
        Map<Long, CtsyTenant> orgTenants = new HashMap<>(16);
        CtsyTenant mainTenant = getMainTenant();
        // A missing main tenant makes isMain false, and the branch below then returns the empty
        // list.
        boolean isMain = sameTenant(login, mainTenant);
        if (isMain) {
            QFilter filter = new QFilter("enable", "=", "1");
            // One row comes back per org entry of each enabled tenant. The login tenant's own orgs
            // are left out, so the main tenant never transfers to itself. An org listed under two
            // tenants keeps the one read last.
            for (DynamicObject row : QueryServiceHelper.query(TENANT, "tenantid,accountid,orgentry.org", filter.toArray())) {
                CtsyTenant tenant = toTenant(row);
                if (!sameTenant(login, tenant) && row.getLong("orgentry.org") != 0L) {
                    orgTenants.put(row.getLong("orgentry.org"), tenant);
                }
            }
        } else if (mainTenant == null) {
            return returns;
        }
        Map<String, BillTransTenantBillEntity> groups = new LinkedHashMap<>(8);
        for (DynamicObject bill : bills) {
            // Under the main login, a bill whose org belongs to no other tenant maps to null and
            // is skipped. Any other login sends every bill to the main tenant.
            CtsyTenant tenant = isMain ? orgTenants.get(orgId(bill.get(field))) : mainTenant;
            if (tenant == null) {
                continue;
            }
            // Groups are keyed by tenant id and account id, and kept in first-appearance order.
            // For example, bills A (org 1→T2), B (org 2→T3) and C (org 1) give T2 [A, C], then T3
            // [B].
            BillTransTenantBillEntity group = groups.computeIfAbsent(tenant.getTenantId() + "/" + tenant.getAccountId(),
                    k -> new BillTransTenantBillEntity(tenant));
            // Ids and bill numbers are appended in step, so index i of both lists refers to the
            // same bill.
            group.getBills().add(bill.getLong("id"));
            group.getBillNos().add(bill.getString("billno"));
        }
        returns.addAll(groups.values());
        return returns;
    }

    /** 调用其他租户的接口，返回 status / message / data */
    public static Map<String, Object> invokeApiXnyos(CtsyTenant tenant, String apiUrl, Map<String, Object> params) {
        if (tenant == null) {
            // A missing target tenant fails before any call, and the message names the API.
            throw new KDBizException(String.format(ResManager.loadKDString("未找到互联互通的目标租户，无法调用接口%s。",
                    "BillTransXnyosCommon_0", "fi-cas-common"), apiUrl));
        }
        log.info("BillTransXnyosCommon.invokeApiXnyos:{},{}", tenant, apiUrl);
        Map<String, Object> result = CtsyApiServiceHelper.invokeApi(tenant, apiUrl, params);
        // A null response becomes an empty mutable map, so callers can read status, message and
        // data without a null check.
        return result == null ? new HashMap<>(0) : result;
    }

    /** 调用其他租户的查询接口：key=单据id，value=字段值（布尔值为1/0） */
    public static Map<String, String> getQueryApiMaps(CtsyTenant tenant, String apiUrl, String field,
                                                      Map<String, Object> params) {
        Map<String, Object> result = invokeApiXnyos(tenant, apiUrl, params);
        // Only a Boolean true status passes. A missing status, or a string "true", raises the
        // error with the returned message.
        if (!Boolean.TRUE.equals(result.get("status"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("接口%1$s调用失败：%2$s",
                    "BillTransXnyosCommon_1", "fi-cas-common"), apiUrl, result.get("message")));
        }
        Map<String, String> returns = new HashMap<>(16);
        Object data = result.get("data");
        // Data that is not a collection gives an empty map instead of an error.
        if (data instanceof Collection) {
            for (Object item : (Collection<?>) data) {
                Map<?, ?> row = (Map<?, ?>) item;
                Object value = row.get(field);
                // Rows lacking an id or the field are skipped. A repeated id keeps the value read
                // last.
                if (row.get("id") != null && value != null) {
                    returns.put(String.valueOf(row.get("id")),
                            value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
                }
            }
        }
        return returns;
    }

    /** 操作失败时的提示，成功时为空 */
    public static String errMsg(String entityKey, OperationResult result) {
        // A null result counts as success, so callers can compare the returned text with "" to
        // detect failure.
        if (result == null || result.isSuccess()) {
            return "";
        }
        return String.format(ResManager.loadKDString("%1$s操作失败：%2$s", "BillTransXnyosCommon_2", "fi-cas-common"),
                entityKey, CasHelper.getFailResultMsg(result));
    }

    /** 异常信息：异常或其原因的消息，都没有时为异常类名 */
    public static String getExceptionErrInfo(Exception e) {
        Throwable t = e;
        // Causes are followed only while the current message is blank. The first non-blank message
        // wins, so an exception with a null message that wraps one with message "timeout" gives
        // "timeout".
        while (t.getCause() != null && StringUtils.isBlank(t.getMessage())) {
            t = t.getCause();
        }
        // When the whole chain has no message, the outermost exception's class name is returned,
        // not the innermost one's.
        return StringUtils.isBlank(t.getMessage()) ? e.getClass().getName() : t.getMessage();
    }

    private static DynamicObject getTransSet(String billType, boolean isMain) {
        // Only enabled settings of the given bill type and side are matched.
        QFilter filter = new QFilter("billtype", "=", billType).and("ismain", "=", isMain).and("enable", "=", "1");
        return QueryServiceHelper.queryOne(TRANS_SET, "id,orgfield,ruleid", filter.toArray());
    }

    private static QFilter tenantFilter(CtsyTenant tenant) {
        // The account id is compared as its decimal text, and disabled tenant rows never match.
        return new QFilter("tenantid", "=", tenant.getTenantId())
                .and("accountid", "=", String.valueOf(tenant.getAccountId())).and("enable", "=", "1");
    }

    private static CtsyTenant toTenant(DynamicObject row) {
        CtsyTenant tenant = new CtsyTenant();
        tenant.setTenantId(row.getString("tenantid"));
        tenant.setAccountId(row.getLong("accountid"));
        return tenant;
    }

    private static boolean sameTenant(CtsyTenant a, CtsyTenant b) {
        // A null tenant id or account id on either side makes them different, so two tenants with
        // null ids are never the same.
        return a != null && b != null && a.getTenantId() != null && a.getTenantId().equals(b.getTenantId())
                && a.getAccountId() != null && a.getAccountId().equals(b.getAccountId());
    }

    private static long orgId(Object org) {
        // The org field may hold a referenced object, whose id is used, or a raw id value. Null or
        // blank text gives 0, and 0 is never in the org map.
        if (org instanceof DynamicObject) {
            return ((DynamicObject) org).getLong("id");
        }
        // Text that is not a number throws NumberFormatException from Long.parseLong.
        return org == null || StringUtils.isBlank(org.toString()) ? 0L : Long.parseLong(org.toString());
    }
}
