/*
 * Turns bank transaction detail rows that are not yet downloaded into bank statement records and
 * saves them in batches. download(orgId, acctId) turns downloadDay into a business-date window and
 * hands off to the list overload. That overload locks each organisation, checks record counts and
 * detail serial numbers, then maps each row through conversionToBankStatement. The rows that pass
 * are saved by batchProcess and saveAndDispose, which also flag the source rows as downloaded and
 * start an audit. Reject messages go into errorMsgAndOrgIdsMap, and periodCache and
 * transDetailCount carry over between calls on the same instance.
 */
package kd.fi.cas.business.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.DownloadDayEnum;
import kd.fi.cas.helper.BalanceAccHelper;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.FieldMapFillHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.cas.extpoint.statement.IBankStatementField;

public class BankStatementDownloadService {

	private static final Log logger = LogFactory.getLog(BankStatementDownloadService.class);

	/**
	 * Largest number of statements handed to one saveAndDispose call; batchProcess splits at this
	 * size.
	 */
	private static final int MAX_SAVE_COUNT = 3000;

	/**
	 * 对账单下载时间
	 */
	private String downloadDay = "";

	/**
	 *  错误信息和组织id集合
	 */
	private Map<String,Set<Long>> errorMsgAndOrgIdsMap = null;

	/**
	 * Counts every detail row read by the list overload of download, rejected rows included, and
	 * keeps growing across calls on the same instance.
	 */
	private int transDetailCount = 0;

	public BankStatementDownloadService() {

	}

	/**
	 * Range code that DownloadDayEnum.toEnum turns into a date window; null, empty or unknown
	 * values mean no lower date bound.
	 */
	public BankStatementDownloadService(String downloadDay) {
		this.downloadDay = downloadDay;
	}

	/**
	 * Supplying this map lets callers collect reject messages; with the no-argument constructor
	 * the map stays null and addErrMsg drops every message.
	 */
	public BankStatementDownloadService(Map<String,Set<Long>> errorMsgAndOrgIdsMap) {
		this.errorMsgAndOrgIdsMap = errorMsgAndOrgIdsMap;
	}

	//期间缓存
	private Map<Long, List<DynamicObject>> periodCache = new HashMap<>();

	/**
	 * Builds one-element org and account lists and a business-date window from downloadDay, then
	 * delegates to the list overload.
	 */
	public List<Object> download(long orgId, long acctId) {

		List<Long> orgIds = new ArrayList<>();
		orgIds.add(orgId);
		List<Long> acctIds = new ArrayList<>();
		acctIds.add(acctId);
		Date endDate = null;
		Date startDate = null;

		// Null is folded into the empty string so toEnum always gets a non-null code.
		if (downloadDay == null || StringUtils.isEmpty(downloadDay)) {
			//空字符串也作为未传递默认处理
			downloadDay = "";
		}

		DownloadDayEnum downloadDayEnum = DownloadDayEnum.toEnum(downloadDay);
		// Unknown code: startDate stays null, so getTransDetailFilters adds no lower bizdate bound
		// and all undownloaded history up to today is included.
		if (downloadDayEnum == null) {
			endDate = DateUtils.getDataFormat(new Date(), false);
		} else {
			/*
			   开始日期 <= 交易明细业务日期 <= 结束日期
			 */
			Date now = DateUtils.getDataFormat(new Date(), true);

			// Every range except THE_MONTH ends on the day from getFrontDay(now, 1), and
			// getPreMonth counts back the enum's number of months from that day.
			Date tomorrow = DateUtils.getFrontDay(now, 1);
			endDate = DateUtils.getDataFormat(tomorrow, false);
			switch (downloadDayEnum) {
				case THE_MONTH:
					// THE_MONTH starts at the month's first date from getMinMonthDate and ends on
					// now instead of on the shifted day.
					startDate = DateUtils.getMinMonthDate(now);
					endDate = DateUtils.getDataFormat(now, false);
					break;
				case LAST_MONTH:
					startDate = DateUtils.getPreMonth(tomorrow, DownloadDayEnum.LAST_MONTH.getDay());
					break;
				case LAST_THREE_MONTH:
					startDate = DateUtils.getPreMonth(tomorrow, DownloadDayEnum.LAST_THREE_MONTH.getDay());
					break;
				case HALF_YEAR:
					startDate = DateUtils.getPreMonth(tomorrow, DownloadDayEnum.HALF_YEAR.getDay());
					break;
				case YEAR:
					startDate = DateUtils.getPreMonth(tomorrow, DownloadDayEnum.YEAR.getDay());
					break;
				default:
					break;
			}
		}
		logger.info("###BankStatementDownloadService###start to download.begin time: {}, end time :{}", startDate,
				endDate);
		return download(orgIds, acctIds, startDate, endDate);
	}


