/*
 * Rewrites bills that arrive through a cross-tenant save so their references point at records in
 * this tenant, then stamps the saved bills afterwards. beforeSave stores the entity name in
 * entityKey and branches on it. Change bills get their sourcebillid and entry source ids repointed
 * to the local bill whose transbillid and e_transentryid match. Payment and receipt bills get
 * their payee or payer ids swapped: each id's number is fetched from the main tenant through a
 * query API, and the local record with the same number is looked up. afterTargetBillOperation
 * reads entityKey, so it depends on beforeSave having run first on the same instance.
 */
package kd.fi.cas.business.xnyos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.AfterTargetBillOperationEventArgs;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

public class BillTransXnyosConvertPlugin implements ICtSavePlugIn {

	private static Log log = LogFactory.getLog(BillTransXnyosConvertPlugin.class);
	/**
	 * Shared state between calls on this instance. beforeSave sets it from the first bill, and
	 * doModifyField and doBillLog read it to choose the entity and fields.
	 */
	private String entityKey = "";

	@Override
	public void beforeSave(BeforeSaveEventArgs e) {
		ICtSavePlugIn.super.beforeSave(e);
		List<DynamicObject> dynamicObjectList = e.getDynamicObjects();
		 doBillLog(dynamicObjectList, "beforeSave.begin.");
		// An empty batch skips every conversion, and entityKey keeps its previous value.
		if (dynamicObjectList.size() > 0) {
			String entityName = dynamicObjectList.get(0).getDataEntityType().getName();
			entityKey = entityName;
			 log.info("BillTransXnyosConvertPlugin.beforeSave.entityKey:{}", entityKey);
			 //收付款变更单的处理
			if (entityName.equals("cas_recchgbill") ||  entityName.equals("cas_paychgbill")) {
				QFilter qFilter = new QFilter("transbillid", "=", e.getDynamicObjects().get(0).getString("sourcebillid"));
				String queryName = entityName.equals("cas_recchgbill") ? "cas_recbill" : "cas_paybill";
				// The query returns one row per entry of the matched bill, so row 0 supplies the
				// bill id and the rows together give the entry map.
				DynamicObjectCollection targetBusinessBill =  QueryServiceHelper.query(queryName,
						"id,billno,entry.id,entry.e_transentryid", new QFilter[] { qFilter });
				if (targetBusinessBill.size() > 0) {
					String targetRecBillId = targetBusinessBill.get(0).getString("id");
					long recchgBillId =  e.getDynamicObjects().get(0).getLong("id");
					dynamicObjectList.forEach(o -> o.set("sourcebillid", targetRecBillId));
					// Collectors.toMap throws IllegalStateException on a repeated key, so
					// e_transentryid must be unique among the returned rows.
					Map<String, Long> targetTransEntryIDToEntryID = targetBusinessBill.stream().collect(Collectors.toMap(k -> k.getString("entry.e_transentryid"), v -> v.getLong("entry.id")));
					 log.info("BillTransXnyosConvertPlugin.targetTransEntryIDToEntryID的大小为:{}",
							 targetTransEntryIDToEntryID.size());
					if (targetTransEntryIDToEntryID.size() > 0) {
						for (DynamicObject targetRecChangeBill : dynamicObjectList) {
							DynamicObjectCollection targetChangeEntrys = targetRecChangeBill.getDynamicObjectCollection("entry");
							for (DynamicObject targetEntry : targetChangeEntrys) {
								// Example: an entry holding 1001, where the local row with
								// e_transentryid "1001" has entry.id 2002, is rewritten to 2002.
								// Ids with no match are left as they are.
								long e_sourcerecbillentryid= targetEntry.getLong("e_sourcerecbillentryid");
								if (targetTransEntryIDToEntryID.containsKey(String.valueOf(e_sourcerecbillentryid))) {
									targetEntry.set("e_sourcerecbillentryid",targetTransEntryIDToEntryID.get(String.valueOf(e_sourcerecbillentryid)));
								}
							}
						}
					}
					HashSet<Long> targetRecIds = new HashSet<>(Collections.singleton(Long.parseLong(targetRecBillId)));
					 log.info("BillTransXnyosConvertPlugin.beforeSave的BOTPID:{},{}", targetRecIds,
							 recchgBillId);
					CasBotpHelper.saveRelation(queryName, targetRecIds,
							entityName, recchgBillId);

				}
				if (entityName.equals("cas_paychgbill")) {
					// 对beforeSave的时候处理这个字段的值
					List<DynamicObject> targetBills = dynamicObjectList.stream().filter(o -> "recchg".equals(o.getString("chgtype"))).collect(Collectors.toList());
					if (targetBills.size() > 0) {
						DynamicObject targetPayChange = targetBills.get(0);
						DynamicObjectCollection targetPayChangeEntry = targetPayChange.getDynamicObjectCollection("entrys");
						DynamicObject entry = targetPayChangeEntry.get(0);
						// The first entry of the first matching bill decides whether a bank is
						// present; the bank of every bill's first entry is sent for mapping.
						if (entry.getDynamicObject("afterrecerbank") != null) {
							long targetChangeAfterrecerBank = entry.getDynamicObject("afterrecerbank").getLong("id");
							Set<Long> set = new HashSet<>();
							set.add(targetChangeAfterrecerBank);
							targetBills.stream().map(o -> o.getDynamicObjectCollection("entrys").get(0).getDynamicObject("afterrecerbank"))
									.filter(Objects::nonNull).forEach(b -> set.add(b.getLong("id")));
							Map<Long, Long> mainErpId = getMainErpIds("bd_bebank", set);
							targetBills.forEach(o -> {
								DynamicObject rowData = o.getDynamicObjectCollection("entrys").get(0);
								DynamicObject afterrecerBank = rowData.getDynamicObject("afterrecerbank");
								if (afterrecerBank == null) {
									return;
								}
								Long erpId = mainErpId.get(afterrecerBank.getLong("id"));
								// The mapped local bank id is loaded from cache, and the loaded
								// object replaces afterrecerbank on each bill's first entry. A bank
								// with no mapping is set to null, as an unmapped payee is.
								Map<Object, DynamicObject> targetBebank = BusinessDataServiceHelper.loadFromCache(new Object[] { erpId }, "bd_bebank");
								rowData.set("afterrecerbank", targetBebank.isEmpty() ? null : targetBebank.values().iterator().next());
							});

						}
					}
					 log.info("BillTransXnyosConvertPlugin.beforeSave的支付信息变更转换结束");
				}

				if (entityName.equals("cas_recchgbill")) {
					RecSyncCoreBillTypeInfoMapper.updateRecCoreID(dynamicObjectList);
				}
				//收付款单的处理
			} else {
				if (entityName.equals("cas_paybill")) {
					 log.info("开始执行beforeSave付款分支");
					// Payee ids are grouped by payeetype so that each type needs only one remote
					// lookup. Bills of type "other" keep their payee unchanged.
					Map<String, Set<Long>> typeToId = dynamicObjectList.stream()
							.collect(Collectors.groupingBy(k -> k.getString("payeetype"),
									Collectors.mapping(v -> v.getLong("payee"), Collectors.toSet())));
					for (Map.Entry<String, Set<Long>> entry : typeToId.entrySet()) {
						 log.info("cas_paybill转换类型:{}", entry.getKey());
						if (entry.getKey().equals("other")) {
							continue;
						}
						String payeeType = entry.getKey();

						// Several local suppliers or customers can share one number, so these
						// types are mapped per org. This lets getMainErpIdRela prefer the record
						// created by the bill's org. Bills without an org are left out of
						// orgGrouped and keep their payee.
						if ("bd_supplier".equals(payeeType)
								|| "bd_customer".equals(payeeType)) {
							// 获取数据的分组组织id
							Map<Long, List<DynamicObject>> orgGrouped = dynamicObjectList.stream()
									.filter(o -> payeeType.equals(o.getString("payeetype")))
									.filter(o -> EmptyUtil
											.isNoEmpty(o.getDynamicObject("org")))
									.collect(Collectors.groupingBy(
											o -> o.getDynamicObject("org").getLong("id")));
							for (Map.Entry<Long, List<DynamicObject>> orgEntry : orgGrouped.entrySet()) {
								Long orgId = orgEntry.getKey();
								Set<Long> ids = orgEntry.getValue().stream()
										.map(o -> o.getLong("payee")).collect(Collectors.toSet());
								Map<Long, Long> mainErpIds = getMainErpIdRela(payeeType, ids, orgId);
								orgEntry.getValue().forEach(o -> {
									Long erpId = mainErpIds.get(o.getLong("payee"));
									// A payee id with no entry in the mapping is set to null.
									o.set("payee", erpId);
								});
							}
							continue;
						}
						// Every other payee type is matched by number alone. A type with no URL in
						// getApiUrl yields an empty map, which sets all those payees to null.
						Map<Long, Long> mainErpIds = getMainErpIds(entry.getKey(), entry.getValue());
						//修改同一收款人类型的付款单的payee字段
						dynamicObjectList.stream()
								.filter(o -> payeeType.equals(o.getString("payeetype")))
								.forEach(o -> {
							Long erpId = mainErpIds.get(o.getLong("payee"));
							o.set("payee", erpId);
						});
						
					}
					 log.info("BillTransXnyosConvertPlugin.beforeSave的收款人转换结束");
				} else if (entityName.equals("cas_recbill")) {
					 log.info("开始执行beforeSave收款分支");
					// This mirrors the payment branch for payer and payertype, except that
					// throwError aborts the save when a lookup returns no mapping at all.
					Map<String, Set<Long>> typeToId = dynamicObjectList.stream()
							.collect(Collectors.groupingBy(k -> k.getString("payertype"),
									Collectors.mapping(v -> v.getLong("payer"), Collectors.toSet())));
					for (Map.Entry<String, Set<Long>> entry : typeToId.entrySet()) {
						 log.info("cas_recbill转换类型:{}", entry.getKey());
						if (entry.getKey().equals("other")) {
							continue;
						}

						String payerType = entry.getKey();
						if ("bd_supplier".equals(payerType)
								|| "bd_customer".equals(payerType)) {
							// 获取数据的分组组织id
							Map<Long, List<DynamicObject>> orgGrouped = dynamicObjectList.stream()
									.filter(o -> payerType.equals(o.getString("payertype")))
									.filter(o -> EmptyUtil
											.isNoEmpty(o.getDynamicObject("org")))
									.collect(Collectors.groupingBy(
											o -> o.getDynamicObject("org").getLong("id")));
							for (Map.Entry<Long, List<DynamicObject>> orgEntry : orgGrouped.entrySet()) {
								Long orgId = orgEntry.getKey();
								Set<Long> ids = orgEntry.getValue().stream()
										.map(o -> o.getLong("payer")).collect(Collectors.toSet());
								Map<Long, Long> mainErpIds = getMainErpIdRela(payerType, ids, orgId);
								throwError("cas_recbill", mainErpIds);
								orgEntry.getValue().forEach(o -> {
									Long erpId = mainErpIds.get(o.getLong("payer"));
									o.set("payer", erpId);
								});
							}
							continue;
						}
						Map<Long, Long> mainErpIds = getMainErpIds(entry.getKey(), entry.getValue());
						throwError("cas_recbill", mainErpIds);
						//修改同一付款人类型的收款单的payer字段
						dynamicObjectList.stream()
								.filter(o -> payerType.equals(o.getString("payertype")))
								.forEach(o -> {
							Long erpId = mainErpIds.get(o.getLong("payer"));
							o.set("payer", erpId);
						});
					}
					 log.info("BillTransXnyosConvertPlugin.beforeSave的付款人转换结束");
					//红冲的收款单：将关联单据id替换为对应原收款单的id
					Set<DynamicObject> hotRecBills = dynamicObjectList.stream().filter(o -> "2".equals(o.getString("hotaccount"))).collect(Collectors.toSet());
					if (hotRecBills.size() > 0) {
						 log.info("BillTransXnyosConvertPlugin的红冲变更转换开始");
						//获取源单Id与新值Id的关系
						Set<String> hotRecSourceBillIds = hotRecBills.stream().map(t -> String.valueOf(t.getLong("sourcebillid"))).collect(Collectors.toSet());
						Map<Long, List<DynamicObject>> sourceBillIdToDataMap = hotRecBills.stream().collect(Collectors.groupingBy(k -> k.getLong("sourcebillid")));
						QFilter qFilter = new QFilter("transbillid" , "in", hotRecSourceBillIds);
						DynamicObjectCollection originalRecBills =  QueryServiceHelper.query("cas_recbill", "id,transbillid", new QFilter[] { qFilter });
						// toMap fails if two local bills share one transbillid.
						Map<String, Long> transBillIdToIdMap = originalRecBills.stream().collect(Collectors.toMap(k -> k.getString("transbillid"), v -> v.getLong("id")));
						for (Map.Entry<Long,List<DynamicObject>> entry : sourceBillIdToDataMap.entrySet()) {
							// Source ids with no local bill keep their original sourcebillid.
							if(transBillIdToIdMap.containsKey(String.valueOf(entry.getKey()))){
								Long originalId = transBillIdToIdMap.get(String.valueOf(entry.getKey()));
								List<DynamicObject> valueList = entry.getValue();
								valueList.forEach(o -> o.set("sourcebillid", originalId));
							}
						}
						 log.info("BillTransXnyosConvertPlugin的红冲变更转换结束");
					}
					RecSyncCoreBillTypeInfoMapper.updateRecCoreID(dynamicObjectList);
				}
			}
		}

	}

