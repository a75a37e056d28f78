/*
 * Links payment bills with payment schedule bills. writeBackPayBill lowers the payable amounts on
 * paybills that are still waiting for scheduling by each schedule bill's amount, then saves the
 * changed bills and deletes the emptied ones. synPaySche gathers payment bill ids and their source
 * paybill ids, finds the linked schedule bills through the remote psd service, and calls a
 * caller-chosen method on it. The draft-lock methods pass lock info as JSON to the cdm service.
 * initIsWaitSche sets the iswaitsche flag from each org's psd001 parameter.
 */
package kd.fi.cas.business.paysche;

import com.alibaba.fastjson.JSON;
import com.kingdee.bos.ctrl.common.util.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.consts.PayScheBillConstants;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.payment.PaymentPayScheduleSource;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

public class PayScheHelper {

	private static Log logger = LogFactory.getLog(PayScheHelper.class);

	/**
	 * 根据付款排程单回写付款单
	 *
	 */
	public static Map<Long, List<String>> writeBackPayBill(DynamicObject[] payScheBills) {
		// Keyed by schedule bill id, each value lists the ids of paybill entry rows removed for
		// that schedule. The map stays empty when no waiting paybill matches.
		Map<Long, List<String>> delMap = new HashMap<Long, List<String>>(payScheBills.length);
		List<Object> payBillids = new ArrayList<>();
		for (DynamicObject payScheBill : payScheBills) {
			DynamicObjectCollection entrys = payScheBill.getDynamicObjectCollection("entrys");
			// Collects the paybill ids from entries of type schebill only, so other entry types
			// never select a paybill.
			entrys.stream().filter(p->StringUtil.equals(p.getString("e_billtype"), "schebill"))
				.forEach(o->payBillids.add(o.getString("e_payid")));
		}
		// Only paybills still flagged iswaitsche are touched.
		DynamicObjectCollection payBillCollection = QueryServiceHelper.query("cas_paybill", "id",
				new QFilter[] { new QFilter("id", "in", payBillids), new QFilter("iswaitsche", "=", "1") }, "createtime desc");
		if (!payBillCollection.isEmpty()) {
			DynamicObject[] payBills = BusinessDataServiceHelper.load(
					payBillCollection.stream().map(v -> (Long) v.getLong("id")).toArray(),
					EntityMetadataCache.getDataEntityType("cas_paybill"));
			List<DynamicObject> payBillList = new ArrayList<DynamicObject>(Arrays.asList(payBills));
			// Newest paybills come first, so they take the schedule amount before older ones.
			Collections.sort(payBillList, new Comparator<DynamicObject>() {
				@Override
				public int compare(DynamicObject arg0, DynamicObject arg1) {
					Date date1 = arg0.getDate("createtime");
					Date date2 = arg1.getDate("createtime");
					return -date1.compareTo(date2);
				}
			});
			List<Object> payBillIds = payBillList.stream().map(DataEntityBase::getPkValue)
					.collect(Collectors.toList());
				// Using a set means a paybill touched by several schedule bills is saved only
				// once.
				Set<DynamicObject> saveObjs = new HashSet<DynamicObject>(16);
				List<Object> delObjIds = new ArrayList<Object>(16);

			for (DynamicObject payScheBill : payScheBills) {
				List<String> delEntryIds = new ArrayList<String>();
				delMap.put(Long.valueOf(payScheBill.getLong("id")), delEntryIds);
				BigDecimal totalAmt = BigDecimal.ZERO;
				// A charged-back schedule removes its applyamt. Any other schedule removes amount
				// plus draftamt: for example, 600 plus 400 gives 1000.
				if (payScheBill.getString("schedulstatus")
						.equals("yetchargeback")) {
					totalAmt = payScheBill.getBigDecimal("applyamt");
				} else {
					totalAmt = payScheBill.getBigDecimal("amount")
							.add(payScheBill.getBigDecimal("draftamt"));
				}
				DynamicObjectCollection payScheEntrys = payScheBill.getDynamicObjectCollection("entrys");
				payScheEntrys.stream()
				.filter(o->StringUtil.equals(o.getString("e_billtype"), "schebill"));
				
				List<DynamicObject> payScheEntryList = new ArrayList<>(); 
				// Entries are grouped by paybill order, not by their own order, so the newest
				// paybill's entries are handled first.
				for (Object id : payBillIds) {
					for (DynamicObject entry : payScheEntrys) {
						if (id.toString().equals(entry.getString("e_payid"))) {
							payScheEntryList.add(entry);
						}
					}
				}
				for (DynamicObject payScheEntry : payScheEntryList) {
					String billType = payScheEntry.getString("e_billtype");
					// Only schebill entries go on.
					if (!StringUtil.equals(billType, "schebill")) {
						continue;
					}
					String payId = payScheEntry.getString("e_payid");
					String payEntryId = payScheEntry.getString("e_payentryid");
					for (DynamicObject payBill : payBillList) {
						if (!payId.equals(payBill.getString("id"))) {
							continue;
						}
						DynamicObject baseCurrency = payBill.getDynamicObject("basecurrency");
						BigDecimal exchangeRate = payBill.getBigDecimal("exchangerate");

						List<DynamicObject> waitDelEntry = new ArrayList<DynamicObject>(10);
						DynamicObjectCollection entryEntitys = payBill.getDynamicObjectCollection("entry");
						for (DynamicObject entryEntity : entryEntitys) {
							if (!entryEntity.getString("id").equals(payEntryId)) {
								continue;
							}
							// Each matching row gives up the smaller of its payable amount and
							// what is left. For example, with 1000 left and rows of 700 and 500,
							// the first row drops to 0 and 300 is left. The second row then drops
							// to 200 and nothing is left. actpayamt falls by 1000 in total.
							BigDecimal substractAmt = entryEntity.getBigDecimal("e_payableamt").compareTo(totalAmt) > 0
									? totalAmt
									: entryEntity.getBigDecimal("e_payableamt");
							totalAmt = totalAmt.subtract(substractAmt);
							entryEntity.set("e_payableamt",
									entryEntity.getBigDecimal("e_payableamt").subtract(substractAmt));
							payBill.set("actpayamt", payBill.getBigDecimal("actpayamt").subtract(substractAmt));
							// Local amounts are rebuilt as payable times exchangerate. They are
							// rounded HALF_UP to the base currency's amtprecision when a base
							// currency is set, and left unrounded otherwise.
							if (null != baseCurrency) {
								entryEntity.set("e_localamt",
										entryEntity.getBigDecimal("e_payableamt").multiply(exchangeRate).setScale(baseCurrency.getInt("amtprecision"),BigDecimal.ROUND_HALF_UP));
								payBill.set("localamt",
										payBill.getBigDecimal("actpayamt").multiply(exchangeRate).setScale(baseCurrency.getInt("amtprecision"),RoundingMode.HALF_UP));
							} else {
								entryEntity.set("e_localamt",
										entryEntity.getBigDecimal("e_payableamt").multiply(exchangeRate));
								payBill.set("localamt", payBill.getBigDecimal("actpayamt").multiply(exchangeRate));
							}
							// Rows that reach zero are removed after the loop, and their ids are
							// recorded in delMap for this schedule bill.
							if (entryEntity.getBigDecimal("e_payableamt").compareTo(BigDecimal.ZERO) == 0) {
								waitDelEntry.add(entryEntity);
							}
							if (totalAmt.compareTo(BigDecimal.ZERO) <= 0) {
								break;
							}
						}
						entryEntitys.removeAll(waitDelEntry);
						waitDelEntry.stream().forEach(o -> delEntryIds.add(o.getString("id")));
						// A paybill with no rows left is deleted instead of saved.
						if (payBill.getDynamicObjectCollection("entry").size() == 0) {
							delObjIds.add(payBill.getPkValue());
						} else {
							saveObjs.add(payBill);
						}
						// Once the amount is used up, no further paybill is scanned for this
						// schedule entry.
						if (totalAmt.compareTo(BigDecimal.ZERO) <= 0) {
							break;
						}
					}
				}
			}
			// A bill added to the saves earlier may have been emptied by a later schedule and
			// queued for delete, so emptied bills are dropped from the saves here.
			saveObjs = saveObjs.stream().filter(p -> p.getDynamicObjectCollection("entry").size() > 0)
					.collect(Collectors.toSet());
			if(!saveObjs.isEmpty()) {
				OperateOption create = OperateOption.create();
				// initIsWaitSche reads isSchePush, so paybills saved here are not judged again for
				// scheduling as if they were new.
				create.setVariableValue("isSchePush", "true");
				OperateServiceHelper.execOperate("save", "cas_paybill",
						saveObjs.toArray(new DynamicObject[saveObjs.size()]), create);
			}
			if(!delObjIds.isEmpty()) {
				OperateOption create = OperateOption.create();
				// Marks the delete as coming from payment scheduling.
				create.setVariableValue("isdelbypaysche", "true");
				OperateServiceHelper.execOperate("delete", "cas_paybill",delObjIds.toArray(),create);
			}
			return delMap;
		}
		return delMap;
	}

