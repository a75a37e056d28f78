/*
 * Keeps the matching bookkeeping between bank flows and the bills that match them. getMatchAmount
 * turns a match amount into new matched and unmatched amounts plus a flag. Its six-argument
 * overload revises that flag against a counterpart flow. initMatchAmount writes such a result onto
 * a business bill, applying per-entity rules for the flag. setRecedBillEntry and
 * deleteRecedBillEntry keep the recedbillentry rows on a flow, and getMatchFieldKeys lists those
 * row fields. The result map uses the four key constants, which are shared by producer and
 * consumer.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.MatchBizTypeEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @描述:自动匹配静态辅助类
 */
public class AutoMatchHelper {
	/**
	 * Used for abnormal match cases in getMatchAmount.
	 */
	private final static Log logger = LogFactory.getLog(AutoMatchHelper.class);


	// 分录结构体参数
	private final static String MATCH_AMT = "matchAmount";// 已匹配金额
	/**
	 * These keys form the map returned by getMatchAmount and read by initMatchAmount. Changing one
	 * on only one side breaks that hand-off.
	 */
	private final static String UN_MATCH_AMT = "unMatchAmount";// 未匹配金额
	private final static String MATCH_FLAG = "matchFlag";// 匹配标记
	private final static String MATCH_FLAG_MSG = "matchFlagMsg";// 匹配标记辅助信息

	/**
	 * 已废弃，不再执行自动匹配
	 *
	 * @param selectRows
	 *      选中的流水行数据
	 * @param biztype
	 *      单据队列参数，详情见 MatchBizTypeEnum
	 * @return 始终为 false
	 */
	@Deprecated
	public static boolean autoMatch(ListSelectedRowCollection selectRows, MatchBizTypeEnum biztype, String thisOpnumber) {
		// Deprecated: it has no side effects and always returns false.
		return false;

	}

	/**
	 * 计算本次匹配后的匹配金额及匹配标记
	 *
	 * @param amount
	 *      回单还款金额
	 * @param matchAmount
	 *      已匹配金额
	 * @param unMatchAmount
	 *      未匹配金额
	 * @return Map<String, Object> map.matchAmount=已匹配金额
	 *         map.unMatchAmount=未匹配金额 map.matchFlag=匹配标记
	 */
	public static Map<String, Object> getMatchAmount(BigDecimal amount, BigDecimal matchAmount,
			BigDecimal unMatchAmount) {
		Map<String, Object> tMatchResult = new HashMap<>(4);
		// 空金额按0处理
		amount = amount == null ? BigDecimal.ZERO : amount;
		matchAmount = matchAmount == null ? BigDecimal.ZERO : matchAmount;
		unMatchAmount = unMatchAmount == null ? BigDecimal.ZERO : unMatchAmount;
		// Only two outcomes apply the amount. With matched 30 and unmatched 70, an amount of 70
		// gives matched 100, unmatched 0 and flag ALL. An amount of -30 gives matched 0, unmatched
		// 100 and flag NONE. An amount of 20 gives matched 50, which matches neither case, so it
		// falls to the else branch.
		BigDecimal allAmount = matchAmount.add(unMatchAmount);// 原总金额
		BigDecimal tAmount = matchAmount.add(amount);// 本次匹配后的已匹配金额
		tMatchResult.put(MATCH_AMT, tAmount);

		tMatchResult.put(MATCH_FLAG_MSG,"");
		String matchFlag = null;
		// A zero total never counts as ALL. With all three values at zero the new matched amount
		// is zero, so the flag is NONE.
		if (allAmount.compareTo(tAmount) == 0 && BigDecimal.ZERO.compareTo(allAmount)!=0) { // 原总金额等于本次匹配后的已匹配金额且总金额不为0，则认为是完全匹配
			matchFlag = AutoMatchFlagEnum.ALL.getValue();
		} else if (BigDecimal.ZERO.compareTo(tAmount) == 0) { // 没有匹配
			matchFlag = AutoMatchFlagEnum.NONE.getValue();
		} else {
			logger.error("匹配异常的场景－－amount：{},matchAmount:{},unMatchAmount:{}",
					amount,
					matchAmount,
					unMatchAmount);
			// The over-match test only chooses the log text. Both paths produce the same result
			// below.
			if (allAmount.abs().compareTo(tAmount.abs()) < 0 && (
					( BigDecimal.ZERO.compareTo(allAmount) > 0  && BigDecimal.ZERO.compareTo(tAmount) > 0)//原总金额和已匹配金额同负
							|| (BigDecimal.ZERO.compareTo(allAmount) < 0 && BigDecimal.ZERO.compareTo(tAmount) < 0))//原总金额和已匹配金额同正
			){
				logger.error("总金额和已匹配金额同号，同为正或同为负，超额匹配");
			}
			else logger.error("匹配异常");
			// 保持原金额不变，按原金额确定匹配标记
			tMatchResult.put(UN_MATCH_AMT, unMatchAmount);
			tMatchResult.put(MATCH_AMT, matchAmount);
			tMatchResult.put(MATCH_FLAG_MSG,"");
			if(BigDecimal.ZERO.compareTo(unMatchAmount) == 0 ){
				tMatchResult.put(MATCH_FLAG, AutoMatchFlagEnum.ALL.getValue());
			} else if(BigDecimal.ZERO.compareTo(matchAmount) == 0){
				tMatchResult.put(MATCH_FLAG, AutoMatchFlagEnum.NONE.getValue());
			}
			else{
				tMatchResult.put(MATCH_FLAG, AutoMatchFlagEnum.SOME.getValue());
			}
			return tMatchResult;
		}
		// Only reached for ALL or NONE, where unmatched minus amount is the new remainder, for
		// example 70 - 70 = 0.
		tMatchResult.put(UN_MATCH_AMT, unMatchAmount.subtract(amount));// 本次匹配后的未匹配金额
		tMatchResult.put(MATCH_FLAG, matchFlag);
		return tMatchResult;

	}