	/**
	 * Locks, validates and converts the matching detail rows and returns the ids of the saved
	 * statements. It returns an empty list whenever a check rejects the whole request.
	 */
	@SdkDeprecated
	public List<Object> download(List<Long> orgIds, List<Long> acctIds, Date beginDate, Date endDate) {

		List<Object> idList = new ArrayList<>();
		// The mutex service takes string keys, so the org ids are turned into strings for both
		// request and release.
		List<String> orgIdStrList = orgIds.stream().map(String::valueOf).collect(Collectors.toList());

		// 记录加锁成功的组织id和加锁失败的组织id
		List<String> requestIds = new ArrayList<>(orgIds.size());
		List<Long> requestFailIds = new ArrayList<>(orgIds.size());

		// Each organisation gets its own lock. A false value means another download already holds
		// that organisation's lock, and that organisation is then skipped.
		Map<String, Boolean> request = MutexServiceHelper.batchRequest(orgIdStrList, "am_acctbank_schedule", "downbankstatement");
		DataSet dataSet = null;
		try {
			for (Map.Entry<String, Boolean> entry : request.entrySet()) {
				String key = entry.getKey();
				if (Boolean.TRUE.equals(entry.getValue())) {
					requestIds.add(key);
				} else {
					requestFailIds.add(Long.valueOf(key));
				}
			}
			logger.info("加锁成功的组织：{}", requestIds);
			logger.info("加锁失败的组织：{}", requestFailIds);
			// 加锁成功的组织id
			List<Long> lockSucceedOrgIds = requestIds.stream()
					.filter(StringUtils::isNotBlank)
					.map(Long::valueOf)
					.distinct()
					.collect(Collectors.toList());
			// The message is recorded against every requested organisation, not only those whose
			// lock failed.
			if (lockSucceedOrgIds.isEmpty()) {
				String msg = ResManager.loadKDString("下载失败，所选组织%1$s已有对账单在下载中，请稍后再试。", "CAS-E-074051", "fi-cas-business");
				addErrMsg(orgIds, msg);
				return new ArrayList<>(0);
			}
			// Only organisations that were locked are queried, so one busy organisation does not
			// stop the others.
			QFilter[] filters = getTransDetailFilters(lockSucceedOrgIds, acctIds, beginDate, endDate);
			int count = ORM.create().count("countDownloadStatement", "bei_transdetail_cas", "id", filters);
			// Requests over 500000 matching rows are refused outright before anything is loaded.
			if (count > 500000) {
				String msg = ResManager.loadKDString("下载失败，所选组织%1$s符合条件的交易明细超过500000条，请缩小数据范围。", "CAS-E-601578", "fi-cas-business");
				addErrMsg(orgIds, msg);
				return new ArrayList<>(0);
			}
			if (count == 0) {
				return new ArrayList<>(0);
			}
			DynamicObjectCollection detailIdObjList = QueryServiceHelper.query("bei_transdetail_cas",
					"id,detailid", filters);
			// Detail serial numbers become the statements' bankvouvherno, so they act as the key
			// for spotting duplicates.
			Set<String> detailIdSet = detailIdObjList.stream().map(d-> d.getString("detailid")).collect(Collectors.toSet());
			if (detailIdSet.stream().allMatch(EmptyUtil::isEmpty)) {
				String msg = ResManager.loadKDString("下载失败，所选组织%1$s所下载的交易明细的明细流水号为空，请检查。", "CAS-E-501686", "fi-cas-business");
				addErrMsg(orgIds, msg);
				return new ArrayList<>(0);
			}
			//查询是否存在明细流水号一样的对账单
			QFilter qFilter = new QFilter("bankvouvherno", "in", detailIdSet);
			DynamicObjectCollection existBankStatementList = QueryServiceHelper.query("cas_bankstatement",
					"bankvouvherno", qFilter.toArray());
			// 银行对账单中已有的银行凭证号
			Set<String> bankVoucherNoSet = existBankStatementList.stream()
					.map(existBankStatement -> existBankStatement.getString("bankvouvherno"))
					.collect(Collectors.toSet());
			// Serial numbers already on a statement are dropped here, so conversionToBankStatement
			// rejects the rows that carry them. Example: details A, B and C with A already on a
			// statement leave {B, C}.
			detailIdSet.removeAll(bankVoucherNoSet);
			if (detailIdSet.isEmpty()) {
				String msg = ResManager.loadKDString("下载失败，所选组织%1$s所下载的交易明细在银行对账单存在重复的明细流水号，请检查。", "CAS-E-884738", "fi-cas-business");
				addErrMsg(orgIds, msg);
				return new ArrayList<>(0);
			}

			Map<String, String> extFieldMap = getExtFieldMap();

			// The extension plugin's mapped source fields are added to the fixed field list so
			// fillExtField can read them from each row.
			String queryProps = FieldMapFillHelper.getQueryField("id,billno,company,accountbank,currency,bizdate,"
							+ "description,debitamount,creditamount,transbalance,oppunit,oppbanknumber,oppbank,biztype,"
							+ "bankcheckflag,detailid,sortno,bizrefno,businessbillnum,"
							+ "biztime,bankdetailno,vouhno",new HashSet<>(extFieldMap.values()));
			// The DataSet is ordered by bizdate, so statements are built and saved in
			// business-date order.
			dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bei_transdetail_cas",
					queryProps, filters, "bizdate");
			if (dataSet.isEmpty()) {
				return new ArrayList<>(0);
			}
			// 获取cas启用期间
			Map<String, DynamicObject> casInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(new HashSet<>(orgIds));
			MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cas_bankstatement");
			List<DynamicObject> bankStates = new ArrayList<>();
			// 查询公司结账期间
			DynamicObject[] recDecArray = BalanceAccHelper.balanceAccByOrgIds(new HashSet<>(orgIds));
			// Maps org id to its closing period (recperiod); getValid compares each statement's
			// period against it.
			Map<Long, DynamicObject> orgRecDecPeriod = new HashMap<>(16);
			for (DynamicObject recDec : recDecArray) {
				DynamicObject org = recDec.getDynamicObject("org");
				DynamicObject period = recDec.getDynamicObject("recperiod");
				Long orgId = org.getLong("id");
				orgRecDecPeriod.put(orgId, period);
			}

			// Maps keyed by the org id as a string; a value equal to "false" turns on the date
			// checks in conversionToBankStatement.
			Map<String, String> paramCS095 = SystemParameterHelper.getBatchParameterString(orgIds, "cs095");
			Map<String, String> paramCS096 = SystemParameterHelper.getBatchParameterString(orgIds, "cs096");
			// Keyed as org_account_currency, which matches the key conversionToBankStatement
			// builds from each row.
			Map<String, DynamicObject> lastBalanceAdjustBatch = BalanceAdjustHelper.getLastBalanceAdjustBatch(orgIds,
					acctIds, null);

			for (Row data : dataSet) {
				DynamicObject bankStatement = conversionToBankStatement(data, entityType, casInitMap, orgRecDecPeriod,
						paramCS095, paramCS096, lastBalanceAdjustBatch, detailIdSet, extFieldMap);
				// A null means the row was rejected, and its reason is already in the error map.
				if (null != bankStatement) {
					bankStates.add(bankStatement);
				}
				transDetailCount++;
			}
			if (EmptyUtil.isNoEmpty(bankStates)) {
				idList = batchProcess(bankStates);
			}
		}catch (Exception e) {
			logger.error(e);
			throw e;
		} finally {
			// Runs on every exit, including early returns and exceptions, and releases only the
			// locks that were granted.
			MutexServiceHelper.batchRelease(requestIds, "am_acctbank_schedule", "downbankstatement");
			if (dataSet != null) {
				dataSet.close();
			}
		}