	/**
	 * 映射关系的值为空时抛出异常
	 * 
	 * @param formId
	 * @param mainErpIds
	 */
	private void throwError(String formId, Map<Long, Long> mainErpIds) {
		// The label is inserted into the localized message as %1$s. Any formId not listed leaves
		// it empty.
		String errorMsg = "";
		switch (formId) {
		case "cas_recbill":
			errorMsg = "recbill";
			break;
		case "cas_paybill":
			errorMsg = "paybill";

		default:
			break;
		}
		// The error is thrown only when nothing mapped at all. A partial map passes without error.
		if (mainErpIds == null || mainErpIds.size() == 0) {
			throw new KDBizException(String.format(ResManager.loadKDString("%1$s的字段转换为空",//
                    "BillTransXnyosConvertPlugin_1",
                    "bos-ext-tmc",//
                    new Object[0]), errorMsg));
		}

	}

	/**
	 * 保存成功后更新单据的同步时间和匹配标识
	 */
	public void afterTargetBillOperation(AfterTargetBillOperationEventArgs e) {
		// Only the ids of target bills that saved successfully are stamped.
		Set<Long> saveSuccessIds = e.getSaveSuccessIds();
		 log.info("afterTargetBillOperation的saveSuccessIds大小为:{}", saveSuccessIds.size());
		doModifyField(saveSuccessIds);
	}

