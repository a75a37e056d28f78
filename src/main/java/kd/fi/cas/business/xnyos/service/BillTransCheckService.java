/*
 * Checks that bills copied from the main tenant to sub-tenants still match their copies, and
 * decides for a batch of bills whether payment is allowed. For each form in checkForms,
 * checkSrcTargetStatus(orgIds) loads source bills whose transstatus is "3". It then groups them by
 * tenant through the configured org field and reads each target's status through a per-form query
 * API on that tenant. It saves a cas_billtranscheck record for every unmatched or differing bill.
 * Bills of a form are set to trans status "1" only when that form had no mismatch. checkAllowPay
 * relies on the enabled allowpay rows of cas_tenantpayset matched to the login tenant's
 * ctsy_tenant row.
 */
package kd.fi.cas.business.xnyos.service;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.xnyos.BillTransXnyosCommon;
import kd.fi.cas.xnyos.entity.BillTransTenantBillEntity;

public class BillTransCheckService {
	/**
	 * Forms covered by the full check; as a HashSet its iteration order, and so the order forms
	 * are checked and saved, is not fixed.
	 */
	private static Set<String> checkForms = Sets.newHashSet("cas_recbill", "cas_paybill", "cas_cashmgtinit");


	private static final String FORM_TRANSCHECK = "cas_billtranscheck";

	private static Log log = LogFactory.getLog(BillTransCheckService.class);

	/**
	 * Holder class: the instance is built when getInstance first touches Singleton, and JVM class
	 * initialisation ensures only one is created.
	 */
	static class Singleton {
		private static BillTransCheckService instance = new BillTransCheckService();
	}

	public static BillTransCheckService getInstance() {
		return Singleton.instance;
	}

	/**
	 * Returns true at once when there is no login tenant or it is not the main tenant; otherwise
	 * true only if no form yielded a mismatched source id.
	 */
	public boolean checkSrcTargetStatus(Set<Long> orgIds) {
		CtsyTenant loginTenant = BillTransXnyosCommon.getLoginTenant();
		if (loginTenant == null || !BillTransXnyosCommon.isMainTenant(loginTenant)) {
			return true;
		}
		Set<Long> temp = new HashSet<>(16);
		for (String checkForm : checkForms) {
			List<DynamicObject> srcBills = getSrcBillStatus(checkForm, loginTenant, orgIds);
			Set<Long> fails = checkSrcTargetStatus(checkForm, loginTenant, srcBills, false);
			temp.addAll(fails);
			updateStatus(checkForm, fails, srcBills);
		}
		return temp.size() <= 0 || CollectionUtils.isEmpty(temp);
	}

