/*
 * Books journal entries from general-ledger vouchers, reverses them, checks vouchers before either
 * step, and records per-voucher failures. book and the "book" branch of validate stream voucher
 * entries from gl_voucher as one flat row per entry. process rebuilds these rows into light
 * voucher objects and hands them in batches to a callback. delete loads vouchers directly and
 * cancels their journals through JournalServiceAdapter, and failures from both directions become
 * cas_voucherbook records that voucherBookSave replaces inside one transaction. Call
 * setConsistency before book or delete, since both read isConsistency; getSourceNumbers and
 * queryVouchers resolve voucher type names and numbers for journals.
 */
package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.isv.ISVService;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.journal.callback.CallBackServiceFactory;
import kd.fi.cas.business.journal.callback.ICallBackService;
import kd.fi.cas.business.journal.callback.VoucherSourceBillInfo;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.fi.cas.extpoint.journal.IJournalVoucherBookInterface;

public class VoucherBookService {
	/**
	 * Flat column list for the dataset query in process, which yields one row per voucher entry
	 * with the header columns repeated. Every column that buildVoucher or buildVoucherEntry reads
	 * from a Row must be listed here.
	 */
	private static final String SELECTFIELDSMORE = "id,billno,sourcebilltype.number,org.id,entries.id,"
			+ "entries.account,entries.account.isbank,entries.account.iscash,entries.account.iscashequivalent,entries.account.isjournal,booktype.name,"
			+ "booktype.accounttype,sourcetype,sourcebill,period.enddate,vouchertype.name,bizdate,bookeddate,"
			+ "createtime,ischeck,entries.debitori,entries.creditlocal,entries.debitlocal,entries.creditori,"
			+ "entries.currency,entries.localrate,entries.edescription,entries.ebizdate";
	/**
	 * Used with BusinessDataServiceHelper.load in getVoucherEntryIdMap, because assgrp is needed
	 * as a loaded DynamicObject rather than as a flat row column.
	 */
	private static final String SELECTFIELDS = "id,entries.id,entries.assgrp,entries.assgrp.value";
	private static final Log logger = LogFactory.getLog(VoucherBookService.class);
	/**
	 * Passed to the journal builder in book and to the adapter in delete; validate never reads it.
	 */
	protected boolean isConsistency = false;

