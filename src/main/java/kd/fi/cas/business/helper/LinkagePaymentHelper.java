/*
 * Decides whether a payment bill uses a linkage-payment settlement type and, if it does, finds its
 * inner and parent accounts in an enabled am_linkpayrelation record keyed by the payer bank
 * account and currency. setPayBillInnerAccountInfo is the entry point. It skips bills that already
 * have a parent account, then calls getInnerAccountInfo. That method checks isLinkagePayment
 * first, loads the relation and walks its entries, using isFilterBill to test each entry's
 * serialized condition against the bill.
 */
package kd.fi.cas.business.helper;

import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.entity.inneracct.LinkPayRelationMatch;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.util.ConditionFactory;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 联动支付 Helper
 */
public class LinkagePaymentHelper {

    /**
     * Settlement types in this set are never linkage payments, whatever their is_linkage_payment
     * flag says; only other types consult the flag.
     */
    private static final Set<String> settlementTypeList = Sets.newHashSet(
            SettleMentTypeEnum.MONEY.getValue(),
            SettleMentTypeEnum.PROMISSORY.getValue(),
            SettleMentTypeEnum.CHECK.getValue(),
            SettleMentTypeEnum.COLLECT.getValue(),
            SettleMentTypeEnum.DRAFT.getValue(),
            SettleMentTypeEnum.BUSINESS.getValue(),
            SettleMentTypeEnum.BANK.getValue(),
            SettleMentTypeEnum.VIRTUAL.getValue()
    );

    /**
     * 判断是不是联动支付结算方式
     */
    public static boolean isLinkagePayment(DynamicObject info) {
        DynamicObject settleType = info.getDynamicObject("settletype");
        boolean isLinkagePayment = false;
        // A bill with no settlement type yields false.
        if (settleType != null) {
            String settlementType = settleType.getString("settlementtype");
            if (!settlementTypeList.contains(settlementType)) {
                isLinkagePayment = settleType.getBoolean("is_linkage_payment");
            }
        }
        return isLinkagePayment;
    }

    /**
     * 获取内部账户
     *
     * @param payBill 付款单
     * @return LinkPayRelationMatch
     */
    public static LinkPayRelationMatch getInnerAccountInfo(DynamicObject payBill) {
        // Null here means the bill is not eligible at all, which differs from the empty match
        // returned at the end.
        if (!LinkagePaymentHelper.isLinkagePayment(payBill)) {
            return null;
        }

        DynamicObject payerAccountBank = payBill.getDynamicObject("payeracctbank");
        if (EmptyUtil.isEmpty(payerAccountBank)) {
            return null;
        }
        DynamicObject currency = payBill.getDynamicObject("currency");

        // A relation qualifies only if it has pay model "0", is enabled, and matches both the
        // payer bank account and the bill's currency.
        QFilter qFilter = new QFilter("entryentity.e_account", "=", payerAccountBank.getPkValue());
        qFilter.and("acctpaymodel", "=", "0");
        qFilter.and("enable", "=", true);
        qFilter.and("currency", "=", currency.getPkValue());

        DynamicObject linkPayRelation = BusinessDataServiceHelper.loadSingleFromCache(
                "am_linkpayrelation",
                "currency,entryentity,entryentity.e_internalacct,entryentity.e_parentacct,entryentity.e_default,entryentity.e_bank,entryentity.e_default,entryentity.e_datafilter,entryentity.e_datafilter_tag,entryentity.e_account",
                new QFilter[]{qFilter});

        // 根据条件获取规则
        if (EmptyUtil.isNoEmpty(linkPayRelation)) {
            DynamicObjectCollection entries = linkPayRelation.getDynamicObjectCollection("entryentity");
            boolean isMatchRule = false;
            DynamicObject innerAccount = null;
            DynamicObject parentAccount = null;

            // The relation may hold rows for other accounts, so only rows whose e_account equals
            // the payer bank are candidates.
            List<DynamicObject> entryList = entries.stream().filter(
                    o -> payerAccountBank.getPkValue().equals(o.getDynamicObject("e_account").getPkValue())).collect(Collectors.toList());

            // 按照默认排在前面
            entryList.sort(Comparator.comparing(t -> !t.getBoolean("e_default")));

            // Candidates arrive with default rows first, because the negated flag sorts false
            // before true and the stable sort keeps the rest in order. The loop stops at the first
            // row whose filter matches.
            for (DynamicObject entry : entryList) {
                // 数据过滤，判断是否符合条件
                // 检查高级过滤器
                String dataFilter;
                // 检查新筛选器
                if (StringUtils.isNotBlank(entry.getString("e_datafilter"))) {
                    // e_datafilter takes precedence; e_datafilter_tag is read only when it is
                    // blank.
                    dataFilter = entry.getString("e_datafilter");
                } else {
                    dataFilter = entry.getString("e_datafilter_tag");
                }
                // A blank filter matches any bill, so an unfiltered row wins as soon as it is
                // reached.
                isMatchRule = isFilterBill(dataFilter, payBill);
                // 获取第一个符合条件的就结束
                if (isMatchRule) {
                    innerAccount = entry.getDynamicObject("e_internalacct");
                    parentAccount = entry.getDynamicObject("e_parentacct");
                    break;
                }
            }

            // The fallback scans only the payer-account rows and takes the first
            // one flagged e_default. If there is none, both accounts stay null.
            if (!isMatchRule) {
                // 所有规则都未命中，那么取默认账户
                Optional<DynamicObject> entryOption = entryList.stream().filter(e -> e.getBoolean("e_default")).findFirst();

                DynamicObject entry = null;
                if (entryOption.isPresent()) {
                    entry = entryOption.get();
                }
                if (entry != null) {
                    innerAccount = entry.getDynamicObject("e_internalacct");
                    parentAccount = entry.getDynamicObject("e_parentacct");
                }
            }

            return new LinkPayRelationMatch(innerAccount, parentAccount);
        }
        // When no relation is found, the result is an empty match rather than null.
        return new LinkPayRelationMatch();
    }


    private static boolean isFilterBill(String filterStr, DynamicObject bill) {
        if (EmptyUtil.isEmpty(filterStr)) {
            return true;
        }
        // The filter is a JSON-serialized CRCondition. The bill is flattened to only the fields
        // the condition references, under the bill's entity name, and that plain object is
        // evaluated.
        CRCondition targetCondition= SerializationUtils.fromJsonString(filterStr, CRCondition.class);
        ConditionFactory conditionFactory = new ConditionFactory();
        conditionFactory.init(targetCondition, bill.getDataEntityType().getName());
        DynamicObject obj = conditionFactory.convertToPlainObject(bill, conditionFactory.getAllFields(targetCondition));

        return conditionFactory.isMatchCondition(obj);
    }

    /**
     * 将获取到的内部账户，挂载到付款单上
     *
     * @param payBill 付款单
     */
    public static void setPayBillInnerAccountInfo(DynamicObject payBill) {
        // 判断有没有母账户，有不再获取
        if (EmptyUtil.isNoEmpty(payBill.getDynamicObject("parentacct"))) {
            // An existing parent account is kept, and the inner account is left as is.
            return;
        }

        LinkPayRelationMatch innerAccountInfo = getInnerAccountInfo(payBill);

        // Both fields are written whenever a match object comes back, including the empty one,
        // whose values then replace what the bill held.
        if (innerAccountInfo != null) {
            payBill.set("inneraccount", innerAccountInfo.getInnerAccount());
            payBill.set("parentacct", innerAccountInfo.getParentAccount());
        }
    }
}