	/**
	 * 同步支付金额等信息
	 * 
	 * @param paymentBills 源单实体
	 */
	public static void synPaySche(DynamicObject[] paymentBills, String methodName) {
		try {
			// The ids start with the payment bills themselves.
			Set<Long> billIds = Arrays.stream(paymentBills).parallel().map(d -> d.getLong("id")).collect(Collectors.toSet());

			// 需要判断 付款申请单的 来源单据 是否也要同步金额 且 关联同一张付款排程单
			Set<Long> srcPkIds = getSourceBillIds(paymentBills);

			if (!srcPkIds.isEmpty()) {
				// Source paybill ids are added, so schedule bills linked only to the source bill
				// are also found.
				billIds.addAll(srcPkIds);
			}

			// 查询关联的付款排程单
			Set<Long> schePayBills = getSchePayBills(billIds);
			// 若无排程单则直接返回
			if (EmptyUtil.isEmpty(schePayBills)) {
				return;
			}
			Map<String, String> params = new HashMap();
			params.put("payBillIds", JSON.toJSONString(new ArrayList(schePayBills)));
			// The status sent comes from the first bill only.
			params.put("status", paymentBills[0].getString("billstatus"));
			// The remote method is the one the caller names, with the ids and status passed as one
			// JSON string.
			DispatchServiceHelper.invokeBizService("tmc", "psd", "tmcPayScheService", methodName,
					new Object[] {JSON.toJSONString(params)});
		} catch (Exception ex) {
			logger.error("同步信息到付款排程单失败：" + ex);
			// The failure is logged and then rethrown, so the caller's operation still fails.
			throw ex;
		}
	}