	/**
	 * Returns a map from voucher id to an error message, where an empty map means every voucher
	 * passed. Actions other than "book" and "delete" return an empty map without any checks.
	 */
	public Map<Long, String> validate(Long[] voucherPks, String action, String opkey) {
		logger.info("is start to validate voucherPks {}, action {}, opkey {}", Arrays.toString(voucherPks), action,
				opkey);
		Map<Long, String> result = new HashMap<>();
		if ("book".equals(action)) {
			// process may call this lambda several times, so errors from every batch accumulate
			// into the same result map.
			this.process(voucherPks, (vouchersToValidate) -> {
				Map<Long, Exception> errorResult = new HashMap<>();
				// The merge function keeps the first billno if a voucher id appears twice in a
				// batch.
				Map<Long, String> mapOfIdAndBillno = vouchersToValidate.stream()
						.collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getString("billno"), (e1, e2) -> e1));
				JournalServiceAdapter journalServiceAdapter1 = new JournalServiceAdapter();
				VoucherBookJournalBuilder builder = new VoucherBookJournalBuilder();
				// Unlike book, the vouchers are not filtered by ischeck here, and only
				// validateBooks runs. journalServiceAdapter.book is never called, so nothing is
				// booked.
				builder.setIsValidata(Boolean.TRUE);
				journalServiceAdapter1.validateBooks(builder, vouchersToValidate, errorResult);
				if (errorResult.size() > 0) {
					for (Map.Entry<Long, Exception> errorEntry : errorResult.entrySet()) {
						String billno = mapOfIdAndBillno.get(errorEntry.getKey());
						// Messages are prefixed with the voucher billno, for example "0001:"
						// followed by the exception message.
						result.put(errorEntry.getKey(), billno+":"+errorEntry.getValue().getMessage());
						logger.info("validateBook error:{},{}", errorEntry.getKey(), errorEntry.getValue().getMessage());
					}
				}
			});
		} else if ("delete".equals(action)) {
			List<String> ids = new ArrayList<>(voucherPks.length);
			Set<Long> voucherPksSet = new HashSet<>(voucherPks.length);
			for (Long id : voucherPks) {
				ids.add(String.valueOf(id));
				voucherPksSet.add(id);
			}

			// Returns those ids still held by a distributed transaction; the message built below
			// reports that deleting them failed for that reason.
			List<String> lockedIds = TxCheckUtil.getLocked(ids);
			if (lockedIds.size() > 0) {
				Set<Long> voucherIds = lockedIds.stream().map(Long::valueOf).collect(Collectors.toSet());
				DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", "id,billno", new QFilter("id", "in",voucherIds).toArray());
				Map<Long,String> voucherBillnoMap = vouchers.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getString("billno")));
				for (String id : lockedIds) {
					Long removeId = Long.valueOf(id);
					// A locked voucher is taken out of the set so that it is reported once and not
					// passed to validateCancelBooks.
					voucherPksSet.remove(removeId);
					String voucherNo = voucherBillnoMap.getOrDefault(removeId, "");
					String error = ResManager.loadKDString("“%1$s”还在分布式事务中，删除失败。", "VoucherBookService_01", "fi-ai-common", new Object[0]);
					result.put(removeId, String.format(error, voucherNo));
					logger.info("validateBook error:【{}】,{}", removeId, error);
				}
			}
			Map<Long, Exception> errorResult = new HashMap<>();
			QFilter qFilter = new QFilter("id", "in", voucherPksSet);
			// Loads only the remaining, unlocked vouchers.
			DynamicObject[] voucherDeletes = BusinessDataServiceHelper.load("gl_voucher", "id,org.id,billno,period.enddate", new QFilter[] { qFilter });
			JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
			Map<Long, DynamicObject> vouvcherMap = Arrays.stream(voucherDeletes).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
			// The "delete" and "disable" operation keys pass true as the last argument of
			// validateCancelBooks; any other opkey passes false.
			boolean noNeedCheck = "delete".equals(opkey) || "disable".equals(opkey);
			// An empty map is passed where delete passes its map of vouchers that could not be
			// loaded.
			journalServiceAdapter.validateCancelBooks(vouvcherMap, errorResult, new HashMap<>(),noNeedCheck);
			
			if (errorResult.size() > 0) {
				Iterator<Map.Entry<Long, Exception>> voucherIds = errorResult.entrySet().iterator();
				while (voucherIds.hasNext()) {
					Map.Entry<Long, Exception> voucherId = voucherIds.next();
					// Cancel-side messages are stored as they are, without the billno prefix used
					// in the "book" branch.
					result.put(voucherId.getKey(), voucherId.getValue().getMessage());
					logger.info("validateCancelBooks error:{},{}", voucherId.getKey(), voucherId.getValue().getMessage());
				}
			}
		}
		logger.info("is end of validate result size :" + result.size());
		return result;
	}

	/**
	 * 获取已核销的凭证分录id
	 *
	 * @param voucherData
	 * @return
	 */
	public Map<Long, Set<Long>> getCheckedVoucherEntryIds(Map<Long, Collection<Long>> voucherData) {
		// Returns, per voucher id, the ids of its entries that already have checked bank journal
		// rows. Vouchers with no such rows are absent from the result.
		Set<Long> voucherIds = voucherData.keySet();
		Set<Long> voucherEntryIds = new HashSet<>(16);
		voucherData.values().forEach(voucherEntryIds::addAll);
		QFilter qFilter = new QFilter("ischeck", "=", "1");
		qFilter.and("sourcebillid", "in", voucherIds);
		// Voucher ids and entry ids are filtered as two independent "in" conditions, so any listed
		// entry id matching under any listed voucher id is returned.
		qFilter.and("sourcebillentryid", "in", voucherEntryIds);
		DynamicObjectCollection bankJournals = QueryServiceHelper.query("cas_bankjournal",
				"sourcebillid,sourcebillentryid",
				qFilter.toArray());
		// Groups rows by sourcebillid into a set of sourcebillentryid values, so duplicate journal
		// rows collapse.
		return bankJournals.stream().collect(
				Collectors.groupingBy(s -> s.getLong("sourcebillid"),
						Collectors.mapping(s -> s.getLong("sourcebillentryid"),
								Collectors.toSet())));
	}

	/**
	 * 审核
	 *
	 * @param voucherPks 需要登账的凭证
	 */
	public Set<DynamicObject> book(Long[] voucherPks) {
		// Shared by every batch process hands over, so it returns the failures of all batches
		// together.
		Set<DynamicObject> errorBooks = new HashSet<>();
		this.process(voucherPks, vouchers -> {
			JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
			VoucherBookJournalBuilder builder = new VoucherBookJournalBuilder();
			builder.setConsistency(this.isConsistency);
			// Only vouchers whose ischeck is "c", compared ignoring case, are booked. The others
			// in the batch are skipped and their cas_voucherbook rows are left untouched below.
			List<DynamicObject> voucherPksNew = vouchers.stream().filter(e -> e.getString("ischeck").equalsIgnoreCase("c"))
					.collect(Collectors.toList());
			Map<Long, Exception> errorResult = new HashMap<>();
			// validateBooks returns the journals built per voucher id and fills errorResult. The
			// builder also collects the source-bill info read further down.
			Map<Long, List<DynamicObject>> journalList =
					journalServiceAdapter.validateBooks(builder, voucherPksNew, errorResult);
			// errorResult is turned into records only after book has run with it.
			journalServiceAdapter.book(errorResult, journalList);
			List<DynamicObject> journals = new ArrayList<>(10);
			// validateBooks gives null when no voucher of the batch is left to book.
			if (journalList != null) {
				for (Map.Entry<Long, List<DynamicObject>> journal : journalList.entrySet()) {
					journals.addAll(journal.getValue());
				}
			}
			List<VoucherSourceBillInfo> voucherSourceBillInfoList = builder.getVoucherSourceBillInfoList();
			if (voucherSourceBillInfoList != null && !voucherSourceBillInfoList.isEmpty()) {
				// Groups the source-bill info by source name so that each callback service is
				// called once per batch, with every journal of that batch.
				Map<String, List<VoucherSourceBillInfo>> voucherSourceBills = voucherSourceBillInfoList.stream().collect(
						Collectors.groupingBy(VoucherSourceBillInfo::getSourceName));
				for (Map.Entry<String, List<VoucherSourceBillInfo>> voucherSourceBill:voucherSourceBills.entrySet()){
					ICallBackService callBackService = CallBackServiceFactory.getInstance().callBackBean(voucherSourceBill.getKey());
					// Source names without a registered callback bean are skipped silently.
					if (callBackService == null) {
						continue;
					}
					callBackService.updateBookDate(journals, voucherSourceBill.getValue());
				}
			}
			if (errorResult.size() > 0) {
				for (Map.Entry<Long, Exception> voucherId : errorResult.entrySet()) {
					// Each failure becomes a voucher-book record of business type "BOOK" built by
					// JournalServiceAdapter.getVoucherBook.
					errorBooks.add(JournalServiceAdapter.getVoucherBook(voucherId.getKey(),
							"KD", "BOOK", voucherId.getValue()));
				}
			}
			Set<Long> voucherIds = voucherPksNew.stream().map(voucher -> voucher.getLong("id"))
					.collect(Collectors.toSet());
			// Replaces the BOOK records of this batch's vouchers with errorBooks. Because
			// errorBooks is shared, it also holds the failures of earlier batches at this point.
			this.voucherBookSave(voucherIds, errorBooks, true);
		});
		return errorBooks;
	}

	/**
	 * 分批处理凭证：按凭证id顺序组装凭证及分录，
	 * 当全部分录读取完毕或单张凭证的分录数达到上限时，交给 service 处理一次
	 *
	 * @param voucherPks
	 * @param service
	 */
	private void process(Long[] voucherPks, VoucherProcessService service) {
		//根据凭证id查询凭证数据
		QFilter qFilterIds = new QFilter("id", "in", voucherPks);
		// Maps "voucherId_entryId" to the entry's assgrp. Its size equals the number of entries,
		// which is also the number of rows the dataset below returns.
		Map<String, DynamicObject> resultMap = getVoucherEntryIdMap(qFilterIds);
		// The final batch is handed over only when the row counter reaches this value, so it
		// relies on the dataset row count matching the entry count.
		int voucherSize = resultMap.size();
		logger.info("resultMap size:{}", voucherSize);
		DynamicObjectCollection voucherColl = new DynamicObjectCollection();
		// A value of 0 means that no voucher is currently being assembled, both at the start and
		// right after a batch is handed over.
		Long currentId = 0L;
		// Counts the entries of the voucher being assembled, not of the whole batch. It restarts
		// at 1 whenever a new voucher begins.
		int currentIndex = 1;
		int index = 0;
		DynamicObject glVoucherDy = null;
		//1.设置单次处理的分录条数上限，默认5000
		int MAX_BOOT_COUNT = 5000;
		//2.分录总条数大于100万时提升到20000
		if (resultMap.size() > 1000000) {
			// The threshold is compared with resultMap.size(), which counts entries and not
			// vouchers.
			MAX_BOOT_COUNT = 20000;
		}
		//6.3 设置查询的字段
		String cashAccountExt = voucherBookCashAccountExt(true);
		// When an extension field exists, it is appended as "entries.<field>" so that
		// buildVoucherEntry can read it from each row.
		String selectFields = EmptyUtil.isEmpty(cashAccountExt) ? SELECTFIELDSMORE : (SELECTFIELDSMORE + "," + cashAccountExt);
		try (DataSet vouchers = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucher"
				, selectFields, new QFilter[] { qFilterIds }, "id")) {
			for (Row voucher : vouchers) {
				index++;
				// Example with voucher A having 3 entries and voucher B having 2 (voucherSize 5).
				// Rows 1 to 3 build A. Row 4 moves A into voucherColl and starts B. Row 5 reaches
				// index 5, so B is added and [A, B] is handed over.
				if (!currentId.equals(voucher.getLong("id"))) {
					//当前id不等于上一个id
					if (currentId != 0) {
						//当前id不等于零即不是第一行
						voucherColl.add(glVoucherDy);
						// The finished voucher is added only when a new id appears, so every
						// voucher is complete before it joins the batch.
						currentIndex = 1;
					}
					//记录新的凭证id
					currentId = voucher.getLong("id");
					//6、凭证主表数据包装
					glVoucherDy = buildVoucher(voucher);
					//7、凭证分录数据包装
					buildVoucherEntry(voucher, glVoucherDy, resultMap);
				} else {
					//等于不做任何考虑，只做分录数+1
					currentIndex++;
					// Guards against having no header object yet before an entry is attached.
					if (glVoucherDy == null) {
						//6、凭证主表数据包装
						glVoucherDy = buildVoucher(voucher);
					}
					//7、凭证分录数据包装
					buildVoucherEntry(voucher, glVoucherDy, resultMap);
				}
				// A voucher reaching the cap is handed over early. With a cap of 5000, a voucher
				// with 12,000 entries travels as parts of 5000, 5000 and 2000 entries, each part
				// carrying the same voucher id.
				if (index == voucherSize || currentIndex >= MAX_BOOT_COUNT) {
					voucherColl.add(glVoucherDy);
					//8.凭证包装好之后置空操作
					currentId = 0L;
					currentIndex = 1;
					// voucherColl is cleared straight after this call, so the service must not
					// keep a reference to the collection itself.
					service.process(voucherColl);
					voucherColl.clear();
					// Because currentId is now 0, the next row always takes the new-id branch and
					// builds its header again. This object is therefore replaced before any entry
					// is added to it.
					glVoucherDy = buildVoucher(voucher);
				}
			}
		}
	}

	/**
	 * 6.构建凭证主表数据
	 *
	 * @param voucher
	 * @return
	 */
	private DynamicObject buildVoucher(Row voucher) {
		// Creates a new gl_voucher object holding only the header fields that the booking code
		// reads. Reference fields become stub objects that carry only the few properties copied
		// from the row.
		DynamicObject glVoucherDy = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
		//6.1 主表数据包装
		glVoucherDy.set("id", voucher.getLong("id"));
		glVoucherDy.set("billno", voucher.getString("billno"));
		//期间为字典类型，需要包装
		DynamicObject periodDy = BusinessDataServiceHelper.newDynamicObject("bd_period");
		periodDy.set("enddate", voucher.getDate("period.enddate"));
		glVoucherDy.set("period", periodDy);
		//单据类型字典类型，需要包装
		DynamicObject entityObjectDy = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
		//单据类型的编码需要用number
		entityObjectDy.set("number", voucher.getString("sourcebilltype.number"));
		glVoucherDy.set("sourcebilltype", entityObjectDy);
		DynamicObject bos_org = BusinessDataServiceHelper.newDynamicObject("bos_org");
		bos_org.set("id", voucher.getLong("org.id"));
		glVoucherDy.set("org", bos_org);
		//账簿类型为字典类型，只包装名称和 accounttype
		DynamicObject bd_accountbookstype = BusinessDataServiceHelper.newDynamicObject("bd_accountbookstype");
		bd_accountbookstype.set("name", voucher.getString("booktype.name"));
		bd_accountbookstype.set("accounttype", voucher.getString("booktype.accounttype"));
		glVoucherDy.set("booktype", bd_accountbookstype);
		//字符串类型不为字典类型可以直接set值
		glVoucherDy.set("sourcetype", voucher.getString("sourcetype"));
		//源单id
		glVoucherDy.set("sourcebill", voucher.getLong("sourcebill"));
		glVoucherDy.set("bizdate", voucher.getDate("bizdate"));
		glVoucherDy.set("bookeddate", voucher.getDate("bookeddate"));
		glVoucherDy.set("createtime", voucher.getDate("createtime"));
		glVoucherDy.set("ischeck", voucher.getString("ischeck"));
		//凭证类型为字典类型，需要包装
		DynamicObject vouchertypeDy = BusinessDataServiceHelper.newDynamicObject("gl_vouchertype");
		vouchertypeDy.set("name", voucher.getString("vouchertype.name"));
		glVoucherDy.set("vouchertype", vouchertypeDy);
		return glVoucherDy;
	}

	/**
	 * 7.凭证分录数据包装
	 *
	 * @param voucher
	 * @param glVoucherDy
	 * @param resultMap
	 */
	private void buildVoucherEntry(Row voucher, DynamicObject glVoucherDy, Map<String, DynamicObject> resultMap) {
		DynamicObjectCollection entries = glVoucherDy.getDynamicObjectCollection("entries");
		// Adds one entry per dataset row, so the voucher object collects its entries in the order
		// the rows arrive.
		DynamicObject entryDy = entries.addNew();
		//科目字典类型，需要包装
		DynamicObject bdAccountView = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
		bdAccountView.set("id", voucher.getLong("entries.account"));
		bdAccountView.set("isbank", voucher.getBoolean("entries.account.isbank"));
		bdAccountView.set("iscash", voucher.getBoolean("entries.account.iscash"));
		bdAccountView.set("iscashequivalent", voucher.getBoolean("entries.account.iscashequivalent"));
		bdAccountView.set("isjournal", voucher.getBoolean("entries.account.isjournal"));
		entryDy.set("account", bdAccountView);
		entryDy.set("id", voucher.getLong("entries.id"));
		//辅助项、核算维度
		String key = voucher.getLong("id") + "_" + voucher.getLong("entries.id");
		// Null when no entry with this key was loaded in getVoucherEntryIdMap.
		DynamicObject assgrp = resultMap.get(key);
		entryDy.set("assgrp", assgrp);
		//原币借方金额
		entryDy.set("debitori", voucher.getBigDecimal("entries.debitori"));
		//原币贷方金额
		entryDy.set("creditori", voucher.getBigDecimal("entries.creditori"));
		//本币贷方金额
		entryDy.set("creditlocal", voucher.getBigDecimal("entries.creditlocal"));
		//本币借方
		entryDy.set("debitlocal", voucher.getBigDecimal("entries.debitlocal"));
		//币别为字典类型，需要包装
		DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
		currency.set("id", voucher.getLong("entries.currency"));
		entryDy.set("currency", currency);
		//汇率
		entryDy.set("localrate", voucher.getBigDecimal("entries.localrate"));
		entryDy.set("edescription", voucher.getString("entries.edescription"));
		entryDy.set("ebizdate", voucher.getDate("entries.ebizdate"));
		//二开扩展的现金账户字段
		String cashAccountExt = voucherBookCashAccountExt(false);
		if (EmptyUtil.isNoEmpty(cashAccountExt)) {
			entryDy.set(cashAccountExt, voucher.get("entries." + cashAccountExt));
		}
	}

	/**
	 * 5、 查询凭证分录的辅助项、核算维度
	 *
	 * @param qFilterIds
	 * @return
	 */
	private Map<String, DynamicObject> getVoucherEntryIdMap(QFilter qFilterIds) {
		DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", SELECTFIELDS,
				new QFilter[] { qFilterIds });
		Map<String, DynamicObject> resultMap = new HashMap<>();
		for (DynamicObject voucher : vouchers) {
			// Keys combine voucher id and entry id, for example voucher 10 with entry 7 gives
			// "10_7", matching the key built in buildVoucherEntry.
			DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
			for (DynamicObject entry : entries) {
				String key = voucher.getLong("id") + "_" + entry.getLong("id");
				resultMap.put(key, entry.getDynamicObject("assgrp"));
			}
		}
		return resultMap;
	}

	/**
	 * 反审核
	 *
	 * @param voucherPks 需要反登账的凭证
	 * @throws Exception
	 */
	public Set<DynamicObject> delete(Long[] voucherPks) throws Exception {
		String queryProp = "id,org.id,billno,period.enddate,ischeck";
		// Restricts the loaded properties to the fields in queryProp.
		DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType("gl_voucher",
				Arrays.asList(queryProp.split(",")));
		DynamicObject[] vouchers = BusinessDataServiceHelper.load(voucherPks, subDataEntityType);
		Map<Long, DynamicObject> voucherMap = Arrays.stream(vouchers)
				.collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn, (e1, e2) -> e1));
		JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
		journalServiceAdapter.setConsistency(this.isConsistency);
		Set<DynamicObject> errorVcancelBooks = new HashSet<>();
		Map<Long, DynamicObject> voucherMapNew = new HashMap<>();
		Map<Long, Boolean> isNullVoucher = new HashMap<>();
		Map<Long, Exception> errorResult = new HashMap<>();
		for (Long voucherId : voucherPks) {
			DynamicObject voucher = voucherMap.get(voucherId);
			// A voucher that cannot be loaded still goes to validation, as a placeholder with
			// ischeck "b", and is flagged in isNullVoucher.
			if (voucher == null) {
				voucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
				voucher.set("id", voucherId);
				voucher.set("ischeck", "b");
				isNullVoucher.put(voucherId, true);
			}
			// Vouchers whose ischeck is exactly "c" are left out of cancellation. This is a
			// case-sensitive test, unlike the case-insensitive filter in book.
			if (!"c".equals(voucher.getString("ischeck"))) {
				voucherMapNew.put(voucherId, voucher);
			}
		}
		journalServiceAdapter.validateCancelBooks(voucherMapNew, errorResult, isNullVoucher, false);
		Set<Long> voucherIds = new HashSet<>(voucherMapNew.keySet());
		if (errorResult.size() > 0) {
			Iterator<Map.Entry<Long, Exception>> iterator = errorResult.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Long, Exception> voucherId = iterator.next();
				errorVcancelBooks.add(JournalServiceAdapter.getVoucherBook(voucherId.getKey(), "KD", "CANCELBOOK",
						voucherId.getValue()));
			}
			voucherMapNew.keySet().removeAll(errorResult.keySet());
		}
		List<Long> willDeleteData = new ArrayList<>(voucherMapNew.keySet());
		// Only vouchers that passed validation reach cancelBooks.
		journalServiceAdapter.cancelBooks(willDeleteData);
		this.voucherBookSave(voucherIds, errorVcancelBooks, false);
		return errorVcancelBooks;
	}

	/**
	 * 登账失败的状态
	 *
	 * @param voucherBooks
	 * @param isBook       true 审核或登账 false反审核或者删除
	 */
	@Deprecated
	public void voucherBookSave(Set<DynamicObject> voucherBooks, boolean isBook) {
		// Voucher ids come only from the records themselves, so old rows are cleared only for
		// vouchers that have a new record.
		Set<Long> voucherIds = voucherBooks.stream().map(p -> p.getLong("sourcebillid")).collect(Collectors.toSet());
		this.voucherBookSave(voucherIds, voucherBooks, isBook);
	}

	/**
	 * 登账失败的状态
	 *
	 * @param voucherIds
	 * @param voucherBooks 登账明细list
	 * @param isBook       true 审核或登账 false反审核或者删除
	 */
	public void voucherBookSave(Set<Long> voucherIds, Set<DynamicObject> voucherBooks, boolean isBook) {
		// TX.required joins an existing transaction or starts a new one. On failure it marks a
		// rollback, logs the exception and rethrows it to the caller.
		try (TXHandle tx = TX.required()) {
			try {
				if (!voucherIds.isEmpty()) {
					// Removes earlier records of the same business type for these vouchers before
					// saving the new failures, so a voucher that now succeeds ends with no record.
					DeleteServiceHelper.delete("cas_voucherbook", new QFilter[] {
							new QFilter("sourcebillid", "in", voucherIds),
							new QFilter("businesstype", "=", isBook ? "BOOK" : "CANCELBOOK") });
				}
				if (!voucherBooks.isEmpty()) {
					SaveServiceHelper.save(voucherBooks.toArray(new DynamicObject[0]));
				}
			} catch (Exception e) {
				tx.markRollback();
				logger.error(e);
				throw e;
			}
		}

	}

	/**
	 * 获取日记账关联的凭证号
	 *
	 * @param journals    日记账
	 * @param journalType cas_bankjournal 银行日记账
	 * @return
	 */
	public Map<DynamicObject, SourceNumber> getSourceNumbers(Collection<DynamicObject> journals,
			String journalType) {
		// 查询关联的凭证
		Map<DynamicObject, Collection<Long>> voucherJournalMap =
				new VoucherMatcher().findRelatedVouchers(journals, journalType);

		// Holds one SourceNumber per journal that VoucherMatcher returned, including journals
		// whose related vouchers can no longer be loaded.
		Map<DynamicObject, SourceNumber> result = new HashMap<>();
		// 查询唯一的凭证，某个凭证可能被多个会计分录关联
		Map<Long, DynamicObject> voucherMap = queryVouchers(voucherJournalMap);

		voucherJournalMap.forEach((journal, voucherPks) -> {
			List<String> voucherTypeNos = new ArrayList<>();
			List<String> voucherBillNos = new LinkedList<>();
			voucherPks.forEach(voucherPk -> {
				DynamicObject voucher = voucherMap.get(voucherPk);
				if (voucher != null) {
					String voucherType = voucher.getString("vouchertype.name");
					String voucherNumber = voucher.getString("billno");
					// Combines type name and number, for example type "Receipt" and billno "0001"
					// give "Receipt 0001", and several vouchers are joined with commas.
					String voucherTypeNumber = voucherType + " " + voucherNumber;
					voucherTypeNos.add(voucherTypeNumber);
					voucherBillNos.add(voucherNumber);
				}
			});
			String sourceBillType = journal.getString("sourcebilltype");
			SourceNumber sourceNumber = new SourceNumber();
			sourceNumber.setSourceType(sourceBillType);
			sourceNumber.setVoucherNo(String.join(",", voucherTypeNos));
			// For journals sourced from vouchers, the billno is the list of voucher numbers. For
			// other sources it is the journal's own sourcebillnumber.
			if ("gl_voucher".equals(sourceBillType)) {
				sourceNumber.setBillno(String.join(",", voucherBillNos));
			} else {
				sourceNumber.setBillno(journal.getString("sourcebillnumber"));
			}
			result.put(journal, sourceNumber);
		});
		return result;
	}

	/**
	 * 查询会计分录关联的凭证
	 */
	public Map<Long, DynamicObject> queryVouchers(Map<DynamicObject, Collection<Long>> voucherJournalMap) {
		// Loads each related voucher once even when several journals share it, and returns an
		// empty map when no journal has a related voucher.
		Map<Long, DynamicObject> voucherMap = new HashMap<>(50);
		List<Long> voucherPks = new LinkedList<>();
		voucherJournalMap.values().forEach(v -> voucherPks.addAll(v));
		if (voucherPks.isEmpty()) {
			return voucherMap;
		}
		Collection<Collection<Long>> values = voucherJournalMap.values();
		QFilter[] filters = null;
		if (null == values) {
			return voucherMap;
		}
		Set<Long> ids = new HashSet<>();
		// Null or empty id collections are skipped, and the set removes duplicate ids.
		values.stream().filter(t -> null != t && t.size() > 0).forEach(collection -> {
			collection.forEach(t -> ids.add(t));
		});
		filters = new QFilter("id", "in", ids).toArray();
		DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", "vouchertype.name,billno", filters);
		for (DynamicObject voucher: vouchers){
			// Keys use the loaded primary key cast to Long, which matches the ids that
			// VoucherMatcher returned.
			voucherMap.put((Long) voucher.getPkValue(), voucher);
		}
		return voucherMap;
	}

	/**
	 * 查询会计分录关联的凭证
	 */
	public Map<Long, DynamicObject> queryVouchers(Map<DynamicObject, Collection<Long>> voucherJournalMap, String fields) {
		Map<Long, DynamicObject> voucherMap = new HashMap<>(50);
		List<Long> voucherPks = new LinkedList<>();
		voucherJournalMap.values().forEach(v -> voucherPks.addAll(v));
		if (voucherPks.isEmpty()) {
			return voucherMap;
		}
		Collection<Collection<Long>> values = voucherJournalMap.values();
		QFilter[] filters = null;
		if (null == values) {
			return voucherMap;
		}
		Set<Long> ids = new HashSet<>();
		values.stream().filter(t -> null != t && t.size() > 0).forEach(collection -> {
			collection.forEach(t -> ids.add(t));
		});
		filters = new QFilter("id", "in", ids).toArray();
		// Loads only the caller's fields, so any field the caller reads later must be listed in
		// fields.
		DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", fields, filters);
		for (DynamicObject voucher: vouchers){
			voucherMap.put((Long) voucher.getPkValue(), voucher);
		}
		return voucherMap;
	}

	/**
	 * Must be called before book or delete for the value to reach the journal builder or adapter.
	 */
	public void setConsistency(boolean consistency) {
		this.isConsistency = consistency;
	}

	/**
	 * 获取二开扩展的凭证分录现金账户字段标识，withEntriesPrefix 为 true 时带 entries. 前缀
	 * @return 扩展字段标识，未扩展或不属于当前开发商时返回空串
	 */
	private String voucherBookCashAccountExt(boolean withEntriesPrefix) {
		// Asks the cashJournalBookExt extension point for a custom cash-account field on voucher
		// entries.
		PluginProxy<IJournalVoucherBookInterface> pluginProxy = PluginProxy.create(IJournalVoucherBookInterface.class, "kd.sdk.fi.cas.extpoint.journal.IJournalVoucherBookInterface.cashJournalBookExt");
		List<String> resultList = pluginProxy.callReplace(plugin -> plugin.cashJournalBookExt());

		// Only the first returned value is used.
		if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty(resultList.get(0))) {
			String extField = resultList.get(0);
			String isv = ISVService.getISVInfo().getId();
			logger.info("凭证登账 -- 凭证分录现金账户id二开扩展字段标识:{},开发商标识:{}", extField, isv);
			// The field is accepted only if it starts with the current ISV id; otherwise the
			// method returns an empty string.
			if (extField.startsWith(isv)) {
				return withEntriesPrefix ? "entries." + extField : extField;
			}
		}
		return "";
	}
}
