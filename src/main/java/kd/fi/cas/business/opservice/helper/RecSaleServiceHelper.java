/*
 * Builds write-back payloads from receipt bills and registers them as distributed-transaction
 * branches with remote services, so that linked sales orders, sales contracts, performance plans
 * and configured core bills are updated when a receipt is confirmed or cancelled.
 * doConvertSaleAndContract walks each bill's entries and routes each entry into a list by its
 * type. getDetailMap fills the entry map, and processTaxRecord attaches any matching trading tax
 * record loaded once by queryTradingTaxRecords. Each non-empty list is then registered as a
 * branch, and coreBillSettingWriteBack does the same for core bill types that have a write-back
 * setting. Bills whose hotaccount is "2" are skipped unless ignoreHotAccountJudge is true.
 */
package kd.fi.cas.business.opservice.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.business.helper.TradingTaxHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.RecAmtTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CoreBillSettingHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 收款单处理远程注册交易单
 * 
 */
public class RecSaleServiceHelper {
	/**
	 * Used only by invoke, to record a failed remote call before it is rethrown.
	 */
	private static final Log LOGGER = LogFactory.getLog(RecSaleServiceHelper.class);

	/**
	 * 回写销售订单和销售合同
	 * 
	 * @param infos 源单集合
	 * @param isRec 是否是审核
	 */
	@SdkDeprecated
	public static void convertSaleAndContract(DynamicObject[] infos, boolean isRec) {
		// This deprecated overload always applies the hotaccount filter, because it passes false
		// for ignoreHotAccountJudge.
		doConvertSaleAndContract(infos, isRec, false);
	}