	/**
	 * 获得 满足条件的 来源单据id 付款申请单 的来源单据 是 付款单
	 */
	public static Set<Long> getSourceBillIds(DynamicObject[] paymentBills) {
		Set<Long> srcPkIds = new HashSet<>(16);
		for (DynamicObject bill : paymentBills) {
			DynamicObject applyOrg = bill.getDynamicObject("applyorg");
			// Bills with no apply organization or no source bill id are skipped. Only bills whose
			// source type is cas_paybill add their source id.
			if ( EmptyUtil.isEmpty(applyOrg) ||
					!EmptyUtil.isNoEmpty(bill.getLong("sourcebillid"))) {
				continue;
			}
			if ("cas_paybill".equals(bill.getString("sourcebilltype")) && applyOrg != null
					&& EmptyUtil.isNoEmpty(applyOrg.getLong("id"))) {
				srcPkIds.add(bill.getLong("sourcebillid"));
			}
		}
		return srcPkIds;
	}

	/**
	 * 查询关联的付款排程单
	 */
	private static Set<Long> getSchePayBills(Set<Long> billIds) {
		// The remote result is cast to a set of schedule bill ids.
		return (Set) DispatchServiceHelper.invokeBizService("tmc", "psd", "tmcPayScheService", "getSchePayBills",
				new Object[] { billIds });
	}