		return idList;
	}

	/**
	 * Returns false only when the org has a closing period and the period found for bookDate lies
	 * before it. A missing closing period or a missing period for the date keeps the statement
	 * valid.
	 */
	public Boolean getValid(Map<Long, DynamicObject> orgRecDecPeriod, Long orgId, Date bookDate) {
		Boolean isValid = true;
		DynamicObject recPeriod = orgRecDecPeriod.get(orgId);
		if (EmptyUtil.isNoEmpty(recPeriod)) {
			DynamicObject periodByDate = getPeriod(orgId, bookDate);
			if (EmptyUtil.isNoEmpty(periodByDate) && PeriodHelper.before(periodByDate, recPeriod)) {
				isValid = false;
			}
		}
		return isValid;
	}

	/**
	 * Always matches undownloaded rows of the given companies. The account and date conditions
	 * stay null in the array when no accounts or bound is given.
	 */
	private QFilter[] getTransDetailFilters(List<Long> orgIds, List<Long> acctIds, Date beginDate, Date endDate) {
		// 是否下载到银行对账单，0：未转化，1：已转化
		QFilter downloadStatusFilter = new QFilter("isDownToBankState", "=", "0");
		QFilter orgFilter = new QFilter("company", "in", orgIds);
		QFilter acctFilter = null;
		if (!acctIds.isEmpty()) {
			acctFilter = new QFilter("accountbank", "in", acctIds);
		}
		QFilter beginBizDateFilter = null;
		if (beginDate != null) {
			beginBizDateFilter = new QFilter("bizdate", ">=", beginDate);
		}
		QFilter endBizDateFilter = null;
		if (endDate != null) {
			endBizDateFilter = new QFilter("bizdate", "<=", endDate);
		}
		return new QFilter[] {orgFilter,downloadStatusFilter,beginBizDateFilter, endBizDateFilter,
				acctFilter};
	}

	/**
	 * Checks one detail row against initialisation, period and parameter rules and builds an
	 * unsaved statement from it, or returns null after recording why.
	 */
	private DynamicObject conversionToBankStatement(Row data, MainEntityType entityType,
			Map<String, DynamicObject> casInitMap, Map<Long, DynamicObject> orgRecDecPeriod,
			Map<String, String> paramCS095Map, Map<String, String> paramCS096Map,
			Map<String, DynamicObject> lastBalanceAdjustMap, Set<String> detailIdSet, Map<String, String> extFieldMap) {

		DynamicObject bankState = new DynamicObject(entityType);
		Long orgId = data.getLong("company");
		Date bizDate = data.getDate("bizdate");
		if (orgId == null || bizDate == null) {
			return null;
		}
		// casInitMap is keyed by the org id as a string, not as a Long.
		DynamicObject casInit = casInitMap.get(String.valueOf(orgId));
		if (EmptyUtil.isEmpty(casInit)
				|| !casInit.getBoolean("isfinishinit")
				|| EmptyUtil.isEmpty(casInit.getDynamicObject("startperiod"))) {
			String msg = ResManager.loadKDString("下载失败，所选组织%1$s未启用初始化，请先完成出纳初始化。",
					"CAS-E-857604", "fi-cas-opplugin");
			addErrMsg(orgId, msg);
			return null;
		}

		Date startperiodBeginDate = casInit.getDynamicObject("startperiod").getDate("begindate");
		// Rows dated before the first day of the cashier start period are refused.
		if (bizDate.before(startperiodBeginDate)) {
			String msg = ResManager.loadKDString("下载失败，所选组织%1$s所下载的交易明细日期早于出纳初始化的启用期间，请检查。",
					"CAS-E-347860", "fi-cas-business");
			addErrMsg(orgId, msg);
			return null;
		}

		//查询获得会计期间
		DynamicObject period = getPeriod(orgId, bizDate);

		if (period == null) {
			String msg = ResManager.loadKDString("下载失败，所选组织%1$s下载的交易明细没有找到对应的会计期间，请检查。",
					"CAS-E-777230", "fi-cas-business");
			addErrMsg(orgId, msg);
			logger.info(String.format(ResManager.loadKDString("日期“%s”没有对应的会计期间，请先维护会计期间。",
					"BankStatementDownloadService_0", "fi-cas-business"), data.get("bizdate")));
			return null;
		}

		if (EmptyUtil.isEmpty(casInit.getDynamicObject("currentperiod"))
				|| EmptyUtil.isEmpty(casInit.getDynamicObject("currentperiod").getDate("begindate"))) {
			String msg = ResManager.loadKDString("下载失败，所选组织%1$s出纳初始化当前期间为空，请检查出纳初始化配置。",
					"CAS-E-871154", "fi-cas-opplugin");
			addErrMsg(orgId, msg);
			return null;
		}
		Date currentperiodBeginDate = casInit.getDynamicObject("currentperiod").getDate("begindate");

		String paramCS096 = paramCS096Map.get(orgId + "");
		// With cs096 set to "false", rows dated before the current period's first day are refused.
		// With any other value they pass.
		if (bizDate.before(currentperiodBeginDate) && paramCS096.equals(Boolean.FALSE.toString())) {
			String msg = ResManager.loadKDString("下载失败，所选组织%1$s所下载的交易明细日期小于出纳初始化的当前期间，如需下载，请开启系统参数“允许新增/删除/修改已结账期间对账单”。",
					"CAS-E-201127", "fi-cas-business");
			addErrMsg(orgId, msg);
			return null;
		}

		String paramCS095 = paramCS095Map.get(orgId + "");
		// 按组织、账户、币别取最近的余额调节表
		DynamicObject lastBalanceAdjust = lastBalanceAdjustMap
				.get(orgId + "_" + data.get("accountbank") + "_" + data.get("currency"));
		// With cs095 set to "false", a row dated before the latest balance adjustment's bizdate is
		// refused.
		if (EmptyUtil.isNoEmpty(lastBalanceAdjust) && EmptyUtil.isNoEmpty(lastBalanceAdjust.get("bizdate"))
				&& bizDate.before(lastBalanceAdjust.getDate("bizdate"))
				&& paramCS095.equals(Boolean.FALSE.toString())) {
			String msg = ResManager.loadKDString("下载失败，所选组织%1$s所下载的交易明细日期小于余额调节表截止日期，如需下载，请开启系统参数“对账不受历史余额调节表控制”。",
					"CAS-E-885421", "fi-cas-business");
			addErrMsg(orgId, msg);
			return null;
		}

		String detailId = data.getString("detailid");
		// The serial number is claimed last, so rows rejected earlier leave their number free. A
		// false return from remove means the number was on a statement already or an earlier row
		// in this run used it.
		if (EmptyUtil.isNoEmpty(detailId)) {
			//detailIdSet没有移除成功，说明明细流水号重复或对账单中已存在
			if (!detailIdSet.remove(detailId)) {
				String msg = ResManager.loadKDString("下载失败，所选组织%1$s所下载的交易明细在银行对账单存在重复的明细流水号，请检查。",
						"CAS-E-884738", "fi-cas-business");
				addErrMsg(orgId, msg);
				return null;
			}
		} else {
			String msg = ResManager.loadKDString("下载失败，所选组织%1$s所下载的交易明细的明细流水号为空，请检查。",
					"CAS-E-501686", "fi-cas-business");
			addErrMsg(orgId, msg);
			return null;
		}

		DynamicObjectHelper.setValue(bankState, "period", period);
		DynamicObjectHelper.setValue(bankState, "org", orgId);
		// Each statement gets a new bill number from the DB sequence, and status "B" is set
		// directly without an operation.
		DynamicObjectHelper.setValue(bankState, "billno", DB.genStringId("T_cas_BankStatement"));
		DynamicObjectHelper.setValue(bankState, "billstatus", "B");
		DynamicObjectHelper.setValue(bankState, "accountbank", data.get("accountbank"));
		DynamicObjectHelper.setValue(bankState, "currency", data.get("currency"));
		DynamicObjectHelper.setValue(bankState, "bizdate", bizDate);
		String description = data.getString("description");
		if (description != null) {
			//摘要最多保留255个字符
			description = description.substring(0,Math.min(255, description.length()));
		}
		DynamicObjectHelper.setValue(bankState, "description", description);
		DynamicObjectHelper.setValue(bankState, "settlementtype", null);
		// 结算单据号，取交易明细的“业务单据号”字段值
		String businessBillNo = data.getString("businessbillnum");
		DynamicObjectHelper.setValue(bankState, "settlementnumber", businessBillNo);
		DynamicObjectHelper.setValue(bankState, "debitamount", data.get("debitamount"));
		DynamicObjectHelper.setValue(bankState, "creditamount", data.get("creditamount"));

		// Direction 1 when the debit amount is present and non-zero, otherwise 2. Example: debit 0
		// with credit 100 gives 2.
		int direction = (data.getBigDecimal("debitamount") != null
				&& data.getBigDecimal("debitamount").doubleValue() != 0) ? 1 : 2;
		DynamicObjectHelper.setValue(bankState, "direction", direction);
		DynamicObjectHelper.setValue(bankState, "balanceamt", data.get("transbalance"));
		DynamicObjectHelper.setValue(bankState, "sortno", data.get("sortno"));
		DynamicObjectHelper.setValue(bankState, "tradenumber", data.get("bizrefno"));
		DynamicObjectHelper.setValue(bankState, "cashier", null);
		// 对账单凭证号，若“业务单据号”有值，取此字段值，否则取交易明细的“会计凭证号”字段值
		String voucherNo = EmptyUtil.isNotEmpty(businessBillNo) ? businessBillNo : data.getString("vouhno");
		DynamicObjectHelper.setValue(bankState, "vouchernumber", voucherNo);
		DynamicObjectHelper.setValue(bankState, "oppunit", data.get("oppunit"));
		DynamicObjectHelper.setValue(bankState, "oppaccountnumber", data.get("oppbanknumber"));
		DynamicObjectHelper.setValue(bankState, "oppbank", data.get("oppbank"));
		DynamicObjectHelper.setValue(bankState, "biztype", data.get("biztype"));
		DynamicObjectHelper.setValue(bankState, "ischeck", 0);
		DynamicObjectHelper.setValue(bankState, "source", 1);
		// sourcebillid keeps the detail row id so saveAndDispose can flag that row as downloaded.
		DynamicObjectHelper.setValue(bankState, "sourcebillid", data.get("id"));
		DynamicObjectHelper.setValue(bankState, "createtime", new Date());
		DynamicObjectHelper.setValue(bankState, "bankcheckflag", data.get("bankcheckflag"));
		DynamicObjectHelper.setValue(bankState, "bankvouvherno", data.get("detailid"));
		DynamicObjectHelper.setValue(bankState, "bankdetailno", data.get("bankdetailno"));
		DynamicObjectHelper.setValue(bankState, "transtime", data.get("biztime"));
		DynamicObjectHelper.setValue(bankState, "isvalid", getValid(orgRecDecPeriod, orgId, bizDate));

		// Runs last, so mapped extension fields can overwrite the standard values set above.
		FieldMapFillHelper.fillExtField(bankState, data,extFieldMap, false);

		return bankState;
	}

	/**
	 * Groups org ids by message. The LinkedHashSet keeps first-seen order and ignores repeated
	 * ids.
	 */
	private void addErrMsg(Long orgId,String msg) {
		if (errorMsgAndOrgIdsMap != null) {
			Set<Long> orgIdSet = errorMsgAndOrgIdsMap.computeIfAbsent(msg, k -> new LinkedHashSet<>());
			orgIdSet.add(orgId);
		}
	}

	private void addErrMsg(List<Long> orgIds,String msg) {
		if (errorMsgAndOrgIdsMap != null) {
			Set<Long> orgIdSet = errorMsgAndOrgIdsMap.computeIfAbsent(msg, k -> new LinkedHashSet<>());
			orgIdSet.addAll(orgIds);
		}
	}

	/**
	 * Flushes before adding item i when (i + 1) is a multiple of MAX_SAVE_COUNT. So 7000
	 * statements are saved as 2999, 3000 and 1001, and saved ids come back in input order.
	 */
	private List<Object> batchProcess(List<DynamicObject> bankStates) {
		List<Object> result = new LinkedList<>();
		 List<DynamicObject> onceSaveList = new ArrayList<>(MAX_SAVE_COUNT);
		for (int i = 0; i < bankStates.size(); i++) {
			// 达到批量上限时，先保存当前批次
			if ((i + 1) % MAX_SAVE_COUNT == 0) {
				List<Object> onceSaveResult = saveAndDispose(onceSaveList.toArray(new DynamicObject[0]));
				result.addAll(onceSaveResult);
				onceSaveList = new ArrayList<>(MAX_SAVE_COUNT);
			}
			onceSaveList.add(bankStates.get(i));
		}
		if (!onceSaveList.isEmpty()) {
			List<Object>  onceSaveResult = saveAndDispose(onceSaveList.toArray(new DynamicObject[0]));
			result.addAll(onceSaveResult);
		}
		return result;
	}

	/**
	 * 保存对账单，并回写交易明细的下载状态
	 */
	private List<Object> saveAndDispose(DynamicObject[] bankStates) {
		// Each batch runs in its own new transaction, so an earlier batch stays saved when a later
		// one fails.
		try(TXHandle tx = TX.requiresNew()) {
			try {
				Object[] result = SaveServiceHelper.save(bankStates);
				BalanceModelLogHelper.doBalanceModelLog(bankStates, OperateType.ADD);
				// The downloaded flag is set through the TMC database route in a further new
				// transaction, with one batched update per statement's sourcebillid.
				try(TXHandle tmcTx = TX.requiresNew()) {
					List<Object[]> transIds = new LinkedList<>();
					for (DynamicObject statement : bankStates) {
						transIds.add(new Object[] {statement.getLong("sourcebillid")});
					}
					String sql = "update t_bei_transdetail set FisDownToBankState=1 where fid = ?";
					DB.executeBatch(DBRouteConst.TMC, sql, transIds);
				}
				List<Object> savedPks = new LinkedList<>();
				for (int j = 0; j < result.length; j++) {
					DynamicObject obj = (DynamicObject) result[j];
					savedPks.add(obj.getLong("id"));
				}
				// The audit is queued on a thread pool that keeps the request context. Execution
				// does not throw, so an audit failure does not undo the save.
				ThreadPools.executeOnceIncludeRequestContext(ResManager.loadKDString("对账单电子归档", "BankStatementDownloadService_1", "fi-cas-business"), () ->
						OperateServiceHelper.execOperateWithoutThrow("audit", "cas_bankstatement",
								savedPks.toArray(), OperateOption.create()));
				return savedPks;
			}catch (Exception e) {
				logger.error("saveAndDispose", e);
				// Marking rollback before rethrowing undoes this batch's save, and the caller's
				// loop stops at this batch.
				tx.markRollback();
				throw e;
			}
		}
	}


	/**
	 * 获取对账单期间（已查到的期间按组织缓存）
	 */
	private DynamicObject getPeriod(Long orgId, Date bizDate) {
		// Cached periods are scanned first; a period matches when bizDate falls on or between its
		// begin and end dates.
		List<DynamicObject> periodList = periodCache.get(orgId);
		if (periodList != null) {
			for (DynamicObject period : periodList) {
				if (period == null) {
					continue;
				}
				Date beginDate = period.getDate("begindate");
				Date endDate = period.getDate("enddate");
				if (bizDate.compareTo(beginDate) >= 0 && bizDate.compareTo(endDate) <= 0) {
					return period;
				}
			}
		}
		// On a cache miss the period is queried. A null result is not cached, so later rows with
		// that date query again.
		DynamicObject period = PeriodHelper.getPeriodByDate(orgId, bizDate);
		if (periodList == null) {
			periodList = new ArrayList<>();
			periodCache.put(orgId, periodList);
		}
		// 只缓存查到的期间
		if (period != null) {
			periodList.add(period);
		}
		return period;
	}

	private Map<String, String> getExtFieldMap() {
		PluginProxy<IBankStatementField> pluginProxy = PluginProxy.create(IBankStatementField.class, "kd.sdk.fi.cas.extpoint.statement.IBankStatementField.getExtDownloadFieldMap");
		// Only the first map returned by the extension point is used; without one, no extra fields
		// are queried or filled.
		List<Map<String, String>> extFieldMaps = pluginProxy.callReplace(IBankStatementField::getExtDownloadFieldMap);
		if (EmptyUtil.isNoEmpty(extFieldMaps)) {
			Map<String, String> extFieldMap = extFieldMaps.get(0);
			if (extFieldMap != null && !extFieldMap.isEmpty()) {
				// 去除不可替换的字段
				FieldMapFillHelper.filterExtFieldMap(extFieldMap, FieldMapFillHelper.getRemoveCondition("cas_bankstatement", FieldMapFillHelper.BANK_STATEMENT_IRREPLACEABLE_FIELDS));
				return extFieldMap;
			}
			return Collections.emptyMap();
		}
		return Collections.emptyMap();
	}

	public int getTransDetailCount() {
		return transDetailCount;
	}

}