	private void doModifyField(Set<Long> saveSuccessIds) {
		// 更新业务字段
		 log.info("BillTransXnyosConvertPlugin.doModifyField.entityKey:{}",
					entityKey);
		 if (!CollectionUtils.isEmpty(saveSuccessIds)) {
			 log.info("afterTargetBillOperation.doModifyField.saveSuccessIds:{}", saveSuccessIds.toString());
			String selectProps = (entityKey.equals("cas_recbill") || entityKey.equals("cas_paybill")) ? "id,transtime,matchflag" : "id,transtime";
			final DynamicObject[] targetBillDatas = BusinessDataServiceHelper.load(entityKey, selectProps,
					new QFilter[] { new QFilter("id", "in", saveSuccessIds) });
			 log.info(
					"afterTargetBillOperation.targetBillDatas.size:{}",
					targetBillDatas.length);
			Arrays.stream(targetBillDatas).forEach(billData -> {
				// transtime gets the current time. The loaded bills are then written back with
				// SaveServiceHelper.update, but only when at least one was found.
				billData.set("transtime", new Date());
				if(entityKey.equals("cas_recbill")|| entityKey.equals("cas_paybill")){
					billData.set("matchflag", "0");
				}
			});
			if (targetBillDatas != null && targetBillDatas.length > 0) {
				SaveServiceHelper.update(targetBillDatas);
			}
		}

	}