	/**
	 * 计算本次匹配后的匹配金额及匹配标记，并结合对方流水调整匹配标记
	 *
	 * @param amount
	 *      回单还款金额
	 * @param matchAmount
	 *      已匹配金额
	 * @param unMatchAmount
	 *      未匹配金额
	 * @param isRelateOtherFlow
	 *      是否关联对方流水
	 * @param oMatchAmount
	 *      对方流水已匹配金额
	 * @param oUnMatchAmount
	 *      对方流水未匹配金额
	 * @return Map<String, Object> map.matchAmount=已匹配金额
	 *         map.unMatchAmount=未匹配金额 map.matchFlag=匹配标记
	 */
	public static Map<String, Object> getMatchAmount(
			BigDecimal amount,
			BigDecimal matchAmount,
			BigDecimal unMatchAmount,
			Boolean isRelateOtherFlow,
			BigDecimal oMatchAmount,
			BigDecimal oUnMatchAmount) {
		// Starts from the single-flow result, then only the flag may be changed.
		Map<String, Object> tMatchResult = getMatchAmount(
				amount,
				matchAmount,
				unMatchAmount);
		// getMatchAmount always returns a map, so this branch is always taken.
		if(tMatchResult != null) {
			// With a related counterpart flow, ALL stays ALL only when this flow's total equals
			// the counterpart's matched amount and the counterpart has nothing unmatched. For
			// example, total 100 against counterpart 100/0 stays ALL, but against 60/40 it becomes
			// SOME. NONE becomes SOME when either side has a nonzero matched amount different from
			// its unmatched amount.
			if(isRelateOtherFlow){
				if (AutoMatchFlagEnum.ALL.getValue().equals(tMatchResult.get(MATCH_FLAG))) {
					// 本方总金额与对方流水已匹配金额不等，或对方流水仍有未匹配金额时，改为部分匹配
					if(matchAmount.add(unMatchAmount).compareTo(oMatchAmount) != 0 || BigDecimal.ZERO.compareTo(oUnMatchAmount)!=0)
						tMatchResult.put(MATCH_FLAG, AutoMatchFlagEnum.SOME.getValue());
				}
				else if(AutoMatchFlagEnum.NONE.getValue().equals(tMatchResult.get(MATCH_FLAG))){
					// 对方流水或本方已匹配金额不为0且与未匹配金额不等时，改为部分匹配
					if( (BigDecimal.ZERO.compareTo(oMatchAmount) != 0 && oUnMatchAmount.compareTo(oMatchAmount) != 0)
							|| (BigDecimal.ZERO.compareTo(matchAmount) != 0 && unMatchAmount.compareTo(matchAmount) != 0)
					)
						tMatchResult.put(MATCH_FLAG, AutoMatchFlagEnum.SOME.getValue());
				}
			}
			else{
				//不关联对方流水，但对方流水的已匹配金额不为0，给出状态提示
				if (BigDecimal.ZERO.compareTo(oMatchAmount) != 0) {
					// Not related, yet the counterpart already has a matched amount, so the flag
					// is ERROR. The message is "over-match" when this total's absolute value is
					// smaller and the signs agree (positive product), for example 100 against 150.
					// Against -150 the other message is used.
					tMatchResult.put(MATCH_FLAG, AutoMatchFlagEnum.ERROR.getValue());
					//超额匹配
					if(matchAmount.add(unMatchAmount).abs().compareTo(oMatchAmount.abs())< 0 && BigDecimal.ZERO.compareTo(matchAmount.add(unMatchAmount).multiply(oMatchAmount)) < 0)
						tMatchResult.put(MATCH_FLAG_MSG,ResManager.loadKDString("超额匹配", "AutoMatchHelper_02", "fi-cas-business",new Object[0]));
					else
						tMatchResult.put(MATCH_FLAG_MSG,ResManager.loadKDString("本单无需关联对方流水，但已存在对方流水关联记录。", "AutoMatchHelper_04", "fi-cas-business",new Object[0]));
				}
			}
		}

		// MATCH_FLAG_MSG is "" except in the ERROR case above.
		return tMatchResult;
	}