	/**
	 * Acts only when the form's mismatch set is non-null and empty; then every queried source bill
	 * gets trans status "1". Example: 3 bills and 0 mismatches update all 3 ids, while 1 mismatch
	 * updates none.
	 */
	private void updateStatus(String formId, Set<Long> failIds, List<DynamicObject> srcBills) {
		if (failIds == null || failIds.size() > 0) // 说明有状态不一致的数据
		{
			return;
		}
		Set<Long> ids = srcBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());
		ids.removeAll(failIds);
		BillTransXnyosLogService.getInstance().updateTransStatus(formId, new ArrayList<>(ids), "1");
	}


	/**
	 * Org field name comes from the BillTransSetService row for this form and tenant kind; an
	 * empty string is returned when there is no row.
	 */
	private String getOrgField(String formId, CtsyTenant loginTenant) {
		boolean isMainCompany = false;
		// 是否主公司
		isMainCompany = BillTransXnyosCommon.isMainTenant(loginTenant);
		// 根据单据类型获取对应的组织字段
		DynamicObject dy = BillTransSetService.getInstance().getOrgField(formId, isMainCompany);
		String field = dy == null ? "" : dy.getString("orgfield");
		log.error("BillTransCheckService.getOrgField:{}", field);
		return field;
	}

	/**
	 * Returns only ids whose target status is known and differs; bills with no target are recorded
	 * but not returned, and targets with a blank or missing status are skipped without a record.
	 */
	public Set<Long> checkSrcTargetStatus(String checkForm, CtsyTenant loginTenant, List<DynamicObject> srcBills,
			boolean onlyCheck) {
		Map<Long, String> srcBillStatus = new HashMap<>(16);
		for (DynamicObject srcBill : srcBills) {
			Object status = srcBill.get(BillTransXnyosCommon.getStatusField(checkForm));
			// Boolean statuses become "1"/"0" so they compare with the string statuses returned by
			// the query API.
			if (status instanceof Boolean) {
				srcBillStatus.put(srcBill.getLong("id"), ((boolean) status) ? "1" : "0");
			} else {
				srcBillStatus.put(srcBill.getLong("id"), status.toString());
			}
		}
		// Collectors.toMap throws if two source bills share an id.
		Map<Long, String> srcBillNos = srcBills.stream()
				.collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill.getString("billno")));
		// 取出源单与目标单的对应关系
		Map<Long, Long> relations = BillTransReleationUtil.getSrcTargetBills(checkForm, loginTenant, null,
				new ArrayList(srcBillStatus.keySet()));
		// 存储对账记录
		List<DynamicObject> logDys = new ArrayList<>(16);
		Set<Long> returns = new HashSet<>(16);
		// 按分户取出所有的源单信息
		String orgField = getOrgField(checkForm, loginTenant);
		List<BillTransTenantBillEntity> tenantBills = BillTransXnyosCommon.getTenantBills(srcBills, orgField);
		for (BillTransTenantBillEntity bill : tenantBills) {
			CtsyTenant billTenant = bill.getTenant();
			// 本分户的源单id
			List<Long> srcIds = bill.getBills();
			// 取出目标单id
			Set<Long> targIds = BillTransReleationUtil.getTargIds(relations, srcIds);
			// 取出目标单状态
			Map<String, String> targBillStatus = getTargBillStatus(checkForm, targIds, billTenant);

			for (Long srcId : srcIds) {
				String srcStatus = srcBillStatus.get(srcId);
				String srcBillNo = srcBillNos.get(srcId);
				// A null relation map is treated like a missing relation.
				Long targBillId = (relations == null ? null : relations.get(srcId));
				log.info("BillTransCheckService.checkSrcTargetStatus.srcId:{},targBillId:{}", srcId, targBillId);
				// 未生成目标单时也记录对账结果
				if (targBillId == null || targBillId.compareTo((long) 0) == 0) {
					logDys.add(createLogDys(checkForm, loginTenant, billTenant, srcId, srcBillNo,
							srcStatus,
							(long) 0, ""));
					continue;
				}
				// The API result is keyed by the id as a string, hence toString on the Long.
				String targStatus = targBillStatus.get(targBillId.toString());
				if (StringUtils.isBlank(targStatus)) {
					continue;
				}
				// Comparison ignores case, so "c" and "C" count as matching.
				if (srcStatus.equalsIgnoreCase(targStatus)) {
					continue;
				}
				log.info("BillTransCheckService.checkSrcTargetStatus.srcStatus:{},targStatus:{}", srcStatus,
						targStatus);
				logDys.add(createLogDys(checkForm, loginTenant, billTenant, srcId, srcBillNo, srcStatus,
						targBillId, targStatus));
				returns.add(srcId);
			}
		}
		log.info("BillTransCheckService.checkSrcTargetStatus.save：{}", logDys.size());
		// All records of this form are saved in one batch, and only when there is at least one.
		if (logDys.size() > 0) {
			SaveServiceHelper.save(logDys.toArray(new DynamicObject[0]));
		}
		return returns;
	}

	/**
	 * The record's source side is always the login tenant; the target side is the bill's tenant,
	 * or the login tenant when that is null.
	 */
	private DynamicObject createLogDys(String formId, CtsyTenant loginTenant,
			CtsyTenant billTenant, Long srcId, String billNo, String srcStatus,
			Long targBillId, String targStatus) {
		DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(FORM_TRANSCHECK));
		// 目标租户为单据所属分户，缺失时沿用登录租户
		CtsyTenant targTenant = billTenant == null ? loginTenant : billTenant;
		bill.set("billtype", formId);
		bill.set("srctenant", loginTenant.getTenantId());
		bill.set("srcaccount", loginTenant.getAccountId());
		bill.set("srcbillid", srcId);
		bill.set("srcbillno", billNo);
		bill.set("srcstatus", srcStatus);
		bill.set("targetbillid", targBillId);
		bill.set("targtenant", targTenant.getTenantId());
		bill.set("targaccount", targTenant.getAccountId());
		bill.set("targstatus", targStatus);
		bill.set("checkdate", new Date());
		return bill;
	}

	/**
	 * Returns null for any other form, which makes getTargBillStatus return an empty map.
	 */
	private String getApiUrl(String formId) {
		switch (formId) {
			case "cas_recbill":
				// 收款单
				return "/v2/cas/cas_recbill/recbill_querystatus";
			case "cas_paybill":
				// 付款单
				return "/v2/cas/cas_paybill/paybill_querystatus";
			case "cas_cashmgtinit":
				// 现金盘点初始化单据
				return "/v2/cas/cas_cashmgtinit/cashmgtinit_queryinit";
			default:
				return null;

		}
	}

	/**
	 * Returns an empty map for no ids or an unmapped form; otherwise the ids are sent as the "id"
	 * parameter to the form's query API on billTenant, reading the form's status field from each result.
	 */
	public Map<String, String> getTargBillStatus(String formId, Set<Long> targBillIds, CtsyTenant billTenant) {
		if (targBillIds == null || targBillIds.size() == 0) {
			return new HashMap<>(0);
		}
		// 按单据类型取对应的查询API
		String apiUrl = getApiUrl(formId);
		if (StringUtils.isBlank(apiUrl)) {
			return new HashMap<>(0);
		}

		Map<String, Object> params = new HashMap<>(16);
		// 目标单id
		params.put("id", new ArrayList<>(targBillIds));
		// 获取查询API的结果，key=单据id，值=单据状态
		return BillTransXnyosCommon.getQueryApiMaps(billTenant, apiUrl, BillTransXnyosCommon.getStatusField(formId), params);
	}

	// 取执行业务对账的单据状态
	private List<DynamicObject> getSrcBillStatus(String formId, CtsyTenant loginTenant, Set<Long> orgIds) {
		String orgField = getOrgField(formId, loginTenant);

		// Only bills in trans status "3" are checked; a null or empty orgIds applies no org
		// filter, so all orgs are included.
		QFilter filters = new QFilter("transstatus", "=", "3");
		if (orgIds != null && orgIds.size() > 0) {
			filters.and(new QFilter(orgField, "in", orgIds));
		}
		log.error("BillTransCheckService.getSrcBillStatus.filter：{}", filters.toString());
		String statusField = BillTransXnyosCommon.getStatusField(formId);
		// The status field is selected so checkSrcTargetStatus can read it by the same name.
		String selectors = "id,billno, org, org.id," + statusField;
		return QueryServiceHelper.query(formId, selectors, filters.toArray());
	}

	/**
	 * Maps each bill id to whether payment is allowed: bills without a transbillid take the login
	 * tenant's flag, and bills with one are always allowed.
	 */
	public Map<Long, Boolean> checkAllowPay(DynamicObject[] billDatas) {
		if (billDatas == null || billDatas.length == 0) {
			return new HashMap<>(0);
		}
		// 取出所有分户的允许支付标记
		Map<Long, Boolean> tenantAllowPays = getTenantAllowPay();
		log.error("BillTransCheckService.tenantAllowPays：{}", tenantAllowPays.toString());
		// 校验本户的允许支付标记
		CtsyTenant loginTenant = BillTransXnyosCommon.getLoginTenant();
		Boolean isMainAllow = true;
		Boolean isLoginAllow = allowPay(loginTenant, tenantAllowPays);
		log.error("BillTransCheckService.checkAllowPay：{},{}", isMainAllow, isLoginAllow);
		Map<Long, Boolean> returns = new HashMap<>(billDatas.length);
		for (DynamicObject billData : billDatas) {
			String transBillId = (billData.containsProperty("transbillid") ? billData.getString("transbillid")
					: null);
			// 如果不是同步的数据，则只校验本户允许付款即可
			if (StringUtils.isBlank(transBillId)) {
				returns.put(billData.getLong("id"), isLoginAllow);
				continue;
			}

			returns.put(billData.getLong("id"), true);
		}
		return returns;
	}

	/**
	 * False for a null tenant or when its ctsy_tenant id has no entry in the map.
	 */
	private boolean allowPay(CtsyTenant tenant, Map<Long, Boolean> tenantAllowPays) {
		if (tenant == null) {
			return false;
		}
		Long tenantId = getTenantId(tenant);
		log.error("BillTransCheckService.allowPay：{}", tenantId);
		return tenantAllowPays.get(tenantId) != null && tenantAllowPays.get(tenantId);
	}

	/**
	 * Resolves the enabled ctsy_tenant row by tenant and account id; returns 0 for a null tenant
	 * or no row, and the last row read if several match.
	 */
	private Long getTenantId(CtsyTenant tenant) {
		if (tenant == null) {
			return (long) 0;
		}
		// 构造查询条件
		QFilter filters = new QFilter("tenantid", "=", tenant.getTenantId());
		filters.and(new QFilter("accountid", "=", String.valueOf(tenant.getAccountId())));
		filters.and(new QFilter("enable", "=", "1"));
		log.error("BillTransCheckService.getTenantId.filter：{}", filters.toString());
		Long returns = 0L;
		try (DataSet datas = QueryServiceHelper.queryDataSet("getTenantId", "ctsy_tenant", "id", filters.toArray(),
				null)) {
			while (datas.hasNext()) {
				Row row = datas.next();
				returns = row.getLong("id");
			}
		}
		log.error("BillTransCheckService.getTenantId：{}", returns);
		return returns;
	}

	/**
	 * Only enabled rows with allowpay "1" are read, so a tenant absent from the map counts as not
	 * allowed; a duplicate tenant.id keeps the last row read.
	 */
	public Map<Long, Boolean> getTenantAllowPay() {
		// 构造查询条件
		QFilter filters = new QFilter("enable", "=", "1");
		filters.and(new QFilter("allowpay", "=", "1"));
		log.info("getTenantAllowPay.filter:{}", filters.toString());
		String selFields = "tenant.id,allowpay";
		Map<Long, Boolean> returns = new HashMap<>(16);
		try (DataSet datas = QueryServiceHelper.queryDataSet("getTenantAllowPay", "cas_tenantpayset", selFields,
				filters.toArray(), null)) {
			while (datas.hasNext()) {
				Row row = datas.next();
				returns.put(row.getLong("tenant.id"), row.getBoolean("allowpay"));
			}
		}
		return returns;
	}

}