	/**
	 * 回写销售订单和销售合同
	 * @param infos 源单集合
	 * @param isRec 是否是审核
	 * @param ignoreHotAccountJudge 忽略是否是热分录判断  true忽略   false不忽略
	 */
	public static void convertSaleAndContract(DynamicObject[] infos, boolean isRec, boolean ignoreHotAccountJudge) {
		doConvertSaleAndContract(infos, isRec, ignoreHotAccountJudge);
	}
	private static void doConvertSaleAndContract(DynamicObject[] infos, boolean isRec, boolean ignoreHotAccountJudge) {
		// Each list becomes the "list" value of one CommonParam: list goes to the sales order
		// service, contractList to the sales contract service and planInList to the performance
		// plan service.
		List<Map<String, Object>> list = new ArrayList<>();
		List<Map<String, Object>> contractList = new ArrayList<>();
		List<Map<String, Object>> planInList = new ArrayList<>();

		CommonParam param1 = new CommonParam();
		CommonParam param2 = new CommonParam();
		CommonParam param3 = new CommonParam();

		// 查询开启贸易税的收款单单据上是否有贸易税记录
		Map<String, Map<Long, Set<DynamicObject>>> tradingTaxRecords = queryTradingTaxRecords(infos);
		for (DynamicObject info : infos) {
			// The same hotaccount filter is repeated in coreBillSettingWriteBack, so both
			// write-back paths see the same set of bills.
			if (!ignoreHotAccountJudge && "2".equals(info.getString("hotaccount")))
				continue;
			Map<String, Object> detail;
			Map<String, Object> contractDetail;
			Map<String, Object> planInDetail;
			String sourceBillType = info.getString("sourcebilltype");

			DynamicObjectCollection collectionEntry = info.getDynamicObjectCollection("entry");

			for (int i = 0; i < collectionEntry.size(); i++) {
				DynamicObject entry = collectionEntry.get(i);
				// New maps are needed for every entry because each map is added to a list as it
				// is; reusing one map would make every list item the same object.
				detail = new HashMap<>();
				contractDetail = new HashMap<>();
				planInDetail = new HashMap<>();
				String coreBillType = entry.getString("e_corebilltype");
				// Sequence numbers are 1-based: the third entry (i = 2) is sent as entrySeq 3.
				int entrySeq = i + 1;
				// An entry goes to both list and contractList when either the bill's source type
				// or the entry's core type is sm_salorder. Otherwise only conm_salcontract and
				// mscon_performplanin entries are routed here, and all other core types are left
				// to coreBillSettingWriteBack.
				if (!"sm_salorder".equals(sourceBillType)
						&& !"sm_salorder".equals(coreBillType)) {// 销售订单
					if ("conm_salcontract".equals(coreBillType)) {// 销售合同
						getDetailMap(info, entry, contractDetail, isRec, entrySeq);
						processTaxRecord(info, entry, contractDetail, tradingTaxRecords);
						// The contract ids come from conbillid and conbillentryid, not from the
						// core-bill fields that getDetailMap has already set.
						contractDetail.put("contractID", entry.getLong("conbillid"));
						contractDetail.put("contractEntryID", entry.getLong("conbillentryid"));
						contractList.add(contractDetail);
					} else if ("mscon_performplanin".equals(coreBillType)) {// 履约计划
						// Performance plan details carry no trading tax records and no contract
						// ids.
						getDetailMap(info, entry, planInDetail, isRec, entrySeq);
						planInList.add(planInDetail);
					}
				} else {
					getDetailMap(info, entry, detail, isRec, entrySeq);
					processTaxRecord(info, entry, detail, tradingTaxRecords);
					list.add(detail);
					// This is a second, separate map for the contract service, so it gets its own
					// uniquekey and its own copy of the tax record.
					getDetailMap(info, entry, contractDetail, isRec, entrySeq);
					processTaxRecord(info, entry, contractDetail, tradingTaxRecords);

					contractDetail.put("contractID", entry.getLong("conbillid"));
					contractDetail.put("contractEntryID", entry.getLong("conbillentryid"));
					contractList.add(contractDetail);
				}
			}
		}
		// The method value tells the receiving service which operation to run; param3 is sent
		// without one.
		param1.put("method", "wbSOAmount");
		param1.put("list", list);

		param2.put("method", "wbSalContAmount");
		param2.put("list", contractList);

		param3.put("list", planInList);
		// A branch is registered only when its list has entries. If a distributed session is
		// already active, register joins it; otherwise begin first opens a global session on the
		// cas route.
		if (CasHelper.isNotEmpty(param1) && list.size() > 0) {
			ECSession session = DtxContext.getDtxSession();
			if (null == session) { // 判断当前是否在全局会话中，是则直接加入会话
				ECGlobalSession.begin("rec_wbsoamount", DBRoute.of("cas"), true);
			}
			ECGlobalSession.register("scmc", "sm", "SalWbService", param1, null, "");
		}
		if (CasHelper.isNotEmpty(param2) && contractList.size() > 0) {
			ECSession session = DtxContext.getDtxSession();
			if (null == session) { // 判断当前是否在全局会话中，是则直接加入会话
				ECGlobalSession.begin("rec_wbconamount", DBRoute.of("cas"), true);
			}
			ECGlobalSession.register("scmc", "conm", "SalConmService", param2, null, "");
		}
		// Performance plan details are registered with a different cloud and app from the two
		// sales services above.
		if (CasHelper.isNotEmpty(param3) && planInList.size() > 0) {
			ECSession session = DtxContext.getDtxSession();
			if (null == session) { // 判断当前是否在全局会话中，是则直接加入会话
				ECGlobalSession.begin("rec_wbperformplanin", DBRoute.of("cas"), true);
			}
			ECGlobalSession.register("conc", "conp", "RecRegisterService", param3, null, "");
		}
		// This runs after the three fixed registrations, so branches driven by the settings are
		// registered after them.
		coreBillSettingWriteBack(infos, isRec, ignoreHotAccountJudge);
	}