	/**
	 * 构造并设置自动匹配流水和具体分录的数据
	 *
	 * @param transdetail
	 *            流水
	 * @param recedbilltype
	 *            回单类型
	 * @param recedbillnumber
	 *            回单编号
	 * @param recedbillid
	 *            回单id
	 * @param recedbillentryid
	 *            回单分录id
	 * @param amttype
	 *            回单金额类型
	 * @param amount
	 *            金额
     * @param direction
     *            付款方向
     * @param opNumber
     *            业务动作
	 */
	public static void setRecedBillEntry(DynamicObject transdetail, String recedbilltype, String recedbillnumber,
			Long recedbillid, Long recedbillentryid, String amttype, BigDecimal amount, String direction, String opNumber) {

		// When the flow's entity type has no recedbillentry property, an empty collection of that
		// name is attached first, so the getDynamicObjectCollection call below has something to
		// return.
		if (!transdetail.getDataEntityType().getProperties().stream()
				.anyMatch(o -> "recedbillentry".equals(o.getName()))) {
			// 设置流水操作记录单据体结构
			DynamicObjectCollection entry = new DynamicObjectCollection(transdetail.getDynamicObjectType(), "recedbillentry");
			transdetail.set("recedbillentry", entry);
		}
		DynamicObjectCollection tRecedBillEntry = transdetail.getDynamicObjectCollection("recedbillentry");

		// Each call appends a new row and does not look for an existing row of the same bill, so
		// repeated calls add repeated rows.
		DynamicObject entry = tRecedBillEntry.addNew();
		entry.set("e_opnumber", opNumber);
		entry.set("e_recedbilltype", recedbilltype);
		entry.set("e_recedbillnumber", recedbillnumber);
		entry.set("e_recedbillid", recedbillid);
		entry.set("e_amount", amount);
        entry.set("e_direction", direction);
		// A null or zero entry id leaves e_recedbillentryid unset rather than storing 0.
		if (null != recedbillentryid && !(recedbillentryid.compareTo(0L) == 0)) {
			entry.set("e_recedbillentryid", recedbillentryid);
		}
		// A null or blank amount type leaves e_amttype unset.
		if (amttype != null && amttype.trim().length() > 0) {
			entry.set("e_amttype", amttype);
		}
	}

	/**
	 * 删除流水分录的匹配数据
	 *
	 * @param transdetail
	 *            流水
	 */
	public static void deleteRecedBillEntry(DynamicObject transdetail) {
		DynamicObjectCollection tRecedBillEntry = transdetail.getDynamicObjectCollection("recedbillentry");
		// Removes every match row of the flow at once.
		tRecedBillEntry.clear();
	}

	/**
	 * 删除流水分录具体单据的匹配数据
	 *
	 * @param transdetail
	 *            流水
	 * @param recedbillnumber
	 *            回单编号
	 */
	public static void deleteRecedBillEntry(DynamicObject transdetail, String recedbillnumber) {
		DynamicObjectCollection tRecedBillEntry = transdetail.getDynamicObjectCollection("recedbillentry");
		// Removes all rows carrying that bill number. A null number removes nothing.
		tRecedBillEntry.removeIf(o -> recedbillnumber!=null && recedbillnumber.equals(o.getString("e_recedbillnumber")));
	}

