/*
 * Splits the trading tax recorded on sales contracts, sales orders and finance receivable bills
 * across the entries of receipt bills, so each receipt entry carries the withheld (dkdj) and
 * self-declared (zxsb) tax that its amount covers. For each entry the code resolves a business
 * bill type, id and entry id, either from the header source bill or from the entry's core bill
 * fields. It then loads the tax records of those business bills, the business entry amounts, and
 * the amounts and split records of other saved receipt bills that point at the same business
 * entries. calTaxByEntry turns these into per-tax-code amounts, and copyTaxRecordByResults stores
 * them as new split records serialized into a map keyed by receipt entry id. That map lives in the
 * page cache for the form path and is returned for the batch paths, and calTaxByEntry reads it
 * back for later rows, so rows must be processed in order with each row's result stored before the
 * next.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.DataEntityDeserializerOption;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.scmc.taxc.TaxCalcTypeEnum;
import kd.bos.ext.scmc.taxc.TaxSourceEnum;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxServiceHelper;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxViewHelper;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.entity.tax.BillTaxRela;
import kd.fi.cas.entity.tax.EntryTaxResult;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 收款单交易税费分摊帮助类
 *
 */
public class TradingTaxHelper {
    /**
     * 代扣代缴
     */
    public static final String METHOD_HOLD_PAY = "dkdj";
    /**
     * 自行申报
     */
    public static final String METHOD_SELF_DECLARED = "zxsb";
    /**
     * 页面缓存key
     */
    public static final String TRADING_TAX_PAGE_CACHE_KEY = "tradingTax";
    /**
     * 未计算实收金额
     */
    public static final String TAX_NOT_CAL_ACT_AMOUNT = "taxNotCalActAmount";
    /**
     * 税费计算结果缓存key
     */
    public static final String SCMC_TAX_RESULT_CACHE_KEY = "taxresult";
    /**
     * 税费计算结果操作key
     */
    public static final String SCMC_TAX_RESULT_OP_KEY = "page_tracingtax_info";
    /**
     * 税码属性：进项
     */
    public static final String TAX_CODE_PROPERTY_JX = "jx";
    /**
     * 税码属性：销项
     */
    public static final String TAX_CODE_PROPERTY_XX = "xx";
    /**
     * 支持的核心业务单据类型
     */
    public static final Set<String> CORE_BILL_TYPE_SET = Stream.of(ClaimCoreBillTypeEnum.SALCONTRACT.getValue(),
                    ClaimCoreBillTypeEnum.SALORDER.getValue(), ClaimCoreBillTypeEnum.FINARBILL.getValue())
            .collect(Collectors.toSet());

    /**
     * 支持来源单据类型
     */
    public static final Set<String> SOURCE_BILL_TYPE = Stream.of(ClaimCoreBillTypeEnum.FINARBILL.getValue())
            .collect(Collectors.toSet());

    /**
     * 多租户业务单据类型
     */
    public static final Set<String> MULTI_TENANT_BILL_TYPE = Stream.of(ClaimCoreBillTypeEnum.SALCONTRACT.getValue(),
                    ClaimCoreBillTypeEnum.SALORDER.getValue())
            .collect(Collectors.toSet());

    /**
     * Recalculates a block of rows, from startRowIndex for size rows. With notCheckRecAmt true,
     * the not-calculated flag is set only for rows whose receivable amount is empty.
     */
    public static void callSelectCoreBillBackFillTradingTax(IFormView view, int startRowIndex, int size) {
        // 确认弹框不需要校验空值
        calculateTaxAndUpdateView(view, startRowIndex, size, true);
    }


    /**
     * 修改收款金额后计算税费
     *
     * @param view
     * @param rowIndex
     */
    public static void calTaxByRecAmount(IFormView view, int rowIndex) {
        // Passes false, so the not-calculated flag is put into the page cache for this row
        // whatever its amount is. calculateTaxAndUpdateView removes the flag again before
        // returning.
        calculateTaxAndUpdateView(view, rowIndex, 1, false);
    }

    /**
     * 手工清除原币税费
     *
     * @param view
     * @param rowIndex
     */
    public static void calRecAmountByClearTax(IFormView view, int rowIndex) {
        // 手工操作不需要校验实收金额
        calculateTaxAndUpdateView(view, rowIndex, 1, true);
    }

    /**
     * 查询并处理单据税费记录数据
     *
     * @param billTypeAndIdSetMap 单据类型和单据id集合的映射关系
     * @return 单据类型、业务单据id与税费记录集合的映射
     */
    public static Map<String, Map<Long, Set<DynamicObject>>> queryTradingTaxRecords(Map<String, Set<Object>> billTypeAndIdSetMap) {
        // The tenant is resolved once per call and reused for every bill type in the map.
        CtsyTenant tenant = BillTransXnyosCommon.getLoginTenant();
        boolean isMainTenant = BillTransXnyosCommon.isMainTenant(tenant);
        Map<String, Map<Long, Set<DynamicObject>>> billTypeAndTradingTaxMap = new HashMap<>(8);

        // Each bill type is queried separately, so one call can mix API results and service
        // results.
        billTypeAndIdSetMap.forEach((billType, billIdSet) -> {
            DynamicObject[] tradingTaxRecords;
            // 主租户调用接口查询
            if (isMainTenant && MULTI_TENANT_BILL_TYPE.contains(billType)) {
                // The remote API is used only when the login tenant is the main tenant and the
                // type is a sales contract or sales order. Every other case, including receipt
                // bills, goes through TradingTaxServiceHelper.
                tradingTaxRecords = queryTaxRecordsFromApi(tenant, billType, billIdSet);
            } else {
                // 其他情况直接查询
                tradingTaxRecords = TradingTaxServiceHelper.getTradingTaxRecords(billType, billIdSet, null,
                        "msbd_tradingtaxrecord");
            }
            // A null or empty result leaves the bill type out of the map entirely. Callers
            // therefore look it up through Optional or a null check rather than assuming the key
            // exists.
            if (EmptyUtil.isNoEmpty(tradingTaxRecords)) {
                // 按单据类型和业务单据id分组
                Arrays.stream(tradingTaxRecords)
                        .forEach(data -> billTypeAndTradingTaxMap.computeIfAbsent(billType, map -> new HashMap<>())
                                .computeIfAbsent(data.getLong("bizbillid"), set -> new HashSet<>()).add(data));
            }
        });
        // Shape is type → business bill id (from bizbillid) → records. Several records per bill
        // are expected, one per business entry.
        return billTypeAndTradingTaxMap;
    }

    /**
     * 通过接口查询税费记录
     *
     * @param tenant          当前租户
     * @param coreBillType    核心单据类型
     * @param coreBillIdSet   核心单据ID集合
     * @return 税费记录数组，无数据时为null
     */
    private static DynamicObject[] queryTaxRecordsFromApi(CtsyTenant tenant, String coreBillType, Set<Object> coreBillIdSet) {
        // Stays null when the API returns no data or an empty map, and queryTradingTaxRecords
        // treats that the same as an empty array.
        DynamicObject[] tradingTaxRecords = null;
        Map<String, Object> apiParam = new HashMap<>(8);
        apiParam.put("bizBillEntity", coreBillType);
        apiParam.put("billIDS", coreBillIdSet);
        apiParam.put("billEntryIDs", null);
        Map<String, Object> apiResMap = BillTransXnyosCommon.invokeApiXnyos(tenant,
                "/v2" + "/msbd" + "/fetchTradingTaxInfo", apiParam);
        // data为序列化后税费记录的json串
        String data = (String) apiResMap.get("data");
        // The response's data is a JSON object whose values are each one serialized tax record.
        // Its keys are not used here.
        if (EmptyUtil.isNoEmpty(data)) {
            Map<String, String> taxResultMap = SerializationUtils.fromJsonString(data, Map.class);
            if (taxResultMap != null && taxResultMap.size() > 0) {
                List<DynamicObject> taxRecordList = new ArrayList<>(10);
                taxResultMap.values().forEach(taxRecordStr -> {
                    // A fresh option is built for each record, and data-entity state is excluded
                    // so each record is rebuilt only from its field values.
                    DataEntityDeserializerOption option = new DataEntityDeserializerOption();
                    option.setIncludeDataEntityState(false);
                    taxRecordList.add((DynamicObject) DataEntitySerializer.deSerializerFromString(taxRecordStr,
                            EntityMetadataCache.getDataEntityType("msbd_tradingtaxrecord"), option));
                });
                // Records come back in the map's value order, which the grouping in
                // queryTradingTaxRecords does not depend on.
                tradingTaxRecords =  taxRecordList.toArray(new DynamicObject[0]);
            }
        }
        return tradingTaxRecords;
    }

