/*
 * Builds cash or bank journal objects from source bills. Subclasses turn bills into JournalInfo
 * records through the abstract getJournalInfoList(s) methods. The two private process methods
 * filter those records by per-org parameters (cs105 booking mode, settlement type, account), work
 * out the book date from parameters, pay date, periods and arapBookDateMap, assign a period, copy
 * the fields and build the entry and bankcheckentity rows. The single and list entry points share
 * one process method, and a failure there aborts the whole call. The batch entry point keeps
 * results per Long key and records failures in errorResult. Every getJournalList then passes the
 * built journals, grouped by source bill type, to that type's ICallBackService to update book
 * dates.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.errorcode.JournalErrorCode;
import kd.fi.cas.business.journal.callback.CallBackServiceFactory;
import kd.fi.cas.business.journal.callback.ICallBackService;
import kd.fi.cas.business.journal.callback.VoucherSourceBillInfo;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.InitCashHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;

public abstract class AbstractBookJournalBuilder implements IBookJournalBuilder {

	private static final Log logger = LogFactory.getLog(AbstractBookJournalBuilder.class);

	/**
	 * Compared with a settlement type's settlementtype value; both process methods drop any record
	 * whose settlement type matches it.
	 */
	private static final String VIRTUAL_SETTLEMENT_TYPE = "14";

	/**
	 * Only read and written through getIsValidata and setIsValidata in this class; nothing here
	 * branches on it.
	 */
	private Boolean isValidata = Boolean.FALSE;

	/**
	 * Only the batch process reads this: when true, each record it skips also puts a
	 * KDBizException into errorResult under the record's group key; when false, skipped records
	 * vanish silently.
	 */
	protected boolean isConsistency = false;

	/**
	 * Held for subclasses and callers through the getter and setter; this class never reads it.
	 */
	protected List<VoucherSourceBillInfo> voucherSourceBillInfoList;

	/**
	 * Keyed by source bill id and read only by the batch process, where a later date found here
	 * pushes that record's book date forward.
	 */
	private Map<Long, Date> arapBookDateMap = new HashMap<>();

	public AbstractBookJournalBuilder() {
		this.isValidata = Boolean.FALSE;
	}

	/**
	 * A null argument is ignored, so the field is never null; a non-null map is stored by
	 * reference, so later changes by the caller are seen here.
	 */
	public void setArapBookDateMap(Map<Long, Date> arapBookDateMap) {
		if (arapBookDateMap != null) {
			this.arapBookDateMap = arapBookDateMap;
		}
	}

	@Override
	public List<DynamicObject> getJournalList(final DynamicObject billObject) {
		List<DynamicObject> journalList = new ArrayList<DynamicObject>();
		List<JournalInfo> journalInfoList = getJournalInfoList(billObject);
		// process appends only the records it accepts, so journalList can be shorter than
		// journalInfoList or empty.
		process(journalList, journalInfoList);

		// =====================金额日记账登账数据更新BOOKDATE========================================================
		// 以下：日记账更新来源单据数据：金额日记账数据已登账
		Map<String, List<DynamicObject>> sourceJournal = journalList.stream().collect(Collectors.groupingBy(journal -> journal.getString("sourcebilltype")));
		for (Map.Entry<String, List<DynamicObject>> sourceBill : sourceJournal.entrySet()) {
			ICallBackService callBackService = CallBackServiceFactory.getInstance().callBackBean(sourceBill.getKey());
			// Source bill types without a registered callback service are skipped, and their
			// journals are still returned.
			if (callBackService == null) {
				continue;
			}
			callBackService.updateBookDate(sourceBill.getValue());
		}
		return journalList;
	}

	@Override
	public Map<Long, List<DynamicObject>> getJournalList(DynamicObjectCollection billColl, Map<Long, Exception> errorResult) {
		// errorResult is shared: subclasses may fill it while extracting, and process adds
		// per-group failures to the same map under the same keys.
		Map<Long, List<JournalInfo>> journalInfoList = getJournalInfoLists(billColl, errorResult);
		Map<Long, List<DynamicObject>> journalInfoLast = process(journalInfoList, errorResult);

		// The callbacks work on one flattened list, but the caller gets the per-key map back.
		List<DynamicObject> journalList = new ArrayList<>(10);
		for (Map.Entry<Long, List<DynamicObject>> journalInfo : journalInfoLast.entrySet()) {
			journalList.addAll(journalInfo.getValue());
		}
		Map<String, List<DynamicObject>> sourceJournal = journalList.stream().collect(Collectors.groupingBy(journal -> journal.getString("sourcebilltype")));
		for (Map.Entry<String, List<DynamicObject>> sourceBill : sourceJournal.entrySet()) {
			ICallBackService callBackService = CallBackServiceFactory.getInstance().callBackBean(sourceBill.getKey());
			if (callBackService == null) {
				continue;
			}
			callBackService.updateBookDate(sourceBill.getValue());
		}
		// Keys whose processing threw are missing here and appear only in errorResult; keys with
		// only skipped records map to an empty list.
		return journalInfoLast;
	}

	@Override
	public List<DynamicObject> getJournalList(DynamicObjectCollection billColl) {
		List<DynamicObject> journalList = new ArrayList<>();
		List<JournalInfo> journalInfoList = getJournalInfoList(billColl);
		// Same flow as the single-bill overload, only with records extracted from the whole
		// collection.
		process(journalList, journalInfoList);
		// =====================金额日记账登账数据更新BOOKDATE========================================================
		// 以下：日记账更新来源单据数据：金额日记账数据已登账
		Map<String, List<DynamicObject>> sourceJournal = journalList.stream().collect(Collectors.groupingBy(journal -> journal.getString("sourcebilltype")));
		for (Map.Entry<String, List<DynamicObject>> sourceBill : sourceJournal.entrySet()) {
			ICallBackService callBackService = CallBackServiceFactory.getInstance().callBackBean(sourceBill.getKey());
			if (callBackService == null) {
				continue;
			}
			callBackService.updateBookDate(sourceBill.getValue());
		}
		return journalList;
	}

	private void process(List<DynamicObject> journalList, List<JournalInfo> journalInfoList) {

		// All orgs are collected first so parameters and status control rows load in two calls,
		// not once per record.
		Set<Long> orgIds = journalInfoList.stream().map(journalInfo -> journalInfo.getOrg().getLong("id")).collect(Collectors.toSet());
		Map<String, Map<String, Object>> orgIdSysParamMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds));
		Map<String, DynamicObject> orgInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgIds);
		for (int i = 0; i < journalInfoList.size(); i++) {
			DynamicObject journal = null;
			DynamicObject sourceBill = null;
			JournalInfo journalInfo = journalInfoList.get(i);
			DynamicObject settlementType = journalInfo.getSettlementType();
			// 虚拟单据不登日记账
			if (settlementType != null && VIRTUAL_SETTLEMENT_TYPE.equals(settlementType.getString("settlementtype"))) {
				continue;
			}
			DynamicObject org = journalInfo.getOrg();
			long orgId = (long) org.getPkValue();
			// Parameters are keyed by the org id as a String; the id comes from getPkValue here
			// but from getLong("id") above, and both must give the same value.
			Map<String, Object> currOrgSysParamMap = orgIdSysParamMap.get(String.valueOf(orgId));
			Object cs105 = currOrgSysParamMap.get("cs105");
			// cs105 sets the booking mode; the two flags plus isBillBookJournalVal below decide
			// whether a record is booked at all.
			boolean voucherBookJournal = SystemParameterHelper.isVoucherBookJournalVal(cs105);
			boolean isVoucherMixBookJournal = SystemParameterHelper.isVoucherMixBookJournalVal(cs105);
			String sourceBillType = journalInfo.getSourceBillType();

			if ("gl_voucher".equals(sourceBillType)) {
				// 凭证登账
				boolean fromCashCount = "cas_cash_verification".equals(journalInfo.getSourceBillTypeOfSourceBill());
				if (!(voucherBookJournal || fromCashCount || isVoucherMixBookJournal)) {
					// 既不是凭证登账也不是混合登账（单据+凭证+手工）
					continue;
				}
			} else {
				// Every non-voucher source needs bill mode or mixed mode.
				if (!(SystemParameterHelper.isBillBookJournalVal(cs105) || isVoucherMixBookJournal)) {
					// 既不是单据登账也不是混合登账（单据+凭证+手工）
					continue;
				}
			}

			DynamicObject accountBank = journalInfo.getAccountBank();
			// A bank account wins over a cash account; a record with neither is dropped without
			// error.
			if (accountBank != null) {
				// 银行日记账
				journal = newBankJournalObject();
				DynamicObjectHelper.setValue(journal, "accountbank", accountBank);
				DynamicObjectHelper.setValue(journal, "openorg", accountBank.getDynamicObject("openorg"));
				DynamicObjectHelper.setValue(journal, "ischeck", false);
				// 截断后的对账标识
				DynamicObjectHelper.setValue(journal, "bankCheckFlag", CasHelper.subFlag(journalInfo.getBankCheckFlag()));
				// 完整对账标识，用于生成对账分录
				DynamicObjectHelper.setValue(journal, "bankcheckflag_tag", journalInfo.getBankCheckFlag());
				DynamicObjectHelper.setValue(journal, "synccheck", journalInfo.getSynccheck());
			} else {
				if (journalInfo.getAccountCash() == null) {
					continue;
				}
				// 现金日记账
				journal = newCashJournalObject();
				DynamicObjectHelper.setValue(journal, "accountcash", journalInfo.getAccountCash());
			}

			BigDecimal creditAmount = journalInfo.getCreditAmount();
			BigDecimal debitAmount = journalInfo.getDebitAmount();
			int direction = journalInfo.getDirection();

			// When cs1043 does not allow negatives, a negative side is moved to the other side as
			// a positive value and the direction flips. Example: credit -50 and debit 0 become
			// credit 0, debit 50, direction 2. Credit is checked before debit.
			boolean isAllowNega = SystemParameterHelper.getBoolean(currOrgSysParamMap.get("cs1043"));
			if (!isAllowNega) {
				if (creditAmount.compareTo(BigDecimal.ZERO) < 0) {
					debitAmount = creditAmount.abs();
					creditAmount = BigDecimal.ZERO;
					direction = 2;
				}

				if (debitAmount.compareTo(BigDecimal.ZERO) < 0) {
					creditAmount = debitAmount.abs();
					debitAmount = BigDecimal.ZERO;
					direction = 1;
				}
				if (journalInfo.getLocalAmount() != null) {
					// With negatives disallowed, localamount is written only when present and
					// always as its absolute value.
					DynamicObjectHelper.setValue(journal, "localamount", journalInfo.getLocalAmount().abs());
				}
			} else {
				DynamicObjectHelper.setValue(journal, "localamount", journalInfo.getLocalAmount());
			}


			DynamicObjectHelper.setValue(journal, "org", org);
			DynamicObjectHelper.setValue(journal, "currency", journalInfo.getCurrency());
			DynamicObjectHelper.setValue(journal, "cashier", journalInfo.getCashier());
			DynamicObjectHelper.setValue(journal, "settlementType", journalInfo.getSettlementType());

			// bookDate starts as the biz date. In mixed mode, cs1042 (vouchers) or cs1041 (others)
			// chooses; otherwise cs104 does. A value of 2 means the current time, 3 means the
			// record's book date, and anything else keeps the biz date.
			Date bookDate = journalInfo.getBizDate();

			if (isVoucherMixBookJournal) {
				if ("gl_voucher".equals(sourceBillType)) {
					int CS1042 = SystemParameterHelper.getInteger(currOrgSysParamMap.get("cs1042"));
					if (CS1042 == 2) {
						bookDate = new Date();
					} else if (CS1042 == 3) {
						// Like the other two branches, the voucher branch falls back to the biz
						// date when the record has no book date.
						bookDate = journalInfo.getBookDate();
						if (bookDate == null) {
							bookDate = journalInfo.getBizDate();
						}
					}
				} else {
					int CS1041 = SystemParameterHelper.getInteger(currOrgSysParamMap.get("cs1041"));
					if (CS1041 == 2) {
						bookDate = new Date();
					} else if (CS1041 == 3) {
						bookDate = journalInfo.getBookDate();
						if (bookDate == null) {
							bookDate = journalInfo.getBizDate();
						}
					}
				}
			} else {
				int CS104 = SystemParameterHelper.getInteger(currOrgSysParamMap.get("cs104"));
				if (CS104 == 2) {
					bookDate = new Date();
				} else if (CS104 == 3) {
					bookDate = journalInfo.getBookDate();
					if (bookDate == null) {
						bookDate = journalInfo.getBizDate();
					}
				}
			}
			// cs109 holds pay channels. For the listed payment and transfer bill types, a matching
			// pay channel with a pay date makes the pay date override everything chosen above.
			Set<String> cs109 = SystemParameterHelper.getComboxs(currOrgSysParamMap.get("cs109"));
			if (("cas_paybill_synonym".equals(sourceBillType)
					|| "cas_paybill_cash".equals(sourceBillType)
					|| "cas_paybill_spanmainpart".equals(sourceBillType)
					|| "cas_paybill".equals(sourceBillType)
					|| "cas_agentpaybill".equals(sourceBillType)
					|| "fca_transupbill".equals(sourceBillType)
					|| "fca_transdownbill".equals(sourceBillType)
			) && cs109.contains(journalInfo.getPaychannel())
					&& journalInfo.getPayDate() != null) {
				bookDate = journalInfo.getPayDate();
			}
			// The rest of the loop body sits inside this check, so records of an org with no
			// status control row are dropped silently.
			DynamicObject orgInit = orgInitMap.get(String.valueOf(orgId));
			if (orgInit != null) {
				DynamicObject startPeriod = orgInit.getDynamicObject("startperiod");
				if (null == startPeriod) {
					continue;
				}

				DynamicObject currectPeriod = orgInit.getDynamicObject("currentperiod");
				if (null == currectPeriod) {
					// A missing current period is replaced by the start period only when
					// ExtendConfigHelper.isInitOnlySet() is true; otherwise the record is skipped.
					if (ExtendConfigHelper.isInitOnlySet()) {
						currectPeriod = startPeriod;
					} else {
						continue;
					}
				}

				// 登账日期在启用期间之前的不登账
				Date periodStartDate = startPeriod.getDate("begindate");
				if (bookDate.before(periodStartDate)) {
					continue;
				}

				// A book date after the start period but before the current period's begin date is
				// moved to that begin date if cs1044 allows it or the source bill's payment
				// channel equals PaymentChannelEnum.BEI's value. Otherwise the whole call fails.
				// Example: a date ten days before the current period becomes its first day.
				if (bookDate.before(currectPeriod.getDate("begindate"))) {
					boolean isAllowChgDate = SystemParameterHelper.getBoolean(currOrgSysParamMap.get("cs1044"));
					// 是否为被扫支付，如果为被扫支付，则允许插入最早日期
					try {
						// The source bill is loaded only on this path and is then handed to the
						// after-build plugin; on every other path the plugin gets null.
						sourceBill = BusinessDataServiceHelper.loadSingle(
								journalInfo.getSourceBillId(),
								sourceBillType);
						String paymentChannel;
						// Transfer bills keep the channel on the first row of their entrys
						// collection; other bills keep it on the header.
						if ("fca_transupbill".equals(sourceBillType) || "fca_transdownbill".equals(sourceBillType)) {
							DynamicObjectCollection entrys = sourceBill.getDynamicObjectCollection("entrys");
							paymentChannel = (entrys.get(0)).getString("paychanel");
						} else {
							paymentChannel = sourceBill.getString("paymentchannel");
						}
						if (PaymentChannelEnum.BEI.getValue().equals(paymentChannel)) {
							isAllowChgDate = true;
						}
					} catch (Exception ignodre) {
					}
					if (!isAllowChgDate) {
						throw new KDBizException(new JournalErrorCode().JOURNAL_CHG_DATE());
					}
					bookDate = currectPeriod.getDate("begindate");
				}


				DynamicObjectHelper.setValue(journal, "creator", RequestContext.get().getCurrUserId());
				// The period lookup below reads the truncated date back from the journal, so it
				// matches the stored bookDate.
				DynamicObjectHelper.setValue(journal, "bookDate", DateUtils.truncateDate(bookDate));
				// 按登账日期查询对应的期间
				DynamicObject period = PeriodHelper.getPeriodByDate(orgId, journal.getDate("bookDate"));
				// With no period for the book date, the record is only logged and not added to the
				// result.
				if(period == null) {
					logger.info("登记日记账跳过：组织[{}]在记账日期[{}]没有对应的期间，源单[{}:{}]",
							orgId,
							journal.getDate("bookDate"),
							sourceBillType,
							journalInfo.getSourceBillId());
				} else {
					DynamicObjectHelper.setValue(journal, "period", period);
					DynamicObjectHelper.setValue(journal, "bizDate", journalInfo.getBizDate());
					DynamicObjectHelper.setValue(journal, "description", journalInfo.getDescription());
					// 摘要超长截取
					DynamicObjectHelper.subStringPropMaxLenth(journal, "description");
					DynamicObjectHelper.setValue(journal, "sourceBillType", sourceBillType);
					DynamicObjectHelper.setValue(journal, "sourceBillNumber", journalInfo.getSourceBillNumber());
					DynamicObjectHelper.setValue(journal, "billno", journalInfo.getBillno());
					DynamicObjectHelper.setValue(journal, "settlementNumber", journalInfo.getSettlementNumber());
					DynamicObjectHelper.setValue(journal, "sourceBillId", journalInfo.getSourceBillId());
					DynamicObjectHelper.setValue(journal, "sourcebillentryid", journalInfo.getSourceBillEntryId());
					DynamicObjectHelper.setValue(journal, "direction", direction);
					DynamicObjectHelper.setValue(journal, "source", journalInfo.getSource());
					DynamicObjectHelper.setValue(journal, "relatedBizDate", journalInfo.getRelatedBizDate());
					DynamicObjectHelper.setValue(journal, "ticketNumber", journalInfo.getTicketNumber());
					// 下载流水单据分录行号
					DynamicObjectHelper.setValue(journal, "lineno", journalInfo.getLineno());
					DynamicObjectHelper.setValue(journal, "oppUnit", journalInfo.getOppUnit());
					DynamicObjectHelper.setValue(journal, "oppAcctNumber", journalInfo.getOppAcctNumber());
					DynamicObjectHelper.setValue(journal, "oppBank", journalInfo.getOppBank());
					DynamicObjectHelper.setValue(journal, "creditAmount", creditAmount);
					DynamicObjectHelper.setValue(journal, "debitAmount", debitAmount);
					DynamicObjectHelper.setValue(journal, "exchangeRate", journalInfo.getExchangeRate());
					// 批次
					DynamicObjectHelper.setValue(journal, "batchNo", CasHelper.subFlag(journalInfo.getBatchNo(), 1024));
					// The base currency is fetched through OrgHelper for every accepted record;
					// the batch path takes it from the cash init row instead.
					DynamicObjectHelper.setValue(journal, "basecurrency", OrgHelper.getBaseCurrency(org.getLong("id")));
					DynamicObjectHelper.setValue(journal, "billstatus", EnumBillStatus.C);
					DynamicObjectHelper.setValue(journal, "createtime", new Date());
					// 交易日期和流程信息
					DynamicObjectHelper.setValue(journal, "tracedate", journalInfo.getTraceDate());
					DynamicObjectHelper.setValue(journal, "avddate", journalInfo.getAvd());
					DynamicObjectHelper.setValue(journal, "pddate", journalInfo.getPd());
					DynamicObjectHelper.setValue(journal, "preparationdate", journalInfo.getPreparationdate());
					DynamicObjectHelper.setValue(journal, "feepayer", journalInfo.getFeepayer());
					// 是否密文
					DynamicObjectHelper.setValue(journal, "isencryption", journalInfo.getIsencryption());
					DynamicObjectHelper.setValue(journal, "fee", journalInfo.getFee());
					DynamicObjectHelper.setValue(journal, "rpbasetype", journalInfo.getRpBaseType());
					DynamicObjectHelper.setValue(journal, "rptype", journalInfo.getRpType());

					// If the metadata or the entry property is missing, dt stays null and the
					// entry rows are created with a null type.
					MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(journal.getDataEntityType().getName());
					EntryProp prop = null;
					if (mainEntityType != null){
						prop = (EntryProp) mainEntityType.findProperty("entry");
					}
					DynamicObjectType dt = null;
					if (prop != null){

						dt = prop.getDynamicCollectionItemPropertyType();
					}
					List<JournalEntryInfo> entryList = journalInfo.getEntry();
					// One entry row per JournalEntryInfo, with seq numbered from 1 in list order.
					for (int j = 0; j < entryList.size(); j++) {
						JournalEntryInfo entryInfo = entryList.get(j);
						DynamicObject entryObject = new DynamicObject(dt);
						DynamicObjectHelper.setValue(entryObject, "seq", j + 1);
						DynamicObjectHelper.setValue(entryObject, "e_fundflowitem", entryInfo.getFundFlowItem());
						// Entry amounts follow the same cs1043 rule as the header: absolute values
						// when negatives are disallowed, written only when present.
						if (!isAllowNega) {
							if (entryInfo.getAmount() != null) {
								DynamicObjectHelper.setValue(entryObject, "e_amount", entryInfo.getAmount().abs());
							}
							if (entryInfo.getLocalAmount() != null) {
								DynamicObjectHelper.setValue(entryObject, "e_localamount", entryInfo.getLocalAmount().abs());
							}
						} else {
							DynamicObjectHelper.setValue(entryObject, "e_amount", entryInfo.getAmount());
							DynamicObjectHelper.setValue(entryObject, "e_localamount", entryInfo.getLocalAmount());
						}
						DynamicObjectHelper.setValue(entryObject, "e_org", org);
						DynamicObjectHelper.setValue(entryObject, "e_currency", journalInfo.getCurrency());
						if (journalInfo.getAccountBank() != null) {
							DynamicObjectHelper.setValue(entryObject, "e_accountbank", journalInfo.getAccountBank());
						} else {
							DynamicObjectHelper.setValue(entryObject, "e_accountcash", journalInfo.getAccountCash());
						}
						// A row without its own counterparty inherits the header's counterparty.
						DynamicObjectHelper.setValue(entryObject, "e_oppunit", entryInfo.getOppUnit() != null ? entryInfo.getOppUnit() : journalInfo.getOppUnit());
						journal.getDynamicObjectCollection("entry").add(entryObject);
					}

					// 新增分录
					MainEntityType type = EntityMetadataCache.getDataEntityType(journal.getDataEntityType().getName());

					EntryProp bankCheckEntityProp = null;
					if (type != null){
						bankCheckEntityProp = (EntryProp) type.findProperty("bankcheckentity");
					}
					DynamicObjectType bankCheckEntityDt = null;
					if (bankCheckEntityProp != null){
						bankCheckEntityDt = bankCheckEntityProp.getDynamicCollectionItemPropertyType();
					}

					// containsProperty checks the journal's entity type, so rows are built only
					// when that type declares bankcheckflag_tag. The untruncated tag is split, not
					// the truncated bankCheckFlag. Example: a tag of "A,B" gives two rows, seq 1
					// flag A and seq 2 flag B.
					if (journal.containsProperty("bankcheckflag_tag")) {
						// 按对账标识逐个生成对账分录
						String eBankCheckStr = journal.getString("bankcheckflag_tag");
						String[] bankCheckEntity = eBankCheckStr.split(",");
						for (int j = 0; j < bankCheckEntity.length; j++) {
							String entryInfo = bankCheckEntity[j];
							DynamicObject entryObject = new DynamicObject(bankCheckEntityDt);
							DynamicObjectHelper.setValue(entryObject, "seq", j + 1);
							DynamicObjectHelper.setValue(entryObject, "ebankcheckflag", entryInfo);
							journal.getDynamicObjectCollection("bankcheckentity").add(entryObject);
						}
					}
					// The plugin runs after every field and row is set and before the journal
					// joins the result.
					JournalServiceAdapter.invokeAfterBuildJournalPlugin(journal, sourceBill, sourceBillType);
					journalList.add(journal);
				}
			}
		}
	}

	public abstract List<JournalInfo> getJournalInfoList(DynamicObject billObject);

	public abstract List<JournalInfo> getJournalInfoList(DynamicObjectCollection billColl);

	/**
	 * Implementations return records grouped by the same Long key that process uses for results
	 * and errors, and may add their own failures to errorResult.
	 */
	public abstract Map<Long, List<JournalInfo>> getJournalInfoLists(DynamicObjectCollection billColl, Map<Long, Exception> errorResult);

	/**
	 * Not called in this class. It reads the org's current period, reloads it by id to get
	 * begindate, and moves an earlier bookDate up to that date. If the org has no current period,
	 * the journal is left unchanged.
	 */
	protected void setBookDate(Date bookDate, DynamicObject journal) {
		Long orgId = DynamicObjectHelper.getPk(journal, "org");
		DynamicObject period = SystemStatusCtrolHelper.getCurrentPeriod(orgId);
		if (period == null) {
			return;
		}
		period = PeriodHelper.getPeriodById(period.getLong("id"));
		if (period != null && bookDate != null && bookDate.before(period.getDate("begindate"))) {
			bookDate = period.getDate("begindate");
		}
		DynamicObjectHelper.setValue(journal, "bookDate", DateUtils.truncateDate(bookDate));

	}

	private DynamicObject newCashJournalObject() {
		// Cash journals use this entity; bank journals use cas_bankjournal below.
		return BusinessDataServiceHelper.newDynamicObject("cas_cashjournal");
	}

	private DynamicObject newBankJournalObject() {
		return BusinessDataServiceHelper.newDynamicObject("cas_bankjournal");
	}


	public Boolean getIsValidata() {
		return isValidata;
	}

	public void setIsValidata(Boolean isValidata) {
		this.isValidata = isValidata;
	}

	/**
	 * 批量
	 *
	 * @param journalInfoListMap
	 * @param errorResult 错误记录
	 * @return
	 */
	private Map<Long, List<DynamicObject>> process(Map<Long, List<JournalInfo>> journalInfoListMap, Map<Long, Exception> errorResult) {
		// The batch version loads org names, cash init rows, parameters and periods once for all
		// orgs. Each group runs in its own try, so an exception drops that group's journals into
		// errorResult and the other groups go on. Skipped records under isConsistency use
		// errorResult.put, so only the last error per key is kept, and the group's accepted
		// journals are still returned.
		Map<Long, List<DynamicObject>> journalInfoLiast = new HashMap<>();
		Set<Long> orgids = new HashSet<>();
		for (Map.Entry<Long, List<JournalInfo>> voucherId : journalInfoListMap.entrySet()) {
			orgids.addAll(voucherId.getValue().stream().map(e -> e.getOrg().getLong("id")).collect(Collectors.toSet()));
		}
		if (null != orgids) {
			logger.info("orgids size：{}", orgids.size());
		}
		// Org names are loaded only to fill error messages.
		Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id, name",
				new QFilter("id", "in", orgids).toArray());

		Map<Long, String> orgIdNameMap = orgMap.values().stream().collect(Collectors.toMap(org -> org.getLong("id"), org -> org.getString("name")));
		// Unlike the single path, init rows come from InitCashHelper and are keyed by Long org id.
		Map<Long, DynamicObject> orgInitMap = InitCashHelper.getCashInitByOrgs(orgids);
		Map<String, Map<String, Object>> systemParamsMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<Long>(orgids));
		// Periods for every period type in use are loaded once, so each record matches its period
		// in memory.
		Map<Long, List<DynamicObject>> periodtypeMap = getPeriodtypeMap(orgInitMap);
		for (Map.Entry<Long, List<JournalInfo>> voucherId : journalInfoListMap.entrySet()) {
			try {
				List<JournalInfo> journalInfoList = voucherId.getValue();
				List<DynamicObject> journalList = new ArrayList<>(10);
				for (JournalInfo journalInfo : journalInfoList) {
					DynamicObject journal = null;
					DynamicObject sourceBill = null;
					DynamicObject org = journalInfo.getOrg();
					long orgId = (long) org.getPkValue();
					String orgIdStr = org.getPkValue().toString();
					//组织名称
					String orgName = orgIdNameMap.get(orgId);
					// Checked before anything else, so an org without a cash init row never
					// reaches the booking-mode or date checks.
					DynamicObject orgInit = orgInitMap.get(orgId);
					if (orgInit == null) {
						if (isConsistency) {
							String error = SystemStatusCtrolHelper.getNotInitMsg(orgName);
							errorResult.put(voucherId.getKey(), new KDBizException(error));
						}
						continue;
					}
					DynamicObject startPeriod = orgInit.getDynamicObject("startperiod");
					if (null == startPeriod) {
						if (isConsistency) {
							String error = String
									.format(ResManager.loadKDString("出纳当前期间为空！%s", "AbstractBookJournalBuilder_4", "fi-cas-business", new Object[0]), journalInfo.getSourceBillId());
							errorResult.put(voucherId.getKey(), new KDBizException(error));
						}
						continue;
					}
					String sourceBillType = journalInfo.getSourceBillType();
					Map<String, Object> currOrgSysParamMap = systemParamsMap.get(orgIdStr);
					// The date rules are delegated to BookDateHelper here instead of being written
					// inline as in the single path.
					Date bookDate = BookDateHelper.getBookDate(journalInfo.getBookDate(),journalInfo.getBizDate(),sourceBillType,currOrgSysParamMap);
					Object dataInt = currOrgSysParamMap.get("cs109");
					// cs109 is parsed inline: the value is turned into a String, split on commas,
					// and pieces rejected by CasHelper.isNotEmpty are dropped. A null value gives
					// an empty set, so no pay date override happens.
					Set<String> cs109 = null == dataInt ? new HashSet<>() : Arrays.stream(String.valueOf(dataInt).split(",")).filter(CasHelper::isNotEmpty).collect(Collectors.toSet());
					// Only these five payment types get the pay date override here; the transfer
					// bill types that the single path includes are not in this list.
					if (("cas_paybill_synonym".equals(sourceBillType)
							|| "cas_paybill_cash".equals(sourceBillType)
							|| "cas_paybill_spanmainpart".equals(sourceBillType)
							|| "cas_paybill".equals(sourceBillType)
							|| "cas_agentpaybill".equals(sourceBillType)
					) && cs109.contains(journalInfo.getPaychannel())&& journalInfo.getPayDate()!=null) {
						bookDate = journalInfo.getPayDate();
					}
					Date periodStartDate = startPeriod.getDate("begindate");
					// 登账日期在启用期间之前的不登账
					if (startPeriod != null && bookDate.before(periodStartDate)) {
						if (isConsistency && "gl_voucher".equals(sourceBillType)) {
							String error = String.format(ResManager.loadKDString("%s对应期间未启用，登记日记账失败，如需继续复核，请先调整资金组织登账参数为非凭证登账或启用对应的资金组织期间。",
									"CasErrorCode_15", "fi-cas-business", new Object[0]), orgName);
							errorResult.put(voucherId.getKey(), new KDBizException(error));
						}
						continue;
					}
					// Here the start period stands in for a missing current period with no
					// extension-config check.
					DynamicObject currectPeriod = orgInit.getDynamicObject("currentperiod");
					if (null == currectPeriod) {
						currectPeriod = orgInit.getDynamicObject("startperiod");
					}
					if (currectPeriod != null) {
						if (bookDate != null && bookDate.before(currectPeriod.getDate("begindate"))) {
							// Same rule as the single path: cs1044 or the BEI payment channel
							// allows moving the date up to the current period's begin date;
							// otherwise the KDBizException is caught below and recorded for the
							// whole group.
							boolean isAllowChgDate = (boolean) currOrgSysParamMap.get("cs1044");
							// 是否为被扫支付，如果为被扫支付，则允许插入最早日期
							try {
								sourceBill = BusinessDataServiceHelper.loadSingle(
										journalInfo.getSourceBillId(),
										sourceBillType);
								String paymentChannel;
								if ("fca_transupbill".equals(sourceBillType) || "fca_transdownbill".equals(sourceBillType)) {
									DynamicObjectCollection entrys = sourceBill.getDynamicObjectCollection("entrys");
									paymentChannel = (entrys.get(0)).getString("paychanel");
								} else {
									paymentChannel = sourceBill.getString("paymentchannel");
								}
								if (PaymentChannelEnum.BEI.getValue().equals(paymentChannel)) {
									isAllowChgDate = true;
								}
							} catch (Exception ignodre) {
							}
							if (!isAllowChgDate) {
								throw new KDBizException(new JournalErrorCode().JOURNAL_CHG_DATE());
							}
							bookDate = currectPeriod.getDate("begindate");
						}
					}
					// The booking-mode check comes after the date work here, and vouchers get no
					// cas_cash_verification exception: they need voucher or mixed mode.
					Object cs105 = currOrgSysParamMap.get("cs105"); // 登账参数
					boolean voucherBookJournal = SystemParameterHelper.isVoucherBookJournalVal(cs105); // 是否是凭证登账
					boolean isVoucherMixBookJournal = SystemParameterHelper.isVoucherMixBookJournalVal(cs105); // 是否是混合登账（单据+凭证+手工）
					if ("gl_voucher".equals(sourceBillType)) {
						// 凭证登账
						if (voucherBookJournal || isVoucherMixBookJournal) {
						} else {
							// 既不是凭证登账也不是混合登账（单据+凭证+手工）
							if (isConsistency) {
								String error = String
										.format(ResManager.loadKDString("凭证ID%1$s%2$s", "VoucherBookJournalBuilder_11", "fi-cas-business"),
												voucherId.getKey(), ResManager
														.loadKDString("既不是凭证登账也不是混合登账（单据+凭证+手工）的日记账不登账", "VoucherBookJournalBuilder_13",
																"fi-cas-business"));
								errorResult.put(voucherId.getKey(), new KDBizException(error));
							}
							continue;
						}
					} else {
						boolean isNotBillBookJournal = !SystemParameterHelper.isBillBookJournalVal(cs105); // 不是单据登账
						// 既不是单据登账也不是混合登账
						if (isNotBillBookJournal && !isVoucherMixBookJournal) {
							if (isConsistency) {
								String error = String
										.format(ResManager.loadKDString("凭证ID%1$s%2$s", "VoucherBookJournalBuilder_11", "fi-cas-business"),
												voucherId.getKey(), ResManager
														.loadKDString("既不是单据登账也不是混合登账（单据+凭证+手工）的日记账不登账。",
																"VoucherBookJournalBuilder_14", "fi-cas-business"));
								errorResult.put(voucherId.getKey(), new KDBizException(error));
							}
							continue;
						}
					}
					// The settlement-type skip comes after the date and mode checks here, so a
					// record that fails an earlier check is reported for that check instead.
					DynamicObject settlementType = journalInfo.getSettlementType();
					// 虚拟单据不登日记账
					if (settlementType != null && VIRTUAL_SETTLEMENT_TYPE.equals(settlementType.getString("settlementtype"))) {
						if (isConsistency) {
							String error = String.format(
									ResManager.loadKDString("凭证ID%1$s%2$s", "VoucherBookJournalBuilder_11", "fi-cas-business", new Object[0]),
									voucherId.getKey(), String
											.format(ResManager.loadKDString("虚拟支付不登日记账%s", "VoucherBookJournalBuilder_12", "fi-cas-business",
													new Object[0]), settlementType.getString("number")));
							errorResult.put(voucherId.getKey(), new KDBizException(error));
						}
						continue;
					}
					DynamicObject accountBank = journalInfo.getAccountBank();
					if (accountBank != null) {
						// 银行日记账
						journal = newBankJournalObject();
						DynamicObjectHelper.setValue(journal, "accountbank", accountBank);
						DynamicObjectHelper.setValue(journal, "openorg", accountBank.getDynamicObject("openorg"));
						DynamicObjectHelper.setValue(journal, "ischeck", false);
						// 截断后的对账标识
						DynamicObjectHelper.setValue(journal, "bankCheckFlag", CasHelper.subFlag(journalInfo.getBankCheckFlag()));
						// 完整对账标识，用于生成对账分录
						DynamicObjectHelper.setValue(journal, "bankcheckflag_tag", journalInfo.getBankCheckFlag());
						DynamicObjectHelper.setValue(journal, "synccheck", journalInfo.getSynccheck());
					} else {
						if (journalInfo.getAccountCash() == null) {
							if (isConsistency) {
								String error = String
										.format(ResManager.loadKDString("凭证ID%1$s%2$s", "VoucherBookJournalBuilder_11", "fi-cas-business"),
												voucherId.getKey(), ResManager
														.loadKDString("银行账户、现金账户为空。", "AbstractBookJournalBuilder_8",
																"fi-cas-business"));
								errorResult.put(voucherId.getKey(), new KDBizException(error));
							}
							continue;
						}
						// 现金日记账
						journal = newCashJournalObject();
						DynamicObjectHelper.setValue(journal, "accountcash", journalInfo.getAccountCash());
					}
					BigDecimal creditAmount = journalInfo.getCreditAmount();
					BigDecimal debitAmount = journalInfo.getDebitAmount();
					int direction = journalInfo.getDirection();
					// cs1043 is read through getAllowNega, which accepts a Boolean or the String
					// "true".
					boolean isAllowNega = getAllowNega(currOrgSysParamMap.get("cs1043"));
					if (!isAllowNega) {
						if (creditAmount.compareTo(BigDecimal.ZERO) < 0) {
							debitAmount = creditAmount.abs();
							creditAmount = BigDecimal.ZERO;
							direction = 2;
						}
						if (debitAmount.compareTo(BigDecimal.ZERO) < 0) {
							creditAmount = debitAmount.abs();
							debitAmount = BigDecimal.ZERO;
							direction = 1;
						}
						if (journalInfo.getLocalAmount() != null) {
							DynamicObjectHelper.setValue(journal, "localamount", journalInfo.getLocalAmount().abs());
						}
					} else {
						DynamicObjectHelper.setValue(journal, "localamount", journalInfo.getLocalAmount());
					}
					DynamicObjectHelper.setValue(journal, "org", org);
					DynamicObjectHelper.setValue(journal, "currency", journalInfo.getCurrency());
					DynamicObjectHelper.setValue(journal, "cashier", journalInfo.getCashier());
					DynamicObjectHelper.setValue(journal, "settlementType", journalInfo.getSettlementType());

					// A later date from arapBookDateMap replaces the book date; an earlier or
					// equal one is ignored. This runs after the period checks above, so the
					// replaced date is not checked against them.
					Date arapBookDate = arapBookDateMap.get(journalInfo.getSourceBillId());

					if (arapBookDate != null && arapBookDate.after(bookDate)) {
						bookDate = arapBookDate;
					}

					DynamicObjectHelper.setValue(journal, "bookDate", DateUtils.truncateDate(bookDate));
					// The period is the first one of the org's period type whose range holds the
					// book date, with both ends inclusive. Example: a book date equal to a
					// period's enddate still matches that period.
					if (null != orgInit && null != orgInit.getDynamicObject("periodtype")) {
						Long id = orgInit.getDynamicObject("periodtype").getLong("id");
						List<DynamicObject> list = periodtypeMap.get(id);
						Date bookDateTime = journal.getDate("bookDate");
						boolean periodFound = false;
						if (list != null) {
							for (DynamicObject period : list) {
								Date beiginDate = period.getDate("begindate");
								Date enddate = period.getDate("enddate");
								if (beiginDate.compareTo(bookDateTime) <= 0 && enddate.compareTo(bookDateTime) >= 0) {
									DynamicObjectHelper.setValue(journal, "period", period);
									periodFound = true;
									break;
								}
							}
						}
						// With no matching period the record is logged and skipped without an
						// errorResult entry. If the init row has no period type, no period is set
						// and the record is still booked.
						if (!periodFound) {
							logger.info("登记日记账跳过：组织[{}]在记账日期[{}]没有对应的期间（期间类型ID={}），源单[{}:{}]",
									orgId,
									bookDateTime,
									id,
									sourceBillType,
									journalInfo.getSourceBillId());
							continue;
						}
					}

					DynamicObjectHelper.setValue(journal, "bizDate", journalInfo.getBizDate());
					DynamicObjectHelper.setValue(journal, "description", journalInfo.getDescription());
					// 摘要超长截取
					DynamicObjectHelper.subStringPropMaxLenth(journal, "description");
					DynamicObjectHelper.setValue(journal, "sourceBillType", sourceBillType);
					DynamicObjectHelper.setValue(journal, "sourceBillNumber", journalInfo.getSourceBillNumber());
					DynamicObjectHelper.setValue(journal, "billno", journalInfo.getBillno());
					DynamicObjectHelper.setValue(journal, "settlementNumber", journalInfo.getSettlementNumber());
					DynamicObjectHelper.setValue(journal, "sourceBillId", journalInfo.getSourceBillId());
					DynamicObjectHelper.setValue(journal, "sourcebillentryid", journalInfo.getSourceBillEntryId());
					DynamicObjectHelper.setValue(journal, "direction", direction);
					DynamicObjectHelper.setValue(journal, "source", journalInfo.getSource());
					DynamicObjectHelper.setValue(journal, "relatedBizDate", journalInfo.getRelatedBizDate());
					DynamicObjectHelper.setValue(journal, "ticketNumber", journalInfo.getTicketNumber());
					// 下载流水单据分录行号
					DynamicObjectHelper.setValue(journal, "lineno", journalInfo.getLineno());
					DynamicObjectHelper.setValue(journal, "oppUnit", journalInfo.getOppUnit());
					DynamicObjectHelper.setValue(journal, "oppAcctNumber", journalInfo.getOppAcctNumber());
					DynamicObjectHelper.setValue(journal, "oppBank", journalInfo.getOppBank());
					DynamicObjectHelper.setValue(journal, "creditAmount", creditAmount);
					DynamicObjectHelper.setValue(journal, "debitAmount", debitAmount);
					DynamicObjectHelper.setValue(journal, "exchangeRate", journalInfo.getExchangeRate());
					// 批次
					DynamicObjectHelper.setValue(journal, "batchNo", CasHelper.subFlag(journalInfo.getBatchNo(), 1024));
					// The base currency comes from the init row's standardcurrency and is set to
					// null when absent.
					DynamicObject baseCurrencyObj = null;
					if (null != orgInit && null != orgInit.getDynamicObject("standardcurrency")) {
						baseCurrencyObj = orgInit.getDynamicObject("standardcurrency");
					}
					DynamicObjectHelper.setValue(journal, "basecurrency", baseCurrencyObj);
					DynamicObjectHelper.setValue(journal, "billstatus", EnumBillStatus.C);
					DynamicObjectHelper.setValue(journal, "creator", RequestContext.get().getCurrUserId());
					DynamicObjectHelper.setValue(journal, "createtime", new Date());
					// 交易日期和流程信息
					DynamicObjectHelper.setValue(journal, "tracedate", journalInfo.getTraceDate());
					DynamicObjectHelper.setValue(journal, "avddate", journalInfo.getAvd());
					DynamicObjectHelper.setValue(journal, "pddate", journalInfo.getPd());
					DynamicObjectHelper.setValue(journal, "preparationdate", journalInfo.getPreparationdate());
					DynamicObjectHelper.setValue(journal, "feepayer", journalInfo.getFeepayer());
					// 是否密文
					DynamicObjectHelper.setValue(journal, "isencryption", journalInfo.getIsencryption());
					DynamicObjectHelper.setValue(journal, "fee", journalInfo.getFee());
					DynamicObjectHelper.setValue(journal, "rpbasetype", journalInfo.getRpBaseType());
					DynamicObjectHelper.setValue(journal, "rptype", journalInfo.getRpType());

					// Unlike the single path, the metadata and properties here are used without
					// null checks, so a missing one raises an exception that fails the whole
					// group.
					MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(journal.getDataEntityType().getName());
					EntryProp prop = (EntryProp) mainEntityType.findProperty("entry");
					DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
					List<JournalEntryInfo> entryList = journalInfo.getEntry();
					for (int j = 0; j < entryList.size(); j++) {
						JournalEntryInfo entryInfo = entryList.get(j);
						DynamicObject entryObject = new DynamicObject(dt);
						DynamicObjectHelper.setValue(entryObject, "seq", j + 1);
						DynamicObjectHelper.setValue(entryObject, "e_fundflowitem", entryInfo.getFundFlowItem());

						if (!isAllowNega) {
							if (entryInfo.getAmount() != null) {
								DynamicObjectHelper.setValue(entryObject, "e_amount", entryInfo.getAmount().abs());
							}

							if (entryInfo.getLocalAmount() != null) {
								DynamicObjectHelper.setValue(entryObject, "e_localamount", entryInfo.getLocalAmount().abs());
							}
						} else {
							DynamicObjectHelper.setValue(entryObject, "e_amount", entryInfo.getAmount());
							DynamicObjectHelper.setValue(entryObject, "e_localamount", entryInfo.getLocalAmount());
						}

						DynamicObjectHelper.setValue(entryObject, "e_org", org);
						DynamicObjectHelper.setValue(entryObject, "e_currency", journalInfo.getCurrency());
						if (journalInfo.getAccountBank() != null) {
							DynamicObjectHelper.setValue(entryObject, "e_accountbank", journalInfo.getAccountBank());
						} else {
							DynamicObjectHelper.setValue(entryObject, "e_accountcash", journalInfo.getAccountCash());
						}
						DynamicObjectHelper.setValue(entryObject, "e_oppunit", entryInfo.getOppUnit() != null ? entryInfo.getOppUnit() : journalInfo.getOppUnit());
						journal.getDynamicObjectCollection("entry").add(entryObject);
					}

					// 新增分录
					EntryProp bankCheckEntityProp = (EntryProp) mainEntityType.findProperty("bankcheckentity");
					DynamicObjectType bankCheckEntityDt = bankCheckEntityProp.getDynamicCollectionItemPropertyType();

					if (journal.containsProperty("bankcheckflag_tag")) {
						// 按对账标识逐个生成对账分录
						String eBankCheckStr = journal.getString("bankcheckflag_tag");
						String[] bankCheckEntity = eBankCheckStr.split(",");

						for (int j = 0; j < bankCheckEntity.length; j++) {
							String entryInfo = bankCheckEntity[j];
							DynamicObject entryObject = new DynamicObject(bankCheckEntityDt);
							DynamicObjectHelper.setValue(entryObject, "seq", j + 1);
							DynamicObjectHelper.setValue(entryObject, "ebankcheckflag", entryInfo);
							journal.getDynamicObjectCollection("bankcheckentity").add(entryObject);
						}
					}
					JournalServiceAdapter.invokeAfterBuildJournalPlugin(journal, sourceBill, sourceBillType);
					journalList.add(journal);
				}
				// Stored even when empty, so the caller can tell a processed group from one that
				// threw.
				journalInfoLiast.put(voucherId.getKey(), journalList);
			} catch (Exception e) {
				logger.warn("getJournalInfoLists process data Exception:", e);
				// The exception replaces any error already recorded for this key.
				errorResult.put(voucherId.getKey(), e);
			}
		}
		return journalInfoLiast;
	}

	/**
	 * Returns bd_period rows keyed by period type id, as the batch loop expects. Init rows with no
	 * period type add 0L to the id set.
	 */
	private Map<Long, List<DynamicObject>> getPeriodtypeMap(Map<Long, DynamicObject> orgInitMap) {
		Set<Long> periodTypeIdSet = new HashSet<>();
		for (Map.Entry<Long, DynamicObject> orgInitEntry : orgInitMap.entrySet()) {
			DynamicObject periodTypeDyn = orgInitEntry.getValue().getDynamicObject("periodtype");
			if (null == periodTypeDyn) {
				periodTypeIdSet.add(0L);
			} else
				periodTypeIdSet.add(periodTypeDyn.getLong("id"));
		}
		// Only periods with both a begin and an end date are loaded, so the range check in the
		// batch loop never sees a null date.
		QFilter[] filters = new QFilter[] { new QFilter("periodtype", "in", periodTypeIdSet), new QFilter("enddate", "is not null", null),
				new QFilter("begindate", "is not null", null) };
		long startTime1 = System.currentTimeMillis();
		logger.info("getPeriodtypeMap start:" + startTime1);
		Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache("bd_period", filters);
		logger.info("getPeriodtypeMap end:" + (System.currentTimeMillis() - startTime1));
		// Each loaded period must carry a periodtype, since that type's id is the grouping key.
		return periodMap.values().stream().collect(Collectors.groupingBy(e -> e.getDynamicObject("periodtype").getLong("id")));
	}


	/**
	 * Null gives false and a Boolean is returned as is. Any other object is true only if it equals
	 * the String "true". Example: "true" gives true, while "TRUE" or "1" gives false.
	 */
	private boolean getAllowNega(Object isAllowNega) {
		if (isAllowNega == null) {
			return false;
		} else {
			if (isAllowNega instanceof Boolean) {
				return (Boolean) isAllowNega;
			}
			return "true".equals(isAllowNega);
		}
	}

	public List<VoucherSourceBillInfo> getVoucherSourceBillInfoList() {
		return voucherSourceBillInfoList;
	}

	public void setVoucherSourceBillInfoList(List<VoucherSourceBillInfo> voucherSourceBillInfoList) {
		this.voucherSourceBillInfoList = voucherSourceBillInfoList;
	}

}