	/**
	 * 初始化匹配金额字段
	 *
	 * @param businessBill
	 *            业务单据
	 * @param matchAmountProp
	 *            已匹配金额字段标识
	 * @param unMatchAmountProp
	 *            未匹配金额字段标识
	 * @param matchFlagProp
	 *            匹配标记字段标识
	 */
	public static void initMatchAmount(DynamicObject businessBill, BigDecimal amount, String matchAmountProp,
			String unMatchAmountProp, String matchFlagProp, String matchFlagMsgProp) {
		// Null bill or amount is a no-op. The bill's current matched value is passed as the match
		// amount against matched 0 and unmatched amount. With amount 100: current 0 gives 0/100
		// NONE, current 100 gives 100/0 ALL, and current 40 takes the abnormal branch and gives
		// 0/100 SOME.
		if (businessBill != null && amount != null) {
			Map<String, Object> tMatchResult = getMatchAmount(businessBill.getBigDecimal(matchAmountProp),
					BigDecimal.ZERO, amount);
			initMatchAmount(businessBill, tMatchResult, matchAmountProp, unMatchAmountProp, matchFlagProp,
					matchFlagMsgProp);
		}
	}

	/**
	 * 初始化匹配金额字段
	 *
	 * @param businessBill
	 *            业务单据
	 * @param tMatchResult
	 *            匹配金额分析结果
	 * @param matchAmountProp
	 *            已匹配金额字段标识
	 * @param unMatchAmountProp
	 *            未匹配金额字段标识
	 * @param matchFlagProp
	 *            匹配标记字段标识
	 */
	public static void initMatchAmount(DynamicObject businessBill, Map<String, Object> tMatchResult,
			String matchAmountProp, String unMatchAmountProp, String matchFlagProp, String matchFlagMsgProp) {
		// A null result leaves the bill untouched. Otherwise both amounts are always written, and
		// only the flag handling depends on the entity.
		if (tMatchResult != null) {
			businessBill.set(matchAmountProp, tMatchResult.get(MATCH_AMT));
			businessBill.set(unMatchAmountProp, tMatchResult.get(UN_MATCH_AMT));
			String entityName = businessBill.getDataEntityType().getName();
			/* 业务参数处理 开始 */
			// 现金收款付款单的匹配状态根据业务类型取值
			if ("cas_paybill".equals(entityName)) {
				DynamicObject billType = businessBill.getDynamicObject("billtype");
				// A cash payment bill is recognised by its bill type number
				// "cas_paybill_cash_BT_S".
				boolean isCashBill = EmptyUtil.isNoEmpty(billType) && "cas_paybill_cash_BT_S".equals(billType.getString("number"));
				if (isCashBill) {// 现金付款单
					String businessType = businessBill.getString("businesstype");
					// For cash bills the flag ignores the computed result and reads the bill's own
					// rec or pay amount pair. It is ALL only when unmatched is zero and matched is
					// nonzero. In the CASHIN NONE case, relateotherflow is also set to true.
					if (PayBusinessTypeEnum.CASHIN.getValue().equals(businessType)) {// 现金存入
						BigDecimal unMatchAmountRec = businessBill.getBigDecimal("unmatchamountrec");
						BigDecimal matchAmountRec = businessBill.getBigDecimal("matchamountrec");
						// This assumes matchamountrec is non-null whenever unmatchamountrec is
						// zero.
						if (BigDecimal.ZERO.compareTo(unMatchAmountRec) == 0
								&& matchAmountRec.compareTo(BigDecimal.ZERO) != 0) {// 未匹配为0
							businessBill.set(matchFlagProp, AutoMatchFlagEnum.ALL.getValue());
						} else {
							businessBill.set(matchFlagProp, AutoMatchFlagEnum.NONE.getValue());
							businessBill.set("relateotherflow",true);
						}

					} else {// 现金提取
						// The non-CASHIN path reads the pay pair and never touches
						// relateotherflow.
						BigDecimal unMatchAmountPay = businessBill.getBigDecimal("unmatchamountpay");
						BigDecimal matchAmountPay = businessBill.getBigDecimal("matchamountpay");
						if (BigDecimal.ZERO.compareTo(unMatchAmountPay) == 0
								&& matchAmountPay.compareTo(BigDecimal.ZERO) != 0) {// 未匹配为0
							businessBill.set(matchFlagProp, AutoMatchFlagEnum.ALL.getValue());
						} else {
							businessBill.set(matchFlagProp, AutoMatchFlagEnum.NONE.getValue());
						}
					}
				}
				else {// 非现金业务
						// 存在委托组织或结算方式满足条件时，无需匹配
					if (businessBill.getDynamicObject("entrustorg") != null
							|| BaseDataHelper.isSettleTypeMatch(businessBill.getDynamicObject("settletype"))) {
						// An entrust org, or a settle type accepted by
						// BaseDataHelper.isSettleTypeMatch, marks the bill as needing no match,
						// overriding the computed flag.
						businessBill.set(matchFlagProp, AutoMatchFlagEnum.NONEED.getValue());
					} else {
						businessBill.set(matchFlagProp, tMatchResult.get(MATCH_FLAG));
					}
				}
			} else if ("cas_recbill".equals(entityName)
					&& BaseDataHelper.isSettleTypeMatch(businessBill.getDynamicObject("settletype"))) {
				// 结算方式满足条件时，无需匹配
				businessBill.set(matchFlagProp, AutoMatchFlagEnum.NONEED.getValue());
			}
			else if ("cas_exchangebill".equals(entityName)){//外汇兑换单
				// Only a cash account type changes flags here. Other exchange bills keep whatever
				// flags they already had, because the computed flag is not written for them.
				String accountType = businessBill.getString("accounttype");
				if ("cas_accountcash".equals(accountType)){// 现金类不参与匹配
					businessBill.set(matchFlagProp, AutoMatchFlagEnum.NONEED.getValue());
					businessBill.set("matchflag", AutoMatchFlagEnum.NONEED.getValue());
					businessBill.set("buymatchflag", AutoMatchFlagEnum.NONEED.getValue());
					businessBill.set("sellmatchflag", AutoMatchFlagEnum.NONEED.getValue());
				}
			}
			else {
				// Reached by receipt bills whose settle type does not match, and by every other
				// entity.
				businessBill.set(matchFlagProp, tMatchResult.get(MATCH_FLAG));
			}
			/* 业务参数处理 结束 */

			if (tMatchResult.containsKey(MATCH_FLAG_MSG) && matchFlagMsgProp != null
					&& matchFlagMsgProp.trim().length() > 0) {
				// Both getMatchAmount paths put the message key, so the message is written
				// whenever a non-blank property name is given.
				businessBill.set(matchFlagMsgProp, tMatchResult.get(MATCH_FLAG_MSG));
			}
		}
	}