    /**
     * 计算税费并更新单据界面
     *
     * @param view            单据操作界面
     * @param startRowIndex   开始行索引
     * @param size            分录数量
     * @param notCheckRecAmt 是否不需要判断实收金额输入为空
     */
    public static void calculateTaxAndUpdateView(IFormView view, int startRowIndex, int size, boolean notCheckRecAmt) {
        // When the page-cache switch is off, nothing is read or written, not even the page-cache
        // flags.
        if (!tradingTaxSwitch(view)) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObject bill = model.getDataEntity(true);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
        // 结束行边界值处理
        int endIndex = Math.min(startRowIndex + size, entries.size());
        // This copy is used only to test whether the block has any rows.
        DynamicObjectCollection selectedEntries = new DynamicObjectCollection();
        selectedEntries.addAll(entries.subList(startRowIndex, endIndex));
        // 选中分录为空不计算
        if (EmptyUtil.isNoEmpty(selectedEntries)) {
            // 获取全部的税金分摊信息缓存
            Map<String, String> taxResultCacheMap = getAllTaxResultMap(view);
            // 是否是来源单据带了业务单据信息
            boolean isSourceBillSupportTax = isSourceBillSupportTax(bill);
            // The first pass collects the rows that qualify and zeroes the rest. The second pass
            // computes tax for the collected rows only.
            List<Integer> needCalEntryIndexList = new ArrayList<>(entries.size());
            for (int i = startRowIndex; i < endIndex; i++) {
                DynamicObject currentEntry = entries.get(i);
                // A new row gets an id here, because the id is the cache key and is also what the
                // other-row tax lookup in calTaxByEntry matches on.
                long currentEntryId = ensureEntryId(currentEntry);
                // 重新计算前删除原来的缓存信息
                taxResultCacheMap.remove(String.valueOf(currentEntryId));
                BigDecimal recAmount = currentEntry.getBigDecimal("e_receivableamt");
                // With notCheckRecAmt false this condition is always true, so the flag is set for
                // every processed row. With true it is set only for rows whose receivable amount
                // is empty.
                if (!notCheckRecAmt || EmptyUtil.isEmpty(recAmount)) {
                    // 放入未计算实收标志
                    view.getPageCache().put(TAX_NOT_CAL_ACT_AMOUNT, Boolean.TRUE.toString());
                }
                // 单据信息齐全且收款金额不为空才需要计算
                if (isBillInfoComplete(bill, currentEntry) && !EmptyUtil.isEmpty(recAmount)) {
                    needCalEntryIndexList.add(i);
                    continue;
                }
                // 单据信息不齐或者收款金额为空，则税额赋值为0
                model.setValue("e_holdpaytax", BigDecimal.ZERO, i);
                model.setValue("e_selfdeclaredtax", BigDecimal.ZERO, i);
            }
            if (EmptyUtil.isNoEmpty(needCalEntryIndexList)) {
                // 需要计算税费的单据类型与单据id集合
                Map<String, Set<Object>> billTypeAndIdSetMap = new HashMap<>(8);
                // The full entry collection is passed, not just the block, so the query covers the
                // business bills of every row in the bill.
                processBillTypeAndIdSetMap(billTypeAndIdSetMap, bill, entries);
                // 查询业务单据税费记录数据
                Map<String, Map<Long, Set<DynamicObject>>> coreBillTradingTaxMap = queryTradingTaxRecords(billTypeAndIdSetMap);
                // 获取各业务单据分录的金额
                Map<String, BigDecimal> coreBillEntryAmountMap = getCoreBillCompareAmount(billTypeAndIdSetMap);
                // 其他收款单相同业务分录的金额
                Map<String, BigDecimal> otherRecAmountMap = new HashMap<>(16);
                // 收集其他收款单同一个业务分录的对应税金信息
                List<BillTaxRela> otherBillTaxRelaList = new ArrayList<>(10);

                // Only this bill is excluded from the search for other receipt bills. Both output
                // collections are filled here and then only read by calTaxByEntry.
                processOtherRecBillSameEntryData(Collections.singletonList(bill), otherRecAmountMap, otherBillTaxRelaList);
                // Rows run in ascending order, and each row's tax and cached record are written
                // before the next row. A later row of the same business entry sees earlier ones
                // through their tax fields and taxResultCacheMap.
                for (int i = startRowIndex; i < endIndex; i++) {
                    if (needCalEntryIndexList.contains(i)) {
                        DynamicObject currentEntry = entries.get(i);
                        // The id already exists, because ensureEntryId ran for this row in the
                        // first pass.
                        long currentEntryId = currentEntry.getLong("id");
                        if (!notCheckRecAmt) {
                            // 放入未计算实收标志
                            view.getPageCache().put(TAX_NOT_CAL_ACT_AMOUNT, Boolean.TRUE.toString());
                        }
                        // 取来源单据或核心业务单据信息
                        String billType = isSourceBillSupportTax ? bill.getString("sourcebilltype")
                                : currentEntry.getString("e_corebilltype");
                        Long billId = isSourceBillSupportTax ? bill.getLong("sourcebillid")
                                : currentEntry.getLong("e_corebillid");
                        Long billEntryId = isSourceBillSupportTax
                                ? currentEntry.getLong("e_sourcebillentryid")
                                : currentEntry.getLong("e_corebillentryid");
                        // Matches the record whose bizbillentryid equals the business entry id,
                        // within the records of that business bill.
                        Optional<DynamicObject> tradingTaxRecordOpt = findTradingTaxByEntryId(coreBillTradingTaxMap,
                                billType, billId, billEntryId);
                        // A business entry with no tax record gets zero tax and no cache entry.
                        if (!tradingTaxRecordOpt.isPresent()) {
                            // 没有找到税费记录则税额赋值0
                            model.setValue("e_holdpaytax", BigDecimal.ZERO, i);
                            model.setValue("e_selfdeclaredtax", BigDecimal.ZERO, i);
                            continue;
                        }
                        DynamicObject tradingTaxRecord = tradingTaxRecordOpt.get();
                        // 税费经过重新计算过滤掉之前已分摊的信息
                        List<EntryTaxResult> entryTaxResults = calTaxByEntry(bill, taxResultCacheMap, i, tradingTaxRecord,
                                coreBillEntryAmountMap, otherRecAmountMap, otherBillTaxRelaList);
                        // A tax entry contributes to only one of the two totals, chosen by its
                        // collection method. Summing each total over all results therefore gives
                        // the row's withheld and self-declared tax.
                        BigDecimal availableHoldPayTax = entryTaxResults.stream().map(EntryTaxResult::getHoldPayTax)
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        BigDecimal availableSelfDeclaredTax = entryTaxResults.stream().map(EntryTaxResult::getSelfDeclaredTax)
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        // 更新单据界面税额
                        model.setValue("e_holdpaytax", availableHoldPayTax, i);
                        model.setValue("e_selfdeclaredtax", availableSelfDeclaredTax, i);
                        // 税额均为0时不缓存分摊记录
                        if (availableHoldPayTax.compareTo(BigDecimal.ZERO) != 0
                                || availableSelfDeclaredTax.compareTo(BigDecimal.ZERO) != 0) {
                            // The copy is bound to this receipt bill and row, holds only the tax
                            // entries that received an amount, and is serialized under the row's
                            // entry id.
                            DynamicObject copyTaxRecord = copyTaxRecordByResults(bill, tradingTaxRecord,
                                    entryTaxResults, currentEntry, i);
                            cacheTaxResultMap(currentEntryId, copyTaxRecord, taxResultCacheMap);
                        }
                    }
                }
            }
            // An empty result removes the cache key instead of storing an empty JSON object.
            if (!taxResultCacheMap.isEmpty()) {
                // 缓存数据放入页面缓存中
                view.getPageCache().put(SCMC_TAX_RESULT_CACHE_KEY, SerializationUtils.toJsonString(taxResultCacheMap));
            } else {
                view.getPageCache().remove(SCMC_TAX_RESULT_CACHE_KEY);
            }
            // 刷新界面税费信息
            TradingTaxViewHelper.invokeRefreshTax(view);
        }
        // The not-calculated flag exists only for the length of this call.
        view.getPageCache().remove(TAX_NOT_CAL_ACT_AMOUNT);
    }