	/**
	 * 获取 映射的id
	 *
	 * @param formId
	 * @param ids
	 * @return
	 */
	private Map<Long, Long> getMainErpIds(String formId, Set<Long> ids) {
		// The mapping takes two steps: the remote id is turned into its number through the main
		// tenant's API, then the number is turned into a local id by querying formId. An unknown
		// form or empty ids give an empty map.
		Map<String, String> mainIdNums = getMainIdNumbers(formId, ids);
		if (mainIdNums == null || mainIdNums.size() == 0) {
			return new HashMap<>(0);
		}
		Set<String> nums = new HashSet<>(mainIdNums.size());
		for (Map.Entry<String, String> mainIdNum : mainIdNums.entrySet()) {
			nums.add(mainIdNum.getValue());
		}
		// 按number查询form表的id
		Map<String, Long> erpNumIds = getErpNumberIds(formId, nums);
		return getMainErpIds(mainIdNums, erpNumIds);
	}

	/**
	 * This joins the two maps through the number. Example: {"11":"S001"} with {"S001":77} gives
	 * {11:77}. A remote id whose number has no local record is dropped, not mapped to null.
	 */
	private Map<Long, Long> getMainErpIds(Map<String, String> mainIdNums, Map<String, Long> erpNumIds) {
		if (mainIdNums == null || mainIdNums.size() == 0) {
			return new HashMap<>(0);
		}
		if (erpNumIds == null || erpNumIds.size() == 0) {
			return new HashMap<>(0);
		}
		Map<Long, Long> returns = new HashMap<>(mainIdNums.size());
		for (Map.Entry<String, String> mainIdNum : mainIdNums.entrySet()) {
			Long mainId = Long.valueOf(mainIdNum.getKey());
			String num = mainIdNum.getValue();
			Long erpId = erpNumIds.get(num);
			if (erpId == null) {
				continue;
			}
			returns.put(mainId, erpId);
		}
		return returns;
	}