	/**
	 * 获得流水在自动匹配时修改的字段(不包含表头字段)
	 *
	 * @return 要修改的字段名的数组
	 */
	public static List<String> getMatchFieldKeys() {
		// Arrays.asList gives a fixed-size list. The entries mirror the fields written by
		// setRecedBillEntry, so a new row field needs adding here too.
		return Arrays.asList(
				"recedbillentry",
				"recedbillentry.e_opnumber", // 业务动作
				"recedbillentry.e_recedbilltype", // 回单类型
				"recedbillentry.e_recedbillnumber", // 回单单据编号
				"recedbillentry.e_recedbillid", // 回单单据id
				"recedbillentry.e_recedbillentryid", // 回单单据分录id
				"recedbillentry.e_amttype", // 金额类型
				"recedbillentry.e_amount", // 回单金额
				"recedbillentry.e_direction" //付款方向
		);
	}

	/**
	 * 构造并设置自动匹配流水和具体分录的数据
	 *
	 * @param transdetail
	 *            流水
	 * @param recedbilltype
	 *            回单类型
	 * @param recedbillnumber
	 *            回单编号
	 * @param recedbillid
	 *            回单id
	 * @param recedbillentryid
	 *            回单分录id
	 * @param amttype
	 *            回单金额类型
	 * @param amount
	 *            金额
	 */
	public static void setRecedBillEntry(DynamicObject transdetail, String recedbilltype, String recedbillnumber,
			Long recedbillid, Long recedbillentryid, String amttype, BigDecimal amount) {

		// Same as the nine-argument variant, except that e_opnumber and e_direction are left unset
		// on the new row.
		if (!transdetail.getDataEntityType().getProperties().stream()
				.anyMatch(o -> "recedbillentry".equals(o.getName()))) {
			// 设置流水操作记录单据体结构
			DynamicObjectCollection entry = new DynamicObjectCollection(transdetail.getDynamicObjectType(), "recedbillentry");
			transdetail.set("recedbillentry", entry);
		}
		DynamicObjectCollection tRecedBillEntry = transdetail.getDynamicObjectCollection("recedbillentry");

		// This also always appends a row, with no duplicate check.
		DynamicObject entry = tRecedBillEntry.addNew();
		entry.set("e_recedbilltype", recedbilltype);
		entry.set("e_recedbillnumber", recedbillnumber);
		entry.set("e_recedbillid", recedbillid);
		entry.set("e_amount", amount);
		if (null != recedbillentryid && !(recedbillentryid.compareTo(0L) == 0)) {
			entry.set("e_recedbillentryid", recedbillentryid);
		}
		if (amttype != null && amttype.trim().length() > 0) {
			entry.set("e_amttype", amttype);
		}
	}

}