	/**
	 * 锁定/解锁票据
	 */
	public static void changeDraftLock(List<DraftLockInfo> lockInfoList) {
		if (CollectionUtils.isEmpty(lockInfoList)) {
			return;
		}
		boolean isExistLockBillIdList = false;
		for (DraftLockInfo dli : lockInfoList) {
			List<Long> lockBillIdList = dli.getLockBillIdList();

			// The remote call is made only if at least one item has lock bill ids. An empty list,
			// or one where every item's id list is empty, makes no call.
			if (lockBillIdList.size() > 0) {
				isExistLockBillIdList = true;
				break;
			}
		}
		if (!isExistLockBillIdList) {
			return;
		}
		// The whole list is sent, including items with empty id lists.
		DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService", "changeBillLockInfo",
				new Object[] { JSON.toJSONString(lockInfoList) });
	}

	/**
	 * 锁定或释放票据
	 */
	@SdkDeprecated
	public static void releaseOrLockDraft(List<DraftLockInfo> lockInfoList) {
		if (CollectionUtils.isEmpty(lockInfoList)) {
			return;
		}
		// Unlike changeDraftLock, this sends the list even when every item has no lock bill ids.
		DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService", "lockOrReleaseBill",
				new Object[] { JSON.toJSONString(lockInfoList) });
	}

	/**
	 * 初始化付款单是否待排程状态
	 */
	public static void initIsWaitSche(List<DynamicObject> payBills, OperateOption option) {
		if (EmptyUtil.isEmpty(payBills)) {
			return;
		}
		// Org ids are gathered first, so the psd001 parameter is fetched in one batch for all
		// orgs.
		Set<Long> orgIds = payBills.stream().map(d -> d.getDynamicObject("org").getLong("id"))
				.collect(Collectors.toSet());
		String psdAppId = AppMetadataCache.getAppInfo("psd").getId();
		Map<String, Object> orgPsdMap = SystemParameterHelper.getSystemParamsByOrgIds(psdAppId, new ArrayList(orgIds),
				"psd001");
		String isSchePush = (String) option.getVariables().get("isSchePush");
		for (DynamicObject info : payBills) {
			String sourceBillType = info.getString("sourcebilltype");
			DynamicObject orgDO = info.getDynamicObject("org");
			Object sysParm = orgPsdMap.get(orgDO.getPkValue().toString());
			// A missing parameter for an org counts as scheduling turned off.
			Boolean isOpenSchedule = sysParm != null && (Boolean) sysParm;
			boolean isWaitSche = false;
			// Only bills not loaded from the database are evaluated. Stored bills keep their saved
			// flag.
			if (!info.getDataEntityState().getFromDatabase()) {
				// 如果是付款排程单生成的，不能再次来判断，直接设置为false
				if (EmptyUtil.isEmpty(isSchePush)
						&& EmptyUtil.isNoEmpty(sourceBillType) && !PayScheBillConstants.EXCLUDE_PUSH_SCHE_BILL_TYPES.contains(sourceBillType)) {
					// The schedule-source check runs only when isSchePush is absent and the source
					// bill type is set and not excluded. Otherwise a new bill gets false.
					isWaitSche = PaymentPayScheduleSource.getInstance()
							.isAddScheduleSource(info, isOpenSchedule);
				}
			} else {
				isWaitSche = info.getBoolean("iswaitsche");
			}
			// The flag is always written, so a new bill that is not evaluated is set to false.
			info.set("iswaitsche", isWaitSche);
		}
	}
}