	/**
	 * This is the same two-step lookup as getMainErpIds, but it keeps every local record per
	 * number and lets orgId choose among them.
	 */
	private Map<Long, Long> getMainErpIdRela(String formId, Set<Long> ids, Long orgId) {
		// 获取id对应的number
        Map<String, String>  mainIdNums = getMainIdNumbers(formId, ids);
        if (mainIdNums == null || mainIdNums.isEmpty()) {
            return new HashMap<>(0);
        }

        // 提取id对应的number集合
        Set<String> nums = new HashSet<>(mainIdNums.values());

        //根据number集合，查询基础资料的id和创建组织id
        Map<String, List<Map<String, Object>>> erpNumRecords = queryCusOrSupData(formId, nums);
        if (erpNumRecords.isEmpty()) {
            return new HashMap<>(0);
        }

        // 按number和组织匹配，得到原id与本地id的对应关系
        Map<Long,Long> returns = new HashMap<>(mainIdNums.size());
        for (Map.Entry<String, String> mainIdNum : mainIdNums.entrySet()) {
            Long mainId = Long.valueOf(mainIdNum.getKey());
            String num = mainIdNum.getValue();
            List<Map<String, Object>> records = erpNumRecords.get(num);
            if(EmptyUtil.isNoEmpty(records)){
                // records is never empty here, so matchErpIdByOrg always returns a record's id.
                Long erpId  = matchErpIdByOrg(records,orgId);
                returns.put(mainId,erpId);
            }
        }
        return returns;
    }

	/**
	 * 优先取创建组织匹配的记录id，没有则取第一条
	 */
	private Long matchErpIdByOrg(List<Map<String, Object>> records, Long orgId) {
		// Example: records [{id 5, createorg 1}, {id 6, createorg 2}] with orgId 2 gives 6, and
		// with orgId 3 falls back to 5. The list must not be empty.
		for(Map<String, Object> record : records){
			Long createOrg = (Long) record.get("createorg");
			if(createOrg != null && createOrg.equals(orgId)){
				return (Long) record.get("id");
			}
		}
		return  (Long) records.get(0).get("id");
	}