	/**
	 * 查询贸易税记录
	 * @param infos 下游单据集合
	 * @return 贸易税记录
	 */
	private static Map<String, Map<Long, Set<DynamicObject>>> queryTradingTaxRecords(DynamicObject[] infos) {

		// 获取收款单中的组织信息并查询各组织下的计税模型参数
		Set<Long> orgIdSet = Arrays.stream(infos)
				.filter(data -> EmptyUtil.isNoEmpty(data.getDynamicObject("org")))
				.map(data -> data.getDynamicObject("org").getLong("id"))
				.collect(Collectors.toSet());
		// The cs117 parameter is read once for all distinct org ids. The result is keyed by org id
		// as a string, which is why the lookup below appends "" to the id.
		Map<String, Object> amountCalModelParamMap =
				SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIdSet), "cs117");

		// 筛选出启用贸易税的收款单组成的数据集
		List<DynamicObject> enableTradingTaxRecList = Arrays.stream(infos).filter(data -> {
			// 收款单组织参数中计税基础为应收金额的才需要走贸易税的逻辑
			DynamicObject org = data.getDynamicObject("org");
			// A bill without an org never takes part in trading tax.
			if (EmptyUtil.isEmpty(org)) {
				return false;
			}
			Object amountCalModel = amountCalModelParamMap.getOrDefault(org.getLong("id") + "", null);
			// A bill qualifies only when its org's parameter equals the RECEIVABLEAMT value and
			// TradingTaxHelper.tradingTaxSwitch also returns true for the bill.
			if (!EmptyUtil.isEmpty(amountCalModel)
					&& RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(amountCalModel))) {
				return TradingTaxHelper.tradingTaxSwitch(data);
			}
			return false;
		}).collect(Collectors.toList());
		// Returning an empty map makes every later processTaxRecord call return at once.
		if (EmptyUtil.isEmpty(enableTradingTaxRecList)) {
			return Collections.emptyMap();
		}
		// 包装成贸易税查询的入参
		Map<String, Set<Object>> recTypeAndIdSetMap = new HashMap<>(8);
		// The ids are stored under "cas_recbill". The result is read back under the same key as a
		// map from bill type to bill id to tax records.
		Set<Object> idSet = enableTradingTaxRecList.stream()
				.map(bill -> bill.getLong("id"))
				.collect(Collectors.toSet());
		recTypeAndIdSetMap.put("cas_recbill", idSet);
		return TradingTaxHelper.queryTradingTaxRecords(recTypeAndIdSetMap);
	}

	/**
	 * Looks up this bill's tax records and takes the first one whose bizbillentryid equals the
	 * entry's id. It appends that record as a map to the "tradingtaxrecord" list in paramMap; if
	 * nothing matches, paramMap is left untouched.
	 */
	private static void processTaxRecord(DynamicObject info, DynamicObject entry,
	        Map<String, Object> paramMap, Map<String, Map<Long, Set<DynamicObject>>> tradingTaxMap) {
		if (tradingTaxMap == null || tradingTaxMap.size() == 0) {
			return;
		}
		long id = info.getLong("id");
		// Returns early when there is no cas_recbill key or the bill has no records. For example,
		// with records only for bill 10, an entry of bill 11 adds nothing.
		if (tradingTaxMap.get("cas_recbill") == null || EmptyUtil
				.isEmpty(tradingTaxMap.get("cas_recbill").get(id))) {
			return;
		}
		Set<DynamicObject> tradingTaxSet = tradingTaxMap.get("cas_recbill").get(id);
		long currentEntryId = entry.getLong("id");
		// Records with an empty bizbillentryid are ignored. If several records match the same
		// entry id, only the first is used.
		Optional<DynamicObject> tradingTaxRecordOpt = tradingTaxSet.stream()
				.filter(data -> EmptyUtil.isNoEmpty(data.getLong("bizbillentryid")))
				.filter(data -> currentEntryId == data.getLong("bizbillentryid"))
				.findFirst();
		if (!tradingTaxRecordOpt.isPresent()) {
			return;
		}
		// 包装贸易税回写数据
		DynamicObject tradingTaxRecord = tradingTaxRecordOpt.get();
		// computeIfAbsent makes a repeated call on the same map add to the existing list instead
		// of replacing it.
		List<Map<String, Object>> tradingTaxList = (List) paramMap
				.computeIfAbsent("tradingtaxrecord", k -> new ArrayList<>());

		Map<String, Object> tradingTax = new HashMap<>(8);
		tradingTax.put("id", tradingTaxRecord.getLong("id"));
		tradingTax.put("bizbizentity", info.getDataEntityType().getName());
		tradingTax.put("bizbillid", id);
		tradingTax.put("bizbillentry", tradingTaxRecord.getString("bizbillentry"));
		tradingTax.put("bizbillentryid", currentEntryId);
		// Each tax row becomes one map. Some keys differ from their source fields; for example,
		// invoicetax is read from invoicedtax.
		List<Map<String, Object>> recordEntryList = new ArrayList<>(10);
		DynamicObjectCollection tradingTaxEntries = tradingTaxRecord
				.getDynamicObjectCollection("tradingtaxrentry");
		if (EmptyUtil.isNoEmpty(tradingTaxEntries)) {
			for (DynamicObject tradingTaxEntry : tradingTaxEntries) {
				Map<String, Object> recordEntryMap = new HashMap<>(8);
				recordEntryMap.put("id", tradingTaxEntry.getLong("id"));
				recordEntryMap.put("seq", tradingTaxEntry.getInt("bizbillentryseq_e"));
				recordEntryMap.put("taxcaltype", tradingTaxEntry.getString("taxcalcype"));
				// References are sent as ids, and 0L is sent when the taxcode or taxrateid
				// reference is absent.
				recordEntryMap.put("taxcode",
						EmptyUtil.isNoEmpty(tradingTaxEntry.getDynamicObject("taxcode"))
								? tradingTaxEntry.getDynamicObject("taxcode").getLong("id") : 0L);
				recordEntryMap.put("taxrateid",
						EmptyUtil.isNoEmpty(tradingTaxEntry.getDynamicObject("taxrateid"))
								? tradingTaxEntry.getDynamicObject("taxrateid").getLong("id") : 0L);
				recordEntryMap.put("taxrate", tradingTaxEntry.get("taxrate"));
				recordEntryMap.put("tax", tradingTaxEntry.getBigDecimal("tax"));
				recordEntryMap.put("deductibletax", tradingTaxEntry.getBigDecimal("deductibletax"));
				recordEntryMap.put("nondeductibletax",
						tradingTaxEntry.getBigDecimal("nondeductibletax"));
				recordEntryMap.put("taxsource", tradingTaxEntry.getString("taxsource"));
				recordEntryMap.put("invoicetax", tradingTaxEntry.getBigDecimal("invoicedtax"));
				recordEntryList.add(recordEntryMap);
			}
		}
		tradingTax.put("tradingtaxentry", recordEntryList);
		tradingTaxList.add(tradingTax);
	}

	/**
	 * Collects the core bill types of the filtered bills and loads their write-back settings.
	 * Entries are grouped by each configured type, and then one branch is registered per setting,
	 * using that setting's cloud, app, service, method and session number.
	 */
	private static void coreBillSettingWriteBack(DynamicObject[] infos, boolean isRec, boolean ignoreHotAccountJudge){
		List<DynamicObject> recBills;
		if(ignoreHotAccountJudge){
			recBills = Arrays.stream(infos).collect(Collectors.toList());
		}else{
			recBills = Arrays.stream(infos).filter(s -> !"2".equals(s.getString("hotaccount"))).collect(Collectors.toList());
		}
		Set<String> coreBillTypeSet = new HashSet<>(16);
		for(DynamicObject recBill :recBills){
			DynamicObjectCollection entrys = recBill.getDynamicObjectCollection("entry");
			Set<String> collectSet = entrys.stream().map(s -> s.getString("e_corebilltype")).collect(Collectors.toSet());
			coreBillTypeSet.addAll(collectSet);
		}
		//单据类型+dtx参数  coreBillTypeMap<e_corebilltype,<list,参数>>
		Map<String, Pair<List<Map<String, Object>> , CommonParam>> coreBillTypeMap = new HashMap<>(16);
		List<DynamicObject> writeBackSetting = CoreBillSettingHelper.loadRecWriteBackInfo(coreBillTypeSet);
		// The setting numbers must be unique, because Collectors.toMap throws
		// IllegalStateException when two settings share a number.
		Map<String, DynamicObject> backCoreBillType = writeBackSetting.stream().collect(Collectors.toMap(s -> s.getString("number"),
				Function.identity()));
		if(backCoreBillType.size()>0){
			for(DynamicObject recBill :recBills){
				DynamicObjectCollection entrys = recBill.getDynamicObjectCollection("entry");
				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject entry = entrys.get(i);
					Map<String, Object> detailMap = new HashMap<>();
					String coreBillType = entry.getString("e_corebilltype");
					// The first entry of a configured type creates that type's list and parameter
					// pair, and later entries reuse it. Entries whose type has no setting are
					// skipped.
					if (backCoreBillType.containsKey(coreBillType) && !coreBillTypeMap.containsKey(coreBillType)) {
						coreBillTypeMap.put(coreBillType, Pair.of(new ArrayList<>(),new CommonParam()));
					}
					if (coreBillTypeMap.containsKey(coreBillType)){
						Pair<List<Map<String, Object>> , CommonParam> pair = coreBillTypeMap.get(coreBillType);
						int entrySeq = i + 1;
						getDetailMapBySetting(recBill, entry, detailMap, isRec, entrySeq,backCoreBillType.get(coreBillType));
						pair.getLeft().add(detailMap);
					}
				}
			}
			for(DynamicObject writeBack :writeBackSetting){
				String coreNumber = writeBack.getString("number");
				Pair<List<Map<String, Object>> , CommonParam> pair = coreBillTypeMap.get(coreNumber);
				CommonParam param = pair.getRight();
				param.put("list",pair.getLeft());
				String method = writeBack.getString("backmethodname");
				// The method is set only when the setting names one; otherwise the parameter
				// carries only the list.
				if(CasHelper.isNotEmpty(method)){
					param.put("method", method);
				}
				ECSession session = DtxContext.getDtxSession();
				if (null == session) { // 判断当前是否在全局会话中，是则直接加入会话
					// The name of a newly started global session comes from the setting's
					// backkdtxnumber.
					ECGlobalSession.begin(writeBack.getString("backkdtxnumber"), DBRoute.of("cas"), true);
				}
				ECGlobalSession.register(writeBack.getString("backcloud"), writeBack.getDynamicObject("backappid").getString("number"),
						writeBack.getString("backservicename"), param, null, "");
			}
		}
	}

	private static void getDetailMapBySetting(DynamicObject recBill, DynamicObject entry,
			Map<String, Object> detailMap, boolean isRec, int entrySeq,DynamicObject setting) {
		// Every detail map gets a new global id as its uniquekey. The setting-specific fields are
		// then filled in by CoreBillSettingHelper.setRecWriteBackInfo.
		long uniquekey = DB.genGlobalLongId();
		detailMap.put("uniquekey", uniquekey);
		detailMap.put("operate", isRec ? "receivingrec" : "cancelrec");
		detailMap.put("entityNumber", recBill.getDynamicObjectType().getName());
		detailMap.put("accessType", "REC");
		CoreBillSettingHelper.setRecWriteBackInfo(recBill,entry,detailMap,entrySeq, setting);
	}

	/**
	 * Fills one entry's map with bill-level values (payer, currency, dates, bill number) and
	 * entry-level values (core bill ids, settle org, amount). It is called once per target
	 * service, so one sales order entry produces two maps.
	 */
	public static void getDetailMap(DynamicObject info, DynamicObject entry,Map<String, Object> detail, boolean isRec,
			int entrySeq) {
		// 往来单位
		long payer = info.getLong("payer");
		detail.put("asstactID", payer);
		// 确认标识
		detail.put("confirmLogo", info.getBoolean("confirmlogo"));
		DynamicObject currency = info.getDynamicObject("currency");
		// Currency and settle type are sent as primary keys, or 0L when they are not set.
		detail.put("currencyId", currency != null ? currency.getPkValue() : 0L);
		DynamicObject settleType = info.getDynamicObject("settletype");
		detail.put("settleTypeId", settleType != null ? settleType.getPkValue() : 0L);
		detail.put("payeeDate", info.getDate("payeedate"));
		detail.put("operate", isRec ? "receivingrec" : "cancelrec");
		detail.put("entityNumber", info.getDynamicObjectType().getName());
		detail.put("pkId", info.getPkValue());
		detail.put("recBillNo", info.getString("billno"));

		// 业务来源
		String bizType = entry.getDynamicObject("e_receivingtype").getString("biztype");
		detail.put("bizType", bizType);

		String payertype = info.getString("payertype");
		// internalAsst is null for employee, company and other payer types; otherwise it is TRUE
		// or FALSE.
		detail.put("internalAsst", isExistInternalBusinessUnit(payertype, payer));
		// 唯一标识
		long uniquekey = DB.genGlobalLongId();
		detail.put("uniquekey", uniquekey);
		// 核心单据字段
		detail.put("recMainBillEntity", entry.getString("e_corebilltype"));

		String coreBillId = entry.getString("e_corebillid");
		// e_corebillid is held as a string and parsed to a long, with 0L when it is empty. A
		// non-numeric value would throw NumberFormatException.
		detail.put("recMainBillID", CasHelper.isNotEmpty(coreBillId) ? Long.parseLong(coreBillId) : 0L);
		detail.put("recMainBillEntryID", entry.getLong("e_corebillentryid"));

		DynamicObject settleOrg = entry.getDynamicObject("e_settleorg");

		Long settleOrgID = CasHelper.isNotEmpty(settleOrg) ? settleOrg.getLong("id") : 0L;

		detail.put("settleOrgID", settleOrgID);
		detail.put("accessType", "REC");

		// 回写金额
		BigDecimal receivableamt = entry.getBigDecimal("e_receivableamt");
		// The sign follows the operation: a receivable of 100.00 is sent as 100.00 on confirm and
		// as -100.00 on cancel.
		if (isRec)
			detail.put("amount", receivableamt);
		else
			detail.put("amount", receivableamt.negate());
		detail.put("entryPkId", entry.getPkValue());
		detail.put("entrySeq", entrySeq);
		detail.put("recMainBillNo", entry.getString("e_corebillno"));
		detail.put("recMainBillEntrySeq", entry.getInt("e_corebillentryseq"));
	}

	/**
	 * 判断是否内部往来<br>
	 * 员工、公司、其它等往来不会是内部往来即返回null
	 */
	public static Boolean isExistInternalBusinessUnit(String entityName, Long assIds) {
		// For other payer types, loads the single record of type entityName whose id
		// equals assIds. The result is TRUE only if such a record exists and its internal_company
		// is not empty, and FALSE otherwise.
		Boolean re;
		if (AsstActTypeEnum.EMPLOYEE.getValue().equals(entityName)
				|| AsstActTypeEnum.COMPANY.getValue().equals(entityName)
				|| AsstActTypeEnum.OTHER.getValue().equals(entityName)) {
			re = null;
		} else {
			DynamicObject customerOrSupplier = BusinessDataServiceHelper.loadSingle(entityName, "id,internal_company",
					new QFilter[] { new QFilter("id", "=", assIds) });
			if (CasHelper.isNotEmpty(customerOrSupplier) && CasHelper.isNotEmpty(customerOrSupplier.get("internal_company"))) {
				re = Boolean.TRUE;
			} else {
				re = Boolean.FALSE;
			}
		}
		return re;
	}

	/**
	 * For the fi cloud, the service is called directly in the caller's transaction. Other clouds
	 * are called inside a new transaction named recinvokeScmc. The result is cast to the type the
	 * caller expects without being checked.
	 */
	protected static <T> T invoke(String cloud, String app, String service, String method, Object... params) {
		if ("fi".equals(cloud)) {
			return (T) DispatchServiceHelper.invokeBizService(cloud, app, service, method, params);
		} else {
			try (TXHandle tx = TX.requiresNew("recinvokeScmc")) {
				try {
					return (T) DispatchServiceHelper.invokeBizService(cloud, app, service, method, params);
				} catch (Exception e) {
					// Marking rollback undoes only the new transaction's work. The exception is
					// still rethrown, so the caller sees the failure.
					tx.markRollback();
					LOGGER.info("error message", e);
					throw e;
				}
			}
		}
	}
}