    /**
     * 计算税费
     *
     * @param billList 需要分摊的单据集合
     * @return 分录id与序列化分摊记录的映射
     */
    public static Map<String, String> calculateTax(List<DynamicObject> billList) {
        // The result maps each receipt entry id, as a string, to a serialized split record. The
        // caller owns it, and it is shared across all bills in billList.
        Map<String, String> taxResultMap = new HashMap<>(8);
        // 获取单据类型和id映射关系集合
        Map<String, Set<Object>> billTypeAndIdSetMap = getAllBillTypeAndIdSetMap(billList);
        // 查询业务单据税费记录数据
        Map<String, Map<Long, Set<DynamicObject>>> coreBillTradingTaxMap = queryTradingTaxRecords(billTypeAndIdSetMap);
        // With no tax record found, the method returns at once and leaves every bill unchanged,
        // including its head totals and local amounts.
        if (coreBillTradingTaxMap.isEmpty()) {
            // 没有分摊记录直接返回
            return taxResultMap;
        }
        // 获取各业务单据分录的金额
        Map<String, BigDecimal> coreBillEntryAmountMap = getCoreBillCompareAmount(billTypeAndIdSetMap);
        // 其他收款单相同业务分录的金额
        Map<String, BigDecimal> otherRecAmountMap = new HashMap<>(16);
        // 收集其他收款单同一个业务分录的对应税金信息
        List<BillTaxRela> otherBillTaxRelaList = new ArrayList<>(10);
        // Every bill in billList is excluded from the search for other receipt bills, because
        // bills in the same batch are handled through taxResultMap instead.
        processOtherRecBillSameEntryData(billList, otherRecAmountMap, otherBillTaxRelaList);
        for (DynamicObject bill : billList) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
            boolean isSourceBillSupportTax = isSourceBillSupportTax(bill);
            // Claim-sourced bills split by e_actamt plus discount and fee instead of
            // e_receivableamt, and are refilled by a different helper below.
            boolean isClaim = "cas_claimcenterbill".equals(bill.getString("sourcebilltype"));
            // The exchange rate defaults to 1, and the quotation falls back to
            // QuotationHelper.quoteType when the bill has none.
            BigDecimal exchangeRate = EmptyUtil.isNoEmpty(bill.getBigDecimal("exchangerate"))
                    ? bill.getBigDecimal("exchangerate")
                    : BigDecimal.ONE;
            String quotation = EmptyUtil.isNoEmpty(bill.getString("quotation"))
                    ? bill.getString("quotation")
                    : QuotationHelper.quoteType(bill);
            // A precision of 10 is used when the bill has no base currency.
            int round = EmptyUtil.isNoEmpty(bill.getDynamicObject("basecurrency"))
                    ? bill.getDynamicObject("basecurrency").getInt("amtprecision")
                    : 10;
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject currentEntry = entries.get(i);
                long currentEntryId = ensureEntryId(currentEntry);
                // 单据信息不齐直接跳过业务逻辑
                if (!isBillInfoComplete(bill, currentEntry)) {
                    continue;
                }
                // 取来源单据或核心业务单据信息
                String billType = isSourceBillSupportTax ? bill.getString("sourcebilltype")
                        : currentEntry.getString("e_corebilltype");
                Long billId = isSourceBillSupportTax ? bill.getLong("sourcebillid")
                        : currentEntry.getLong("e_corebillid");
                Long billEntryId = isSourceBillSupportTax
                        ? currentEntry.getLong("e_sourcebillentryid")
                        : currentEntry.getLong("e_corebillentryid");
                Optional<DynamicObject> tradingTaxRecordOpt = findTradingTaxByEntryId(coreBillTradingTaxMap,
                        billType, billId, billEntryId);
                if (!tradingTaxRecordOpt.isPresent()) {
                    continue;
                }
                DynamicObject tradingTaxRecord = tradingTaxRecordOpt.get();
                // 税费经过重新计算过滤掉之前已分摊的信息
                List<EntryTaxResult> entryTaxResults = calTaxByEntry(bill, taxResultMap, i, tradingTaxRecord,
                        coreBillEntryAmountMap, otherRecAmountMap, otherBillTaxRelaList);
                BigDecimal availableHoldPayTax = entryTaxResults.stream().map(EntryTaxResult::getHoldPayTax)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal availableSelfDeclaredTax = entryTaxResults.stream().map(EntryTaxResult::getSelfDeclaredTax)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                // 更新分录税额
                currentEntry.set("e_holdpaytax", availableHoldPayTax);
                currentEntry.set("e_selfdeclaredtax", availableSelfDeclaredTax);
                // 换算本币税额
                BigDecimal localHoldPayTax = QuotationHelper.callToCurrency(availableHoldPayTax, exchangeRate, quotation,
                        round);
                BigDecimal localSelfDeclaredTax = QuotationHelper.callToCurrency(availableSelfDeclaredTax, exchangeRate,
                        quotation, round);
                currentEntry.set("e_localholdpaytax", localHoldPayTax);
                currentEntry.set("e_localselfdeclaredtax", localSelfDeclaredTax);
                // 税额均为0时不缓存分摊记录
                if (availableHoldPayTax.compareTo(BigDecimal.ZERO) != 0
                        || availableSelfDeclaredTax.compareTo(BigDecimal.ZERO) != 0) {
                    DynamicObject copyTaxRecord = copyTaxRecordByResults(bill, tradingTaxRecord, entryTaxResults,
                            currentEntry, i);
                    cacheTaxResultMap(currentEntryId, copyTaxRecord, taxResultMap);
                }
            }
            // Local amounts on every entry and the header are cleared before the bill goes to
            // RecFillPropHelper. Claim-sourced bills go through calculateAmtByActamt, all others
            // through fillProp.
            entries.forEach(e -> {
                e.set("e_localamt", BigDecimal.ZERO);
                e.set("e_receivablelocamt", BigDecimal.ZERO);
            });
            bill.set("localamt", BigDecimal.ZERO);
            if (isClaim) {
                RecFillPropHelper.calculateAmtByActamt(bill);
            } else {
                RecFillPropHelper.fillProp(bill);
            }
            // Head totals are computed only after every entry's tax has been set, because
            // calHeadTax sums the entries and adjusts the last one.
            calHeadTax(bill, METHOD_HOLD_PAY);
            calHeadTax(bill, METHOD_SELF_DECLARED);
        }
        return taxResultMap;
    }

    /**
     * Passing null entries makes processBillTypeAndIdSetMap read each bill's own entry collection.
     */
    private static Map<String, Set<Object>> getAllBillTypeAndIdSetMap(List<DynamicObject> billList) {
        Map<String, Set<Object>> billTypeAndIdSetMap = new HashMap<>(8);
        billList.forEach(bill -> processBillTypeAndIdSetMap(billTypeAndIdSetMap, bill, null));
        return billTypeAndIdSetMap;
    }

    /**
     * Adds to the caller's map without clearing it. A null or empty entries argument falls back to
     * the bill's entries. For a supported source bill one header id is added; otherwise each entry
     * with complete core bill data adds its core bill id under its core bill type.
     */
    public static void processBillTypeAndIdSetMap(Map<String, Set<Object>> billTypeAndIdSetMap, DynamicObject bill,
                                                  DynamicObjectCollection entries) {
        if (EmptyUtil.isEmpty(entries)) {
            entries = bill.getDynamicObjectCollection("entry");
        }
        boolean isSourceBillSupportTax = isSourceBillSupportTax(bill);
        if (isSourceBillSupportTax) {
            String billType = bill.getString("sourcebilltype");
            Long billId = bill.getLong("sourcebillid");
            // A source bill with a blank type or a zero id adds nothing, even though its entries
            // may carry source entry ids.
            if (EmptyUtil.isNoEmpty(billType) && EmptyUtil.isNoEmpty(billId)) {
                billTypeAndIdSetMap.computeIfAbsent(billType, k -> new HashSet<>(8))
                        .add(billId);
            }
        } else {
            entries.forEach(e -> {
                String coreBillType = e.getString("e_corebilltype");
                Long coreBillId = e.getLong("e_corebillid");
                // 单据信息不齐直接跳过业务逻辑
                if (isCoreBillInfoComplete(e)) {
                    billTypeAndIdSetMap.computeIfAbsent(coreBillType, k -> new HashSet<>(8))
                            .add(coreBillId);
                }
            });
        }
    }

    /**
     * 红冲单据税费处理：按原单的分摊记录生成负数分摊记录，关联到新单据上
     *
     * @param newRecBill 新对象
     * @param oldRecBill 原单
     * @return 缓存数据
     */
    public static Map<String, String> dealHotRecBill(DynamicObject newRecBill, DynamicObject oldRecBill) {

        // The result uses the same shape as calculateTax: new receipt entry id to serialized split
        // record. It stays empty whenever the original has nothing to reverse.
        Map<String, String> taxResultMap = new HashMap<>(8);
        // 判断是否有分摊的税费
        if (EmptyUtil.isEmpty(oldRecBill.getBigDecimal("holdpaytax")) && EmptyUtil.isEmpty(oldRecBill.getBigDecimal("selfdeclaredtax"))) {
            return taxResultMap;
        }
        // Looks up the split records whose business bill is the original receipt bill itself, that
        // is, the records saved when that bill was split.
        Map<String, Set<Object>> recTypeAndIdSetMap = new HashMap<>(8);
        Set<Object> idSet = new HashSet<>(8);
        idSet.add(oldRecBill.getLong("id"));
        recTypeAndIdSetMap.put("cas_recbill", idSet);
        // 查询原单的分摊记录
        Map<String, Map<Long, Set<DynamicObject>>> tradingTaxMap = queryTradingTaxRecords(recTypeAndIdSetMap);
        // 没有查询到分摊记录
        if (tradingTaxMap.size() == 0){
            return taxResultMap;
        }
        long id = oldRecBill.getLong("id");
        // Both the type key and the bill's record set are checked, because queryTradingTaxRecords
        // omits a type that has no records.
        if (tradingTaxMap.get("cas_recbill") == null || EmptyUtil.isEmpty(tradingTaxMap.get("cas_recbill").get(id))) {
            return taxResultMap;
        }

        Set<DynamicObject> tradingTaxSet = tradingTaxMap.get("cas_recbill").get(id);
        DynamicObjectCollection oldRecEntries = oldRecBill.getDynamicObjectCollection("entry");
        DynamicObjectCollection newRecEntries = newRecBill.getDynamicObjectCollection("entry");
        // New and original entries are paired by position. The new bill must not have more entries
        // than the original, because the original list is indexed with the same index.
        for (int i = 0; i < newRecEntries.size(); i++) {
            DynamicObject currentEntry = newRecEntries.get(i);
            // The new entry must have an id before its result can be keyed and before
            // copyTaxRecordByResults writes it as bizbillentryid.
            long currentEntryId = ensureEntryId(currentEntry);
            DynamicObject oldRecEntry = oldRecEntries.get(i);
            if (EmptyUtil.isEmpty(oldRecEntry)){
                continue;
            }
            long oldEntryId = oldRecEntry.getLong("id");
            // 找到原分录对应的分摊记录
            Optional<DynamicObject> tradingTaxRecordOpt = tradingTaxSet.stream().filter(data -> EmptyUtil.isNoEmpty(data.getLong("bizbillentryid"))).filter(data -> oldEntryId == data.getLong("bizbillentryid")).findFirst();
            if (tradingTaxRecordOpt.isPresent()) {
                DynamicObject tradingTaxRecord = tradingTaxRecordOpt.get();
                List<EntryTaxResult> redEntryResults = new ArrayList<>();
                DynamicObjectCollection tradingTaxRecordEntries = tradingTaxRecord.getDynamicObjectCollection("tradingtaxrentry");
                for (DynamicObject tradingTaxRecordEntry : tradingTaxRecordEntries) {
                    DynamicObject taxCode = tradingTaxRecordEntry.getDynamicObject("taxcode");
                    if (EmptyUtil.isEmpty(taxCode)) {
                        continue;
                    }
                    String collectionMethod = taxCode.getString("collectionmethod");
                    // A null tax is treated as zero, and zero-tax entries are skipped.
                    BigDecimal originalTax = EmptyUtil.isNoEmpty(tradingTaxRecordEntry.getBigDecimal("tax"))
                            ? tradingTaxRecordEntry.getBigDecimal("tax")
                            : BigDecimal.ZERO;
                    if (originalTax.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    // 负数
                    BigDecimal negatedTax = originalTax.negate();
                    // 按征收方式赋负数税额
                    BigDecimal holdPayTax = METHOD_HOLD_PAY.equalsIgnoreCase(collectionMethod)
                            ? negatedTax : BigDecimal.ZERO;
                    BigDecimal selfDeclaredTax = METHOD_SELF_DECLARED.equalsIgnoreCase(collectionMethod)
                            ? negatedTax : BigDecimal.ZERO;
                    if (holdPayTax.compareTo(BigDecimal.ZERO) == 0
                            && selfDeclaredTax.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    redEntryResults.add(new EntryTaxResult(tradingTaxRecordEntry, holdPayTax, selfDeclaredTax));
                }
                if (!redEntryResults.isEmpty()) {
                    // The negative results are handed to copyTaxRecordByResults, which binds the
                    // copy to the new bill and row and writes amounts only on the tax entries it
                    // accepts.
                    DynamicObject copyTaxRecord = copyTaxRecordByResults(newRecBill, tradingTaxRecord, redEntryResults, currentEntry, i);
                    cacheTaxResultMap(currentEntryId, copyTaxRecord, taxResultMap);
                }
            }
        }
        return taxResultMap;
    }

    /**
     * 按业务单据分录的税费记录计算当前分录应分摊的税额
     *
     * @param bill                        收款单据
     * @param taxResultMap                分录id与已缓存分摊记录的映射
     * @param rowIndex                    当前分录行号
     * @param tradingTaxRecord            税费分摊记录
     * @param coreBillEntryAmountMap      业务单据分录金额
     * @param otherRecAmountMap           其他收款单相同分录的金额
     * @param otherBillTaxRelaList        其他收款单税金缓存数据
     * @return 分录分摊结果
     */
    public static List<EntryTaxResult> calTaxByEntry(DynamicObject bill, Map<String, String> taxResultMap, int rowIndex,
                                                     DynamicObject tradingTaxRecord, Map<String, BigDecimal> coreBillEntryAmountMap,
                                                     Map<String, BigDecimal> otherRecAmountMap, List<BillTaxRela> otherBillTaxRelaList) {
        // An empty result means no tax for the row. Callers sum it to zero.
        List<EntryTaxResult> results = new ArrayList<>();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");

        // rowIndex must be a valid index into the bill's entries.
        DynamicObject entry = entries.get(rowIndex);
        // 分录为空直接返回
        if (EmptyUtil.isEmpty(entry)) {
            return results;
        }
        // For claim-sourced bills the amount field is e_actamt, and discount and fee are added to
        // every amount compared below. Otherwise e_receivableamt alone is used.
        boolean isClaim = "cas_claimcenterbill".equals(bill.getString("sourcebilltype"));
        String entryAmountField = isClaim ? "e_actamt" : "e_receivableamt";
        BigDecimal entryAmount = entry.getBigDecimal(entryAmountField);
        // A row with no amount gets no tax.
        if (EmptyUtil.isEmpty(entryAmount)) {
            return results;
        }
        boolean isSourceBillSupportTax = isSourceBillSupportTax(bill);
        String billType = isSourceBillSupportTax ? bill.getString("sourcebilltype")
                : entry.getString("e_corebilltype");

        // The business entry id comes from the same place as in the callers, so it matches the
        // keys of the amount maps and of otherBillTaxRelaList.
        long billEntryId = isSourceBillSupportTax
                ? entry.getLong("e_sourcebillentryid")
                : entry.getLong("e_corebillentryid");

        // 相同业务单据分录的过滤条件
        Predicate<DynamicObject> sameCoreBillPredicate;
        // Rows of a source-bill receipt match only on source entry id, because the business type
        // comes from the shared header. Core-bill rows must match both the core type and the core
        // entry id.
        if (isSourceBillSupportTax) {
            sameCoreBillPredicate = e -> EmptyUtil.isNoEmpty(e.getLong("e_sourcebillentryid")) &&
                    e.getLong("e_sourcebillentryid") == billEntryId;
        } else {
            sameCoreBillPredicate = e -> EmptyUtil.isNoEmpty(e.getString("e_corebilltype")) &&
                    EmptyUtil.isNoEmpty(e.getLong("e_corebillentryid")) &&
                    StringUtils.equals(e.getString("e_corebilltype"), billType) &&
                    e.getLong("e_corebillentryid") == billEntryId;
        }

        // Keys have the form "type|entryId", for example "T|1001". The other-receipt amount key
        // adds the amount field, as in "T|1001|e_actamt", so the claim path and the normal path
        // read separate totals.
        String idxKey = billType + '|' + billEntryId;
        // A business entry missing from the amount map counts as amount zero. That sends the row
        // to the remainder branch below, because no total is less than zero... unless it is
        // negative.
        BigDecimal sourceBillEntryAmount = coreBillEntryAmountMap.getOrDefault(idxKey, BigDecimal.ZERO);
        BigDecimal otherRecBillEntryRecAmount = otherRecAmountMap.getOrDefault(
                idxKey + '|' + entryAmountField, BigDecimal.ZERO);
        // The received total counts this row plus the rows of the same business entry that already
        // carry tax. Rows without tax yet are left out, so their turn comes later.
        BigDecimal sameBillTotalRecAmount = BigDecimal.ZERO;
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject e = entries.get(i);
            if (sameCoreBillPredicate.test(e)) {
                // 1. 如果是当前的行需要累加
                // 2. 同业务分录的其他行已有税额才累加
                if (i == rowIndex
                        || EmptyUtil.isNoEmpty(e.getBigDecimal("e_holdpaytax"))
                        || EmptyUtil.isNoEmpty(e.getBigDecimal("e_selfdeclaredtax"))) {
                    sameBillTotalRecAmount = sameBillTotalRecAmount.add(e.getBigDecimal(entryAmountField));
                    if (isClaim) {
                        BigDecimal discountAmt = EmptyUtil.isNoEmpty(e.getBigDecimal("e_discountamt"))
                                ? e.getBigDecimal("e_discountamt") : BigDecimal.ZERO;
                        BigDecimal fee = EmptyUtil.isNoEmpty(e.getBigDecimal("e_fee"))
                                ? e.getBigDecimal("e_fee") : BigDecimal.ZERO;
                        sameBillTotalRecAmount = sameBillTotalRecAmount.add(discountAmt).add(fee);
                    }
                }
            }
        }
        // Amounts on other saved receipt bills for the same business entry, counted only when
        // those bills already carry tax, are added to the received total.
        sameBillTotalRecAmount = sameBillTotalRecAmount.add(otherRecBillEntryRecAmount);

        DynamicObject currency = tradingTaxRecord.getDynamicObject("currency");
        // Rounding uses the tax record's currency precision, or 10 when the record has no
        // currency.
        int round = EmptyUtil.isNoEmpty(currency) ? currency.getInt("amtprecision") : 10;

        BigDecimal currentIndexDiscountAmt = EmptyUtil.isNoEmpty(entry.getBigDecimal("e_discountamt"))
                ? entry.getBigDecimal("e_discountamt") : BigDecimal.ZERO;
        BigDecimal currentIndexFee = EmptyUtil.isNoEmpty(entry.getBigDecimal("e_fee"))
                ? entry.getBigDecimal("e_fee") : BigDecimal.ZERO;
        // This is the row's own share basis, the amount alone or, for claims, the amount plus
        // discount and fee.
        BigDecimal addFeeAmount = isClaim ? entryAmount.add(currentIndexDiscountAmt).add(currentIndexFee) : entryAmount;

        DynamicObjectCollection taxEntries = tradingTaxRecord.getDynamicObjectCollection("tradingtaxrentry");
        BigDecimal totalSourceBillEntryAmount;
        // For claims, the business entry amount is raised by all withheld tax on the record before
        // comparing. The received figure then has a matching basis: amount 1000 with 50 withheld
        // gives a threshold of 1050.
        if (isClaim) {
            BigDecimal holdTaxTotal = taxEntries.stream()
                    .filter(taxEntry -> {
                        DynamicObject taxCode = taxEntry.getDynamicObject("taxcode");
                        if (EmptyUtil.isEmpty(taxCode)) {
                            return false;
                        }
                        return StringUtils.equals(taxCode.getString("collectionmethod"), METHOD_HOLD_PAY);
                    })
                    .map(taxEntry -> taxEntry.getBigDecimal("tax")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Withheld entries with a null tax would make this reduce fail, so the record's
            // withheld tax values are assumed non-null.
            totalSourceBillEntryAmount = sourceBillEntryAmount.add(holdTaxTotal);
        } else {
            // Adding zero leaves the business entry amount unchanged for non-claim bills.
            totalSourceBillEntryAmount = sourceBillEntryAmount.add(BigDecimal.ZERO);
        }

        for (DynamicObject taxEntry : taxEntries) {
            // 不需要处理的税费分录跳过
            boolean handleTaxRecordEntry = isHandleTaxRecordEntry(taxEntry);
            if (!handleTaxRecordEntry) {
                continue;
            }
            long currentTaxEntryId = taxEntry.getLong("id");
            DynamicObject taxCode = taxEntry.getDynamicObject("taxcode");

            String collectionMethod = taxCode.getString("collectionmethod");
            // 代扣代缴/自行申报对应的分录税额字段
            String entryTaxField = METHOD_HOLD_PAY.equalsIgnoreCase(collectionMethod)
                    ? "e_holdpaytax"
                    : "e_selfdeclaredtax";

            long taxCodeId = taxCode.getLong("id");
            BigDecimal coreTax = taxEntry.getBigDecimal("tax");
            // 同一税码已分摊的税额总额
            BigDecimal sameTaxCodeTotalTax = taxEntries.stream()
                    .filter(e -> e.getLong("id") != currentTaxEntryId
                            && EmptyUtil.isNoEmpty(e.getDynamicObject("taxcode"))
                            && e.getDynamicObject("taxcode").getLong("id") == taxCodeId
                            && StringUtils.equals(TaxCalcTypeEnum.adv.name(), e.getString(
                            "taxcalcype")))
                    .map(e -> e.getBigDecimal("tax"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            coreTax = coreTax.add(sameTaxCodeTotalTax);
            // 收款总金额小于业务单据金额时按金额比例计算
            boolean useRateMethod = sameBillTotalRecAmount.compareTo(totalSourceBillEntryAmount) < 0;
            BigDecimal calTaxAmt;
            if (useRateMethod) {
                // 总税费*当前金额/业务单据金额
                if (totalSourceBillEntryAmount.compareTo(BigDecimal.ZERO) != 0) {
                    // Example: tax 60, row amount 400, business amount 1000, precision 2 gives 60
                    // × 400 / 1000 = 24.00. A zero business amount yields zero instead of dividing
                    // by zero.
                    calTaxAmt = coreTax.multiply(addFeeAmount)
                            .divide(totalSourceBillEntryAmount, round, RoundingMode.HALF_UP);
                } else {
                    calTaxAmt = BigDecimal.ZERO;
                }
            } else {
                // 剩余税额分摊：总税费减去本单其他行和其他收款单同业务分录已分摊的税额
                List<Long> sameSourceEntryIdList = IntStream.range(0, entries.size())
                        .filter(idx -> idx != rowIndex)
                        .mapToObj(entries::get)
                        .filter(sameCoreBillPredicate)
                        .filter(e -> EmptyUtil.isNoEmpty(e.getBigDecimal(entryTaxField)))
                        .map(e -> e.getLong("id"))
                        .collect(Collectors.toList());

                // Sums the same-code tax from the cached records of those rows. A row with tax but
                // no cached record contributes nothing here.
                BigDecimal sameBillTotalTax = getRecEntrySameBillTotalTaxWithCurrentRow(sameSourceEntryIdList, taxResultMap,
                        taxCodeId);
                // 其他收款单同一个业务分录的同税码税额
                BigDecimal otherBillSameCodeTotalTax = getOtherRecEntrySameBillTotalTax(otherBillTaxRelaList, billType,
                        billEntryId, taxCodeId);
                sameBillTotalTax = sameBillTotalTax.add(otherBillSameCodeTotalTax);
                // Example: tax 60 with 24 + 24 already split leaves 12.00. When more has already
                // been split than the code's tax, the row gets zero rather than a negative amount.
                calTaxAmt = coreTax.compareTo(sameBillTotalTax) >= 0
                        ? coreTax.subtract(sameBillTotalTax).setScale(round, RoundingMode.HALF_UP)
                        : BigDecimal.ZERO;
            }
            // A zero share adds no result, so copyTaxRecordByResults drops that tax entry from the
            // copy.
            if (calTaxAmt.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // 按征收方式赋值
            BigDecimal holdPayTax = METHOD_HOLD_PAY.equalsIgnoreCase(collectionMethod) ? calTaxAmt : BigDecimal.ZERO;
            BigDecimal selfDeclaredTax = METHOD_SELF_DECLARED.equalsIgnoreCase(collectionMethod) ? calTaxAmt : BigDecimal.ZERO;
            results.add(new EntryTaxResult(taxEntry, holdPayTax, selfDeclaredTax));
        }
        return results;
    }

    /**
     * 处理其它收款单相同来源的单据，查询其他收款单相同分录的金额以及对应的税费记录
     *
     * @param billList 计算分摊的收款单列表
     * @param otherRecAmountMap 其他收款单包含的来源相同分录的金额
     * @param otherBillTaxRelaList 其他收款单包含的来源相同分录的税费记录
     */
    private static void processOtherRecBillSameEntryData(List<DynamicObject> billList,
                                                         Map<String, BigDecimal> otherRecAmountMap, List<BillTaxRela> otherBillTaxRelaList) {
        // 缓存本次单据涉及的单据类型|分录id，用于过滤查询结果
        Set<String> cacheSet = new HashSet<>(16);

        // <b>key:</b> 来源单据类型或核心业务单据类型
        // <b>left:</b> 来源单据编号或核心业务单据编号
        // <b>right:</b> 来源单据id或核心业务单据id
        Map<String, Set<Pair<String, Long>>> billTypeAndBillSetMap = new HashMap<>(16);

        // These aliases (entryId, recAmt, actAmt, discountAmt, fee, holdPayTax, selfDeclaredTax)
        // are what the result loop below reads. Each query appends its own coreBillType and
        // coreBillEntryId aliases.
        String commonQueryFiled =
                "id,entry.id as entryId,entry.e_receivableamt as recAmt,entry.e_actamt as actAmt,entry.e_discountamt as discountAmt,entry.e_fee as fee," +
                        "entry.e_holdpaytax as holdPayTax,entry.e_selfdeclaredtax as selfDeclaredTax";

        // Collects two things from the bills being calculated: business bills (number and id) to
        // search for, and the "type|entryId" keys that a found row must match to be kept.
        for (DynamicObject bill : billList) {
            boolean isSourceBillSupportTax = isSourceBillSupportTax(bill);
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
            // A source-bill receipt registers its header source bill once, plus one key for each
            // entry that has a source entry id.
            if (isSourceBillSupportTax) {
                String billType = bill.getString("sourcebilltype");
                long billId = bill.getLong("sourcebillid");
                String billNo = bill.getString("sourcebillnumber");
                // The header pair is registered only when type, number and id are all present. The
                // entry keys are collected either way.
                if (EmptyUtil.isNoEmpty(billType) && EmptyUtil.isNoEmpty(billNo) && EmptyUtil.isNoEmpty(billId)) {
                    billTypeAndBillSetMap.computeIfAbsent(billType, k -> new HashSet<>(8)).add(
                            Pair.of(billNo, billId));
                }
                // 收集来源单据类型+来源分录id
                entries.stream()
                        .filter(e -> EmptyUtil.isNoEmpty(e.getLong("e_sourcebillentryid")))
                        .forEach(e -> cacheSet.add(billType + '|' + e.getLong("e_sourcebillentryid")));
            } else {

                // Core-bill receipts register one pair and one key per entry with complete core
                // data. The core bill number is what the entry query filters on.
                entries.forEach(e -> {
                    // 单据信息不齐直接跳过业务逻辑
                    if (isCoreBillInfoComplete(e)) {
                        billTypeAndBillSetMap.computeIfAbsent(e.getString("e_corebilltype"), k -> new HashSet<>(8))
                                .add(Pair.of(e.getString("e_corebillno"), e.getLong("e_corebillid")));

                        // 收集核心业务单据类型+核心业务单据分录id
                        cacheSet.add(e.getString("e_corebilltype") + '|' +
                                e.getLong("e_corebillentryid"));
                    }
                });
            }
        }

        // The bills being calculated are excluded so their own amounts are not counted twice. They
        // are handled through the entries passed to calTaxByEntry.
        Set<Long> excludeBillIds = billList.stream().map(b -> b.getLong("id")).collect(Collectors.toSet());

        List<DynamicObject> otherRecBillList = new ArrayList<>(10);
        billTypeAndBillSetMap.forEach((billType, billSet) -> {
            // 来源单据类型支持时按来源单据查询其他收款单
            if (SOURCE_BILL_TYPE.contains(billType)) {
                QFilter excludeSelf = new QFilter("id", "not in", excludeBillIds);
                QFilter sourceTypeFilter = new QFilter("sourcebilltype", "=", billType);
                QFilter sourceIdFilter = new QFilter("sourcebillid", "in", billSet.stream()
                        .map(Pair::getRight).collect(Collectors.toSet()));
                DynamicObjectCollection otherRecBills = QueryServiceHelper.query("cas_recbill",
                        commonQueryFiled +
                                ",sourcebilltype as coreBillType" +
                                ",entry.e_sourcebillentryid as coreBillEntryId",
                        new QFilter[]{excludeSelf, sourceTypeFilter, sourceIdFilter});
                if (EmptyUtil.isNoEmpty(otherRecBills)) {
                    otherRecBillList.addAll(otherRecBills);
                }
            }
            // 按核心业务单据查询其他收款单
            QFilter excludeSelf = new QFilter("id", "not in", excludeBillIds);
            QFilter coreBillNoFilter = new QFilter("entry.e_corebillno", "in", billSet.
                    stream().map(Pair::getLeft).collect(Collectors.toSet()));
            QFilter coreBillTypeFilter = new QFilter("entry.e_corebilltype", "=", billType);
            DynamicObjectCollection otherRecBills = QueryServiceHelper.query("cas_recbill",
                    commonQueryFiled +
                            ",entry.e_corebilltype as coreBillType" +
                            ",entry.e_corebillentryid as coreBillEntryId",
                    new QFilter[]{excludeSelf, coreBillNoFilter, coreBillTypeFilter});
            if (EmptyUtil.isNoEmpty(otherRecBills)) {
                otherRecBillList.addAll(otherRecBills);
            }
        });

        if (EmptyUtil.isNoEmpty(otherRecBillList)) {
            for (DynamicObject row : otherRecBillList) {
                // Only rows with a business entry id and some withheld or self-declared tax are
                // used. Other receipts that never received a split do not count toward amounts or
                // taxes.
                long coreBillEntryId = row.getLong("coreBillEntryId");
                //先判断分录的id是否为0,再判断分摊金额是不是有值才走下面逻辑
                if (!EmptyUtil.isNoEmpty(coreBillEntryId) || (EmptyUtil.isEmpty(row.getBigDecimal("holdPayTax"))
                        && EmptyUtil.isEmpty(row.getBigDecimal("selfDeclaredTax")))){
                    continue;
                }
                String billType = row.getString("coreBillType");
                String key = billType + '|' + coreBillEntryId;
                // Rows whose business entry is not referenced by the current bills are dropped,
                // even though the query returned them by bill number.
                if (cacheSet.contains(key)) {
                    BigDecimal actAmt = row.getBigDecimal("actAmt");
                    BigDecimal discountAmt = EmptyUtil.isNoEmpty(row.getBigDecimal("discountAmt"))
                            ? row.getBigDecimal("discountAmt") : BigDecimal.ZERO;
                    BigDecimal fee = EmptyUtil.isNoEmpty(row.getBigDecimal("fee")) ? row.getBigDecimal("fee") : BigDecimal.ZERO;
                    // The e_actamt total includes discount and fee, matching how calTaxByEntry
                    // counts claim rows. The e_receivableamt total uses the receivable amount
                    // alone.
                    actAmt = actAmt.add(discountAmt).add(fee);

                    // Amounts are merged per business entry and field, so several other receipts
                    // against one business entry add up under one key.
                    otherRecAmountMap.merge(key + '|' + "e_receivableamt",
                            row.getBigDecimal("recAmt"), BigDecimal::add);
                    otherRecAmountMap.merge(key + '|' + "e_actamt",
                            actAmt, BigDecimal::add);

                    // Each relation records the other receipt's bill and entry ids and the
                    // business entry it points to. Its tax record is attached below.
                    otherBillTaxRelaList.add(new BillTaxRela(row.getLong("id"), row.getLong("entryId"), billType, coreBillEntryId));
                }
            }
        }

        if (EmptyUtil.isNoEmpty(otherBillTaxRelaList)) {
            Map<String, Set<Object>> billTypeAndIdSetMap = new HashMap<>(8);
            Set<Long> otherRecIdSet = otherBillTaxRelaList.stream().map(BillTaxRela::getBillId)
                    .collect(Collectors.toSet());
            // 收款单不走多租户接口查询
            billTypeAndIdSetMap.put("cas_recbill", new HashSet<>(otherRecIdSet));
            Map<String, Map<Long, Set<DynamicObject>>> tradingTaxRecordMap = queryTradingTaxRecords(billTypeAndIdSetMap);
            Map<Long, Set<DynamicObject>> otherRecIdAndTaxRecordSetMap = tradingTaxRecordMap.get("cas_recbill");
            if (otherRecIdAndTaxRecordSetMap != null && otherRecIdAndTaxRecordSetMap.size() > 0) {
                // Each record goes to the first relation with the same receipt bill and entry id.
                // Relations with no match keep no record and are ignored by
                // getOtherRecEntrySameBillTotalTax.
                otherRecIdAndTaxRecordSetMap.forEach((recId, taxRecordSet) -> taxRecordSet.forEach(taxRecord -> {
                    long recEntryId = taxRecord.getLong("bizbillentryid");
                    Optional<BillTaxRela> first = otherBillTaxRelaList
                            .stream()
                            .filter(r -> r.getBillId() == recId.longValue() && r.getBillEntryId() == recEntryId)
                            .findFirst();
                    if (first.isPresent()) {
                        BillTaxRela rela = first.get();
                        rela.setTaxRecord(taxRecord);
                    }
                }));
            }
        }
    }

    /**
     * 获取相同业务分录其他行已分摊的税额总额
     *
     * @param sameSourceEntryIdList 相同业务分录的其他行
     * @param taxResultMap 缓存的所有行已分摊的税金记录
     *                                      用于获取已生成分摊记录行的已分摊税金信息
     * @param taxCodeId                     税码id
     * @return 相同业务分录已分摊税费总额
     */
    private static BigDecimal getRecEntrySameBillTotalTaxWithCurrentRow(List<Long> sameSourceEntryIdList,
                                                                        Map<String, String> taxResultMap, long taxCodeId) {
        // Deserializes only the cached records whose key is one of the given entry ids, using the
        // same stateless option as the API path.
        MainEntityType tracingTaxType = EntityMetadataCache.getDataEntityType(
                "msbd_tradingtaxrecord");
        DataEntityDeserializerOption option = new DataEntityDeserializerOption();
        option.setIncludeDataEntityState(false);
        List<DynamicObject> sameBillTaxRecordList = new ArrayList<>(10);
        for (Map.Entry<String, String> entryMap : taxResultMap.entrySet()) {
            String taxResultEntryId = entryMap.getKey();
            // Cache keys must be numeric strings for parseLong, and cacheTaxResultMap always
            // writes them that way.
            if (sameSourceEntryIdList.contains(Long.parseLong(taxResultEntryId))) {
                String taxRecordStr = entryMap.getValue();
                if (EmptyUtil.isNoEmpty(taxRecordStr)) {
                    DynamicObject taxRecord = (DynamicObject) DataEntitySerializer.deSerializerFromString(taxRecordStr,
                            tracingTaxType, option);
                    sameBillTaxRecordList.add(taxRecord);
                }
            }
        }
        // Adds the same-code tax from every entry of the matching records. With no matching rows
        // the result is zero.
        return sameBillTaxRecordList.stream()
                .flatMap(data -> data.getDynamicObjectCollection("tradingtaxrentry").stream())
                .filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("taxcode"))
                        && e.getDynamicObject("taxcode").getLong("id") == taxCodeId)
                .map(e -> e.getBigDecimal("tax"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Only relations for the same business type and entry id that have a tax record attached
     * contribute, and tax from their entries is summed per code like the in-bill case.
     */
    private static BigDecimal getOtherRecEntrySameBillTotalTax(List<BillTaxRela> otherBillTaxRelaList,
                                                               String billType, long billEntryId, long taxCodeId) {
        List<DynamicObject> sameBillTaxRecordList = otherBillTaxRelaList
                .stream()
                .filter(r -> r.getRelaBillType().equals(billType) && r.getRelaBillEntryId() == billEntryId)
                .filter(r -> EmptyUtil.isNoEmpty(r.getTaxRecord()))
                .map(BillTaxRela::getTaxRecord)
                .collect(Collectors.toList());
        return sameBillTaxRecordList.stream()
                .flatMap(data -> data.getDynamicObjectCollection("tradingtaxrentry").stream())
                .filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("taxcode"))
                        && e.getDynamicObject("taxcode").getLong("id") == taxCodeId)
                .map(e -> e.getBigDecimal("tax"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 获取业务单据分录金额
     *
     * @param billTypeAndIdSetMap 单据类型和单据id的映射关系
     * @return 单据类型|分录id与分录金额的映射
     */
    public static Map<String, BigDecimal> getCoreBillCompareAmount(Map<String, Set<Object>> billTypeAndIdSetMap) {
        // Returns "type|entryId" → business entry amount. The key is shared with calTaxByEntry and
        // processOtherRecBillSameEntryData.
        Map<String, BigDecimal> entryAmountMap = new HashMap<>(16);
        if (billTypeAndIdSetMap.size() == 0) {
            return entryAmountMap;
        }
        billTypeAndIdSetMap.forEach((billType, billIdObjSet) -> {
            // Ids are converted through toString, so the set may hold Long or String ids.
            Set<Long> billIdSet = billIdObjSet.stream()
                    .map(obj -> Long.valueOf(obj.toString()))
                    .collect(Collectors.toSet());
            QFilter qFilter = new QFilter("id", "in", billIdSet);
            // Sales contracts and sales orders compare against the entry's amountandtax, taken
            // from billentry.
            if (ClaimCoreBillTypeEnum.SALCONTRACT.getValue().equals(billType)
                    || ClaimCoreBillTypeEnum.SALORDER.getValue().equals(billType)) {
                // 取核心单据分录的价税合计
                CtsyTenant tenant = BillTransXnyosCommon.getLoginTenant();
                boolean isMainTenant = BillTransXnyosCommon.isMainTenant(tenant);
                // The main tenant reads these amounts through the remote API, and other tenants
                // query the bill directly.
                if (isMainTenant) {
                    // 主租户调用接口获取
                    Map<Long, BigDecimal> apiResultMap = queryCoreBillAmountFromApi(tenant, billType, billIdSet);
                    apiResultMap.forEach((k, v) -> {
                        // <b>key:</b> 业务单据类型|分录id
                        entryAmountMap.put(billType + '|' + k, v);
                    });
                } else {
                    // A null amount is stored as zero, and rows with a zero entry id are skipped.
                    DynamicObjectCollection coreBills = QueryServiceHelper.query(
                            billType,
                            "id,billentry.id as entryId,billentry.amountandtax as amount",
                            new QFilter[]{qFilter});
                    if (EmptyUtil.isNoEmpty(coreBills)) {
                        for (DynamicObject row : coreBills) {
                            long entryId = row.getLong("entryId");
                            BigDecimal amount = row.getBigDecimal("amount");
                            if (EmptyUtil.isNoEmpty(entryId)) {
                                entryAmountMap.put(billType + '|' + entryId, EmptyUtil.isNoEmpty(amount) ? amount : BigDecimal.ZERO);
                            }
                        }
                    }
                }
            } else if (ClaimCoreBillTypeEnum.FINARBILL.getValue().equals(billType)) {
                DynamicObjectCollection coreBills = QueryServiceHelper.query(billType,
                        "id,entry.id as entryId,entry.e_recamount as amount", new QFilter[]{qFilter});
                if (EmptyUtil.isNoEmpty(coreBills)) {
                    for (DynamicObject row : coreBills) {
                        long entryId = row.getLong("entryId");
                        BigDecimal amount = row.getBigDecimal("amount");
                        if (EmptyUtil.isNoEmpty(entryId)) {
                            entryAmountMap.put(billType + '|' + entryId, EmptyUtil.isNoEmpty(amount) ? amount : BigDecimal.ZERO);
                        }
                    }
                }
            }
        });
        return entryAmountMap;
    }

    /**
     * 通过接口获取核心业务单据分录价税合计
     *
     * @param tenant        当前租户
     * @param coreBillType  业务单据类型
     * @param coreBillIdSet 业务单据id集合
     * @return 分录id与价税合计的映射
     */
    private static Map<Long, BigDecimal> queryCoreBillAmountFromApi(CtsyTenant tenant,
                                                                    String coreBillType, Set<Long> coreBillIdSet) {
        // Returns entry id → amountandtax. It is empty when the API returns no data.
        Map<Long, BigDecimal> entryAmountMap = new HashMap<>(16);
        Map<String, Object> apiParam = new HashMap<>(8);
        apiParam.put("mainBillEntity", coreBillType);
        apiParam.put("mainBillIDs", coreBillIdSet);
        apiParam.put("mainBillEntryIDs", null);
        Map<String, Object> apiResMap = BillTransXnyosCommon.invokeApiXnyos(tenant, "/v2" + "/msbd" + "/fetchCoreBillAmountInfo",
                apiParam);
        String data = (String) apiResMap.get("data");
        if (EmptyUtil.isNoEmpty(data)) {
            // Keys of the response are entry id strings, and each value is a map with the entry's
            // fields. Entries with no amountandtax are skipped, and a non-numeric key would make
            // Long.valueOf throw.
            Map<String, Map<String, Object>> rawMap = SerializationUtils.fromJsonString(data, Map.class);
            if (rawMap != null) {
                rawMap.forEach((entryIdStr, entryRaw) -> {
                    if (entryRaw != null && EmptyUtil.isNoEmpty(entryRaw.get("amountandtax"))) {
                        Long entryId = Long.valueOf(entryIdStr);
                        // Converted through toString so any numeric JSON type is accepted.
                        entryAmountMap.put(entryId, new BigDecimal(entryRaw.get("amountandtax").toString()));
                    }
                });
            }
        }
        return entryAmountMap;
    }

    /**
     * 根据计算出来的分摊结果创建分摊记录对象
     *
     * @param bill              收款单对象
     * @param tradingTaxRecord  分摊记录
     * @param entryTaxResults   分摊分录结果集合
     * @param currentEntry      当前收款单分录
     * @param i                 当前分录序号
     * @return 新的分摊记录对象
     */
    public static DynamicObject copyTaxRecordByResults(DynamicObject bill,
                                                       DynamicObject tradingTaxRecord, List<EntryTaxResult> entryTaxResults, DynamicObject currentEntry, int i) {
        // Results are keyed by the id of the source tax entry, which is how the copy's entries are
        // matched before their ids are replaced.
        Map<Long, EntryTaxResult> taxEntryIdResultMap = new HashMap<>(entryTaxResults.size() * 2);
        for (EntryTaxResult result : entryTaxResults) {
            taxEntryIdResultMap.put(result.getTaxEntry().getLong("id"), result);
        }

        // The copy starts as a clone of the source record, and its header and entries are then
        // rebound to the receipt bill.
        DynamicObject copyTaxRecord = (DynamicObject) OrmUtils.clone(tradingTaxRecord,
                tradingTaxRecord.getDataEntityType(), true, false);
        // 生成新的主键
        long pk = DB.genGlobalLongId();
        copyTaxRecord.set("id", pk);
        // The bill number suffix is the zero-based row index, not the entry seq: row index 2 of
        // bill "R1" gives "R1_2".
        copyTaxRecord.set("billno", bill.getString("billno") + "_" + i);
        // 税费计算日期
        copyTaxRecord.set("taxcalcdate", new Date());
        // The business entity reference is built from this receipt bill's entity name.
        DynamicObject bizBillEntity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        bizBillEntity.set("id", bill.getDataEntityType().getName());
        // 业务单据实体
        copyTaxRecord.set("bizbillentity", bizBillEntity);
        // 业务单据编号
        copyTaxRecord.set("bizbillno", bill.getString("billno"));
        // 业务单据ID
        copyTaxRecord.set("bizbillid", bill.getLong("id"));
        // 业务分录标识
        copyTaxRecord.set("bizbillentry", "entry");
        // 业务分录序号
        copyTaxRecord.set("bizbillentryseq", currentEntry.getInt("seq"));
        // 业务分录Id
        copyTaxRecord.set("bizbillentryid", currentEntry.getLong("id"));

        // The copy takes the receipt bill's currency, not the business record's.
        copyTaxRecord.set("currency", bill.getDynamicObject("currency"));

        DynamicObjectCollection copyEntries = copyTaxRecord.getDynamicObjectCollection("tradingtaxrentry");
        // 递增起始序号
        int seq = 1;
        for (DynamicObject copyEntry : copyEntries) {
            // The original id must be read before the new id is set, because the result lookup
            // uses it.
            long sourceEntryId = copyEntry.getLong("id");
            copyEntry.set("id", DB.genGlobalLongId());
            copyEntry.set("seq", seq++);
            // 清空可抵扣、不可抵扣、已开票税额
            copyEntry.set("deductibletax", BigDecimal.ZERO);
            copyEntry.set("nondeductibletax", BigDecimal.ZERO);
            copyEntry.set("invoicedtax", BigDecimal.ZERO);
            // 新分摊记录来源
            copyEntry.set("taxsource", TaxSourceEnum.split);
            // The noadv check must run before taxcalcype is overwritten below, or no entry would
            // qualify.
            boolean handleTaxRecordEntry = isHandleTaxRecordEntry(copyEntry);
            // 有分摊结果的分录赋值税额，否则清空
            EntryTaxResult matchResult = taxEntryIdResultMap.get(sourceEntryId);
            if (matchResult != null && (handleTaxRecordEntry
                    || StringUtils.equals(TaxCalcTypeEnum.adv.name(), copyEntry.getString("taxcalcype")))) {
                DynamicObject taxCode = copyEntry.getDynamicObject(
                        "taxcode");
                if (EmptyUtil.isNoEmpty(taxCode)) {
                    String collectionMethod = taxCode.getString("collectionmethod");
                    // Writes the amount that matches the code's method. A reversal copy therefore
                    // carries the negative values it was given.
                    if (METHOD_HOLD_PAY.equalsIgnoreCase(collectionMethod)) {
                        copyEntry.set("tax", matchResult.getHoldPayTax());
                    } else if (METHOD_SELF_DECLARED.equalsIgnoreCase(collectionMethod)) {
                        copyEntry.set("tax", matchResult.getSelfDeclaredTax());
                    }
                }
            }else {
                // Entries without a result, or not eligible for splitting, get a null tax so that
                // the removal below drops them.
                copyEntry.set("tax", null);
            }
            // Every copied entry is marked adv. That keeps it from being split again and makes it
            // count toward same-code totals in calTaxByEntry.
            copyEntry.set("taxcalcype", TaxCalcTypeEnum.adv);
        }
        // 删除没有分摊的行
        copyEntries.removeIf(copyEntry -> EmptyUtil.isEmpty(copyEntry.getBigDecimal(
                "tax")));
        return copyTaxRecord;
    }

    /**
     * 页面缓存中的分摊功能开关
     *
     * @return 是否开启分摊
     */
    public static boolean tradingTaxSwitch(IFormView view) {
        // Only a cached "true", in any letter case, enables splitting. A missing or other value
        // disables it.
        String tradingTax = view.getPageCache().get(TRADING_TAX_PAGE_CACHE_KEY);
        return EmptyUtil.isNoEmpty(tradingTax) && Boolean.parseBoolean(tradingTax);
    }

    /**
     * 根据单据的组织、收款类型判断分摊开关
     *
     * @param bill 业务单据
     * @return true: 是, false: 否
     */
    public static boolean tradingTaxSwitch(DynamicObject bill) {
        // A bill with no org is never eligible.
        DynamicObject org = bill.getDynamicObject("org");
        if (EmptyUtil.isEmpty(org)) {
            return false;
        }
        DynamicObject recType = bill.getDynamicObject("receivingtype");
        // The receiving type must be present and flagged ispartreceivable.
        if (EmptyUtil.isEmpty(recType) || !recType.getBoolean("ispartreceivable")) {
            return false;
        }
        // The final decision for this org and entity comes from TradingTaxServiceHelper, checked
        // against the msbd_tradingtaxrecord entity.
        return TradingTaxServiceHelper.isEnableTracingTax(org, bill.getDataEntityType().getName(),
                "msbd_tradingtaxrecord");
    }

    /**
     * 取页面缓存中的所有分摊明细
     *
     * @param view 视图
     * @return 以分录id为关联的所有分摊明细
     */
    public static Map<String, String> getAllTaxResultMap(IFormView view) {
        // Returns a new empty map when nothing is cached, otherwise the deserialized map. Callers
        // change the returned map and must store it back themselves.
        String taxResult = view.getPageCache().get(SCMC_TAX_RESULT_CACHE_KEY);
        Map<String, String> taxResultMap = new HashMap<>(16);
        if (EmptyUtil.isNoEmpty(taxResult)) {
            taxResultMap = SerializationUtils.fromJsonString(taxResult, Map.class);
        }
        return taxResultMap;
    }

    /**
     * 汇总分录税额到单据头
     *
     * @param bill                收款单据
     * @param collectionMethod    征收方式 dkdj：代扣代缴，其他：自行申报
     */
    public static void calHeadTax(DynamicObject bill, String collectionMethod) {
        // Any method other than dkdj is treated as self-declared.
        String entryTaxField;
        String entryLocalTaxField;
        String headTaxField;
        String headLocalTaxField;
        if (METHOD_HOLD_PAY.equals(collectionMethod)) {
            entryTaxField = "e_holdpaytax";
            entryLocalTaxField = "e_localholdpaytax";
            headTaxField = "holdpaytax";
            headLocalTaxField = "localholdpaytax";
        } else {
            entryTaxField = "e_selfdeclaredtax";
            entryLocalTaxField = "e_localselfdeclaredtax";
            headTaxField = "selfdeclaredtax";
            headLocalTaxField = "localselfdeclaredtax";
        }
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
        // Empty entry values are skipped, so the head total is the sum of the values present.
        BigDecimal totalTax = entries.stream().map(e -> e.getBigDecimal(entryTaxField))
                .filter(EmptyUtil::isNoEmpty)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        bill.set(headTaxField, totalTax);
        // Head local tax is converted once from the original-currency total, rather than summed
        // from the entry local values.
        BigDecimal totalLocalTax = calLocalAmt(bill, totalTax);

        // With more than one entry, the last row's local tax becomes the head local total minus
        // the other rows' values. For example, 10.00 minus 3.33 and 3.33 gives 3.34, so the
        // entries always add up to the header. A single entry is left as it is.
        if (entries.size() > 1) {
            BigDecimal exceptLastRowTotalTax = entries.stream().limit(entries.size() - 1)
                    .map(o -> o.getBigDecimal(entryLocalTaxField))
                    .filter(EmptyUtil::isNoEmpty)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // 因为精度问题,最后一行本币税额取总额减去前n-1行
            entries.get(entries.size() - 1).set(entryLocalTaxField,
                    totalLocalTax.subtract(exceptLastRowTotalTax));
        }
        bill.set(headLocalTaxField, totalLocalTax);
    }

    /**
     * 计算本币金额
     *
     * @param bill   收款单据
     * @param amount 原币金额
     * @return 本币金额
     */
    public static BigDecimal calLocalAmt(DynamicObject bill, BigDecimal amount) {
        // Uses the same defaults as calculateTax: rate 1, quotation from
        // QuotationHelper.quoteType, and precision 10 without a base currency.
        BigDecimal exchangeRate = EmptyUtil.isNoEmpty(bill.getBigDecimal("exchangerate"))
                ? bill.getBigDecimal("exchangerate")
                : BigDecimal.ONE;
        String quotation = EmptyUtil.isNoEmpty(bill.getString("quotation"))
                ? bill.getString("quotation")
                : QuotationHelper.quoteType(bill);
        int round = EmptyUtil.isNoEmpty(bill.getDynamicObject("basecurrency"))
                ? bill.getDynamicObject("basecurrency").getInt("amtprecision")
                : 10;
        return QuotationHelper.callToCurrency(amount, exchangeRate, quotation, round);
    }

    /**
     * 确保业务单据分录有对应的ID
     *
     * @param entry 业务单据分录
     * @return 分录id
     */
    public static long ensureEntryId(DynamicObject entry) {
        // Entries without an id get a global id so they can serve as cache keys and as
        // bizbillentryid on split records before the bill is saved.
        long entryId = entry.getLong("id");
        if (EmptyUtil.isEmpty(entryId)) {
            entryId = DB.genGlobalLongId();
            // 分录没有id时生成新id
            entry.set("id", entryId);
        }
        return entryId;
    }

    /**
     * 判断单据分录是否符合分摊条件
     *
     * @param bill  单据对象
     * @param entry 单据分录
     * @return true: 是, false: 不是
     */
    public static boolean isBillInfoComplete(DynamicObject bill, DynamicObject entry) {
        // Source-bill receipts need a header source id and an entry source id. Everything else
        // falls back to the core bill check.
        if (isSourceBillSupportTax(bill)) {
            return EmptyUtil.isNoEmpty(bill.getLong("sourcebillid")) && EmptyUtil.isNoEmpty(
                    entry.getLong("e_sourcebillentryid"));
        }
        return isCoreBillInfoComplete(entry);
    }

    /**
     * 判断核心业务单据是否支持并且信息完整
     *
     * @param entry 单据分录
     * @return ture: 是, false：不是
     */
    public static boolean isCoreBillInfoComplete(DynamicObject entry) {
        // The core type must be one of the three supported types, and number, id and entry id must
        // all be present.
        String coreBillType = entry.getString("e_corebilltype");
        return EmptyUtil.isNoEmpty(coreBillType) && CORE_BILL_TYPE_SET.contains(coreBillType)
                && EmptyUtil.isNoEmpty(entry.getString("e_corebillno"))
                && EmptyUtil.isNoEmpty(entry.getLong("e_corebillid"))
                && EmptyUtil.isNoEmpty(entry.getLong("e_corebillentryid"));
    }

    /**
     * 判断单据的来源单据类型是否支持税费分摊
     *
     * @param bill 业务单据
     * @return true: 是, false: 不是
     */
    public static boolean isSourceBillSupportTax(DynamicObject bill) {
        // Only finance receivable source bills are supported, and that choice switches every id
        // lookup in this class between header source fields and entry core fields.
        return SOURCE_BILL_TYPE.contains(bill.getString("sourcebilltype"));
    }

    /**
     * 根据分录id查找分摊记录
     *
     * @param coreBillTradingTaxMap 单据类型、业务单据id与税费记录集合的映射
     * @param billType              业务单据类型
     * @param billId                业务单据id
     * @param billEntryId           业务单据分录id
     * @return 分摊对象
     */
    public static Optional<DynamicObject> findTradingTaxByEntryId(Map<String,
            Map<Long, Set<DynamicObject>>> coreBillTradingTaxMap, String billType, Long billId, Long billEntryId) {
        // billEntryId must be non-null, because it is compared directly. Missing type or bill keys
        // give an empty Optional, and with several matching records the first one found is
        // returned.
        return Optional.ofNullable(coreBillTradingTaxMap.get(billType))
                .map(tradingTaxMap -> tradingTaxMap.get(billId))
                .flatMap(tradingTaxSet -> tradingTaxSet.stream()
                        .filter(data -> EmptyUtil.isNoEmpty(data.getLong("bizbillentryid")))
                        .filter(data -> billEntryId.compareTo(
                                data.getLong("bizbillentryid")) == 0)
                        .findFirst()
                );
    }

    /**
     * 按征收方式汇总分摊对象中的税额
     *
     * @param tradingTaxRecord 分摊对象
     * @return 按征收方式分组的金额
     */
    public static Map<String, BigDecimal> extractTaxAmountByMethod(DynamicObject tradingTaxRecord) {
        // Groups the record's entries by their code's collection method, treating null tax as
        // zero. Entries without a tax code are ignored.
        return tradingTaxRecord.getDynamicObjectCollection("tradingtaxrentry")
                .stream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("taxcode")))
                .collect(Collectors.groupingBy(
                        e -> e.getDynamicObject("taxcode").getString("collectionmethod"),
                        Collectors.mapping(e -> e.getBigDecimal("tax"), Collectors.reducing(BigDecimal.ZERO,
                                amount -> EmptyUtil.isNoEmpty(amount) ? amount : BigDecimal.ZERO, BigDecimal::add))));
    }

    /**
     * 判断税费分录是否需要处理：仅处理未分摊、税码有效的代扣代缴或进项/销项的自行申报分录
     *
     * @param taxEntry 实体
     * @return 不为true不处理
     */
    public static boolean isHandleTaxRecordEntry(DynamicObject taxEntry) {
        // Entries already marked adv, or with any other calc type, are never handled.
        if (!StringUtils.equals(TaxCalcTypeEnum.noadv.name(), taxEntry.getString("taxcalcype"))) {
            return false;
        }
        DynamicObject taxCode = taxEntry.getDynamicObject("taxcode");
        if (EmptyUtil.isEmpty(taxCode)) {
            return false;
        }
        String collectionMethod = taxCode.getString("collectionmethod");
        // Only dkdj and zxsb codes are handled.
        if (!METHOD_HOLD_PAY.equalsIgnoreCase(collectionMethod)
                && !METHOD_SELF_DECLARED.equalsIgnoreCase(collectionMethod)) {
            return false;
        }
        String taxCodeProperty = taxCode.getString("taxcodeproperty");
        // Self-declared codes must also have the jx or xx property, while withheld codes are
        // accepted whatever their property.
        if (METHOD_SELF_DECLARED.equalsIgnoreCase(collectionMethod) && !TAX_CODE_PROPERTY_JX.equals(taxCodeProperty) &&
                !TAX_CODE_PROPERTY_XX.equals(taxCodeProperty)) {
            return false;
        }
        return true;
    }

    /**
     * 序列化分摊对象缓存起来
     * @param entryId 分录id
     * @param taxRecord 税费分摊对象
     * @param taxResultCacheMap 税费分摊缓存对象
     */
    public static void cacheTaxResultMap(long entryId, DynamicObject taxRecord, Map<String, String> taxResultCacheMap){
        // 加载完整的引用数据
        TradingTaxServiceHelper.loadCompleteObject(TradingTaxServiceHelper.buildRefLoader(),
                new DynamicObject[]{taxRecord});
        // 序列化分摊结果，以分录id为key缓存
        String serializedRecord = DataEntitySerializer.serializerToString(taxRecord,
                TradingTaxServiceHelper.buildSerializerOption());
        // The record is stored under the entry id as a string, and a later call for the same entry
        // replaces the earlier record.
        taxResultCacheMap.put(String.valueOf(entryId), serializedRecord);
    }
}