	/**
	 * 获取对应的接口地址
	 * @param formId
	 * @return
	 */
	private static String getApiUrl(String formId) {
		// Returning null for an unlisted formId makes getMainIdNumbers return null, so no mapping
		// is built for that type.
		switch (formId) {
		case "bos_org":
			return "/v2/ctsy/bos_org/paybill_queryorg";
		case "bd_supplier":
			return "/v2/basedata/bd_supplier/paybill_querysupplier";
		case "bd_customer":
			return "/v2/basedata/bd_customer/paybill_querycustomer";
		case "bos_user":
			return "/v2/ctsy/bos_user/paybill_queryuser";
		case "bd_bebank":
			return "/v2/basedata/bd_bebank/paybill_querybebank";
		default:
			return null;
		}
	}

	/**
	 * Returns null for empty ids or an unknown form, and both callers treat that as no mapping.
	 * Callers parse the returned keys as Long ids and treat the values as numbers.
	 */
	private Map<String, String> getMainIdNumbers(String formId, Set<Long> ids) {
		if (ids == null || ids.size() == 0) {
			return null;
		}
		String apiUrl = getApiUrl(formId);
		if (StringUtils.isBlank(apiUrl)) {
			return null;
		}

		Map<String, Object> params = new HashMap<>(16);
		// The ids are sent as a list under the "id" parameter to the main tenant named by
		// BillTransXnyosCommon.getMainTenant().
		params.put("id", new ArrayList<>(ids));
		return BillTransXnyosCommon.getQueryApiMaps(BillTransXnyosCommon.getMainTenant(), apiUrl,
				"number", params);

	}

	/**
	 * 根据number字段的值，查询数据库里的同属性的表单
	 * @param formId
	 * @param numbers
	 * @return
	 */
	private Map<String, Long> getErpNumberIds(String formId, Set<String> numbers) {
		// Returns null for no numbers, and getMainErpIds(Map, Map) treats that as empty.
		if (numbers == null || numbers.size() == 0) {
			return null;
		}

		QFilter filters = new QFilter("number", "in", numbers);
		Map<String, Long> returns = new HashMap<>(numbers.size());
		try ( DataSet datas = QueryServiceHelper.queryDataSet("getErpNumberIds", formId, "id,number", filters.toArray(), null)){
			for (Row row : datas) {
				// If two local rows share a number, the later row overwrites the earlier one, so
				// only one id per number survives.
				returns.put(row.getString("number"), row.getLong("id"));
			}
		}
		return returns;
	}

	/**
	 * 根据number value查询id 和 组织id
	 * 查询该number下所有客商或供应商信息（id/orgId）
	 * @param formId
	 * @param numbers
	 * @return
	 */
	private Map<String, List<Map<String, Object>>> queryCusOrSupData(String formId, Set<String> numbers) {
		Map<String, List<Map<String, Object>>> cusOrSupDataMap = new HashMap<>(8);
		if (EmptyUtil.isEmpty(numbers)) {
			return cusOrSupDataMap;
		}

		QFilter filters = new QFilter("number", "in", numbers);
		// try-with-resources closes the DataSet even if reading a row throws.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryCusOrSupData", formId, "id,number,createorg", filters.toArray(),null))
		{
			for (Row row : dataSet) {
				String number = row.getString("number");
				Map<String, Object> record = new HashMap<>(8);
				record.put("id", row.getLong("id"));
				record.put("createorg", row.getLong("createorg"));
				// All rows with the same number are collected in one list, in query order. That
				// order decides the fallback choice in matchErpIdByOrg.
				cusOrSupDataMap.computeIfAbsent(number, k -> new ArrayList<>()).add(record);
			}
		}
		return cusOrSupDataMap;
	}


	private void doBillLog(List<DynamicObject> dys, String logKey) {
		// billno
		if (dys == null || dys.size() == 0) {
			 log.info("BillTransXnyosConvertPlugin.doBillLog.dys.isnull.{}", logKey);
			return;
		}
		// The bill-number field is chosen by entityKey, so it reflects whatever entity this
		// instance last recorded.
		Set<String> billNos = dys.stream()
				.map(o -> o.getString(BillTransXnyosCommon.getBillNoField(entityKey)))
				.collect(Collectors.toSet());
		 log.info("BillTransXnyosConvertPlugin.doBillLog.dys:{},{}", logKey, billNos);
	}
}
