/*
 * Matches the counterparty named on a bank transaction detail or a claim bill to customer,
 * supplier, organization or employee base data, then writes the match into the payer or payee
 * fields of a receipt or payment bill. The entry points load the source row through the bill's
 * sourcebillid. matchBaseData then picks a deal method by counterparty type. Each deal method
 * tries the counterparty bank account first, but only when ExtendConfigHelper enables it, and then
 * falls back to the name, first exact and then cleaned of spaces and symbols. Each deal method
 * returns a single id, the shared "999" sentinel for an ambiguous match, or null, and the caller
 * turns that into an error text or an update through updatePayRecId. The older overloads near the
 * end match by name and then by bank account, and they throw KDBizException instead of returning a
 * message.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.cas.extpoint.ruleenter.IRuleEnterBaseDataFilter;

public class ValidAndSetMatchInfoHelper {

    /**
     * Field list the older matching path reads from customer, supplier, organization and user
     * data; String.join with a single element returns that element unchanged.
     */
    private static final String BASE_SELECTOR = "id,name,number";
    /**
     * Sentinel returned instead of an id when more than one base-data row fits. Callers test it
     * with String equals, so only this String value counts as ambiguous, never a numeric id.
     */
    private static final String LARGETHANONCE_FLAG = "999";
    /**
     * Matches each run of whitespace, so replacing it with the empty string joins the words: "ABC
     * Co., Ltd." becomes "ABCCo.,Ltd.".
     */
    private static final String EMPTY_REGEX = "\\s+";
    /**
     * Applied after EMPTY_REGEX in every cleaning step. Continuing the example, "ABCCo.,Ltd."
     * becomes "ABCCoLtd", and a name made only of symbols cleans to the empty string.
     */
    private static final String SYMBOL_REGEX = "[^\\p{L}\\p{N}\\u4e00-\\u9fff]"; // 保留字母、数字、中文字符

    /**
     * 验证交易明细-交易伙伴信息&更新付款单、收款单、预收款单、预付款单-往来类型
     * @param returnOrgId 不为空时按该组织匹配，否则按交易明细的公司匹配
     * @return 错误信息，匹配成功时为空串
     */
    public static String validAndSetMatchInfo(DynamicObject bizDy, String eType, String thisType,
            boolean isThrowErr, Long returnOrgId) {
        // The other type has no base data to look up, so it succeeds without reading the source
        // row and leaves bizDy untouched.
        if (AsstActTypeEnum.OTHER.getValue().equals(eType)) {
            return "";
        }
        long sourcebillid = bizDy.getLong("sourcebillid");
        String sourceSelector = "id,billno,oppunit,company.id,oppBankNumber";
        QFilter sourceFilter = new QFilter("id", "=", sourcebillid);
        // The transaction detail is read by plain query and includes the counterparty bank number,
        // which the deal methods read from this same row for bank-account matching.
        DynamicObject transDetailDy = QueryServiceHelper.queryOne("bei_transdetail_cas",
                sourceSelector, new QFilter[] {sourceFilter});
        String oppUnitName = transDetailDy.getString("oppunit");
        Long companyId = transDetailDy.getLong("company.id");
        // An explicit org wins. For example, returnOrgId 100 on a detail of company 200 matches
        // base data visible to org 100, while a null or empty value falls back to 200.
        Long checkOrgId = EmptyUtil.isNoEmpty(returnOrgId) ? returnOrgId : companyId;
        return matchBaseData(bizDy, transDetailDy, eType, thisType, oppUnitName, checkOrgId, isThrowErr);
    }

    @Deprecated
    public static String validAndSetMatchInfo(DynamicObject bizDy, String eType, String thisType,
            boolean isThrowErr) {
        // Delegates with a null org, so matching always uses the detail's own company.
        return validAndSetMatchInfo(bizDy, eType, thisType, isThrowErr, null);
    }

    /**
     * Same flow as validAndSetMatchInfo but sourced from a claim bill: the org comes from the
     * bill's org.id, and there is no override parameter.
     */
    public static String validClaimNoticeInfo(DynamicObject bizDy, String eType, String thisType,
            boolean isThrowErr) {
        Long sourcebillid = bizDy.getLong("sourcebillid");
        String sourceSelector = "id,billno,oppunit,description,org.id,org";
        QFilter sourceFilter = new QFilter("id", "=", sourcebillid);
        DynamicObject transDetailDy = BusinessDataServiceHelper.loadSingle(
            "cas_claimcenterbill", sourceSelector, new QFilter[] {sourceFilter});
        String oppUnitName = transDetailDy.getString("oppunit");
        // A claim bill with no counterparty name is accepted as it is: an empty error is returned
        // and no payer or payee is set, even if a bank number could have matched.
        if (StringUtils.isBlank(oppUnitName)) {
            return "";
        }
        Long companyId = transDetailDy.getLong("org.id");
        return matchBaseData(bizDy, transDetailDy, eType, thisType, oppUnitName, companyId,
            isThrowErr);
    }

    /**
     * Central dispatcher. It picks the deal method for the counterparty type, then maps the result
     * to one of three outcomes: a multiple-match error, an empty string after updating bizDy, or a
     * not-exist error.
     */
    private static String matchBaseData(DynamicObject bizDy, DynamicObject transDetailDy,
                                        String eType, String thisType, String oppUnitName,
                                        Long companyId, boolean isThrowErr) {
        String errInfo = "";

        // Repeats the entry check, so the other type returns an empty message whichever entry
        // point reached here.
        if (AsstActTypeEnum.OTHER.getValue().equals(eType)) {
            return errInfo;
        }

        Object dealId = null;
        if (AsstActTypeEnum.CUSTOMER.getValue().equals(eType) || AsstActTypeEnum.SUPPLIER.getValue()
                .equals(eType)) {

            dealId = dealCustomerOrSupplier(eType, transDetailDy, oppUnitName, companyId);
        } else if (AsstActTypeEnum.COMPANY.getValue().equals(eType)) {
            dealId = dealBosOrg(transDetailDy, oppUnitName, companyId);
        } else if (AsstActTypeEnum.EMPLOYEE.getValue().equals(eType)) {
            dealId = dealBosUser(transDetailDy, oppUnitName, companyId);
        }
        // A type not listed above leaves dealId null and ends in the not-exist message below.
        String billno = transDetailDy.getString("billno");
        String name = AsstActTypeEnum.getName(eType);
        if (dealId != null) {
            // The sentinel is tested before the update, so an ambiguous result never reaches
            // updatePayRecId.
            if (LARGETHANONCE_FLAG.equals(dealId)) {
                return String.format(ResManager.loadKDString(
                        "交易明细（编号：%1$s）生单失败，系统根据对方信息匹配到多个“%2$s”%3$s基础资料，匹配结果不唯一。",
                        "CAS-E-647417", "fi-cas-business", new Object[0]), billno, oppUnitName,
                        name);
            }
            // Only a unique match reaches this point; bizDy is changed in memory and nothing here
            // saves it.
            updatePayRecId(dealId, bizDy, thisType, eType);
            return errInfo;
        }

        return String.format(ResManager.loadKDString(
                "交易明细（编号：%1$s）生单失败。原因：“%2$s”%3$s基础数据不存在。",
                "validatorMatchType_0", "fi-cas-business", new Object[0]), billno, oppUnitName,
                name);
    }




    /**
     * 默认实现为空，可通过实现kd.sdk.fi.cas.extpoint.ruleenter$IRuleEnterBaseDataFilter，拼接额外过滤条件
     *
     * @param baseFilter  传入原型的Filter，可通过baseFilter.and方式拼接额外的过滤条件
     * @param detail      在生单过程中 交易流水对象/交易明细/理赔单 每一条，对象与元数据一致
     * @param baseDataType 本次查找的基础资料类型
     */
    @SdkDeprecated
    public static void addBaseDataExtFilter(QFilter baseFilter, DynamicObject detail,
            String baseDataType) {
        // baseFilter is changed in place rather than returned, so each deal method calls this
        // before its first query that uses baseFilter. A null detail adds nothing.
        if (detail == null) {
            return;
        }

        PluginProxy<IRuleEnterBaseDataFilter> pluginProxy = PluginProxy.create(IRuleEnterBaseDataFilter.class, "kd.sdk.fi.cas.extpoint.ruleenter.IRuleEnterBaseDataFilter");
        // The extension receives the source row's id and the base-data type being searched, so one
        // extension can apply different conditions to customer, supplier, organization, user and
        // er_payeer lookups.
        List<QFilter> qFilters =  pluginProxy.callReplace(f -> f.getBaseDataExtQfilter(detail.getLong("id"),baseDataType));
        if(EmptyUtil.isNoEmpty(qFilters)){
            for (QFilter qFilter : qFilters) {
                // Null entries in the returned list are skipped, and an empty or null list leaves
                // baseFilter as it was.
                if(qFilter != null){
                    baseFilter.and(qFilter);
                }
            }
        }
    }


    /**
     * Returns a customer or supplier id, the ambiguity sentinel, or null. oppType serves as both
     * the base-data entity and the extension type, and only enabled rows with status C are
     * candidates.
     */
    public static Object dealCustomerOrSupplier(String oppType, DynamicObject detail, String matchingText, Long orgId) {
        QFilter baseFilter = new QFilter("enable", "=", "1");
        baseFilter.and("status", "=", "C");
        addBaseDataExtFilter(baseFilter, detail, oppType);
        // Bank-account matching runs only when the detail exists and the extend config turns it
        // on. A zero-row result here falls through to name matching below.
        if (EmptyUtil.isNoEmpty(detail) && ExtendConfigHelper.isEnableNoMatchAcc()) {
            String oppBankNumber = detail.getString("oppbanknumber");
            if (EmptyUtil.isNotEmpty(oppBankNumber)) {
                // queryBaseDataFromCache limits rows to those visible to orgId. The bank-entry
                // fields are loaded because later steps inspect every bank row of each candidate.
                Map<Object, DynamicObject> customerOrSupplierMap = BaseDataServiceHelper.queryBaseDataFromCache(oppType, orgId, new QFilter("entry_bank.bankaccount", "=", oppBankNumber).and(baseFilter), "id,name,entry_bank.accountname,entry_bank.bankaccount");
                List<DynamicObject> customerOrSupplier = customerOrSupplierMap.values().stream().collect(Collectors.toList());
                // Exactly one owner of the account wins outright, whatever name the detail
                // carries.
                if (EmptyUtil.isNoEmpty(customerOrSupplier) && customerOrSupplier.size() == 1) {
                    return customerOrSupplier.get(0).get("id");
                } else if (EmptyUtil.isNoEmpty(customerOrSupplier) && customerOrSupplier.size() > 1) {
                    // 根据名称查询资料,名称和对方银行账号都符合唯一一家资料
                    if (EmptyUtil.isNoEmpty(matchingText)) {
                        // name 对方全称名称
                        List<DynamicObject> filterNameData = customerOrSupplier.stream()
                                .filter(e ->
                                        e.getDynamicObjectCollection("entry_bank").stream()
                                                .anyMatch(b ->
                                                        oppBankNumber.equals(b.getString("bankaccount")) && matchingText.equals(b.getString("accountname"))))
                                .collect(Collectors.toList());
                        // The kept candidates have a bank row whose account and account name both
                        // equal the detail's values exactly; if only one candidate remains, it
                        // wins.
                        if (EmptyUtil.isNoEmpty(filterNameData) && filterNameData.size() == 1) {
                            return filterNameData.get(0).get("id");
                        }
                        // Several holders with identical account names are separated by their
                        // master-data name in matchCustomerSupplierName. That call may still
                        // return null or the sentinel, and its result is final.
                        if (filterNameData.size() > 1) {
                            return matchCustomerSupplierName(matchingText, filterNameData);
                        }
                        // With no exact account-name hit, both sides are cleaned and compared
                        // ignoring case. For example, detail text "abc co ltd" matches account
                        // name "ABC Co., Ltd." because they clean to "abccoltd" and "ABCCoLtd".
                        String cleanedString = matchingText.replaceAll(EMPTY_REGEX, "") // 去除空格
                            .replaceAll(SYMBOL_REGEX, ""); // 去除符号
                        List<DynamicObject> nameMatchList = customerOrSupplier.stream()
                                .filter(e ->
                                        e.getDynamicObjectCollection("entry_bank").stream()
                                                .anyMatch(b -> oppBankNumber.equals(b.getString("bankaccount")) &&
                                                        b.getString("accountname") != null && cleanedString.equalsIgnoreCase(b.getString("accountname").replaceAll(EMPTY_REGEX, "").replaceAll(SYMBOL_REGEX, ""))))
                                .collect(Collectors.toList());
                        if (EmptyUtil.isNoEmpty(nameMatchList) && nameMatchList.size() == 1) {
                            return nameMatchList.get(0).get("id");
                        }
                        if (EmptyUtil.isNoEmpty(nameMatchList) && nameMatchList.size() > 1) {
                            return matchCustomerSupplierName(matchingText, nameMatchList);
                        }
                        // When no account name fits even after cleaning, the master-data names of
                        // all owners of the account decide. A null result here does not fall back
                        // to the name query below.
                        return matchCustomerSupplierName(matchingText, customerOrSupplier);
                    } else {
                        // Several owners of the account with no name to tell them apart count as
                        // ambiguous.
                        return LARGETHANONCE_FLAG;
                    }
                }
            }
        }
        if (EmptyUtil.isNoEmpty(matchingText)) {
            // This exact-name lookup also runs when the bank step was disabled, found no owner, or
            // had a null detail.
            Map<Object, DynamicObject> customerOrSupplierMap = BaseDataServiceHelper.queryBaseDataFromCache(oppType, orgId, new QFilter("name", "=", matchingText).and(baseFilter), "id");
            List<DynamicObject> customerOrSupplier = customerOrSupplierMap.values().stream().collect(Collectors.toList());
            if (customerOrSupplier != null && customerOrSupplier.size() == 1) {
                return customerOrSupplier.get(0).get("id");
            } else if (EmptyUtil.isEmpty(customerOrSupplier)) {
                // 如果名称匹配取不到，则根据名称清洗规则开关配置后执行名称清洗后，进行名称匹配
                QFilter qFilter = new QFilter("number", "=", "fi.cas.clean.name");
                qFilter.and("enable", "=", "1");
                qFilter.and("configvalue", "=", "true");
                DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "id", qFilter.toArray());
                if (config != null) {
                    String cleanedString = matchingText.replaceAll(EMPTY_REGEX, "")
                        .replaceAll(SYMBOL_REGEX, "");
                    // The cleaned comparison runs in memory over every enabled row of the type
                    // that is visible to the org.
                    Map<Object, DynamicObject> oppTypeMap = BaseDataServiceHelper.queryBaseDataFromCache(oppType, orgId, baseFilter, "id,name");
                    if (oppTypeMap != null && oppTypeMap.size() > 0) {
                        // Rows with blank names are skipped, and case is ignored, so "Abc Ltd" and
                        // "ABC LTD." clean to "AbcLtd" and "ABCLTD" and match.
                        List<DynamicObject> nameMatchList = oppTypeMap.values().stream()
                                .filter(s -> EmptyUtil.isNotEmpty(s.getString("name")) && cleanedString.equalsIgnoreCase(s.getString("name").replaceAll(EMPTY_REGEX, "").replaceAll(SYMBOL_REGEX, "")))
                                .collect(Collectors.toList());
                        if (EmptyUtil.isNoEmpty(nameMatchList) && nameMatchList.size() == 1) {
                            return nameMatchList.get(0).get("id");
                        } else if (EmptyUtil.isNoEmpty(nameMatchList) && nameMatchList.size() > 1) {
                            return LARGETHANONCE_FLAG;
                        } else {
                            return null;
                        }
                    }
                }

            } else {
                //如果通过名称取出来的往来单位数大于1则提示多个
                return LARGETHANONCE_FLAG;
            }
        }

        // Reached with a blank name, or when the cleaning config is off, or when the type has no
        // rows for the org.
        return null;
    }

    /**
     * Resolves an organization id, either through the company that owns the counterparty bank
     * account (when enabled) or by organization name. Results follow the same id, sentinel or null
     * convention.
     */
    private static Object dealBosOrg(DynamicObject detail, String matchingText, Long orgId) {
        // 对方名称查询租户企业
        QFilter baseFilter = new QFilter("enable", "=", "1");
        addBaseDataExtFilter(baseFilter, detail, AsstActTypeEnum.COMPANY.getValue());
            if (EmptyUtil.isNoEmpty(detail) && ExtendConfigHelper.isEnableNoMatchAcc()) {
                String oppBankNumber = detail.getString("oppbanknumber");
                if (CasHelper.isNotEmpty(oppBankNumber)) {
                    // 根据对方账号匹配银行账户所属公司
                    QFilter accFilter = new QFilter("bankaccountnumber", "=", oppBankNumber);
                    // bd_accountbanks is searched by account number alone, without the base filter
                    // and without an org restriction.
                    Map<Object, DynamicObject> acctMap= BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "id,company.id",
                            accFilter.toArray());
                    List<DynamicObject> accountBanks = acctMap.values().stream().collect(Collectors.toList());
                    if (EmptyUtil.isNoEmpty(accountBanks) && accountBanks.size() == 1) {
                        DynamicObject accountBank = accountBanks.get(0);
                        // 校验操作组织权限是否与提取的银行账号的操作组织权限匹配
                        Set<Long> orgIds = AccountBankHelper.getUserAuthorityOrgs(accountBank.getLong("id"));
                        // The account must map to exactly one authority org. Several orgs give the
                        // sentinel and none gives null, and in both cases the name is never tried.
                        if(orgIds.size() == 1){
                            Long companyId = accountBank.getLong("company.id");
                            QFilter orgFilter = new QFilter("id", "=", companyId);
                            orgFilter.and(baseFilter);
                            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(
                                    "bos_org", "id",
                                    orgFilter.toArray());
                            // The owning company counts only if it passes the enable and extension
                            // filters; otherwise control drops to name matching.
                            if (EmptyUtil.isNoEmpty(org)) {
                                return companyId;
                            }
                        }else if(orgIds.size() > 1) {
                            return LARGETHANONCE_FLAG;
                        }else {
                            return null;
                        }
                    } else if(EmptyUtil.isNoEmpty(accountBanks) && accountBanks.size() > 1){
                        // Several accounts with the same number end the search with null, not the
                        // sentinel, so matchBaseData reports missing base data rather than an
                        // ambiguous match.
                        return null;
                    }
                }
            }

        // Name matching goes through queryBaseDataFromCache, so it counts only organizations that
        // are visible to orgId and pass the enable filter.
        if (CasHelper.isNotEmpty(matchingText)) {
            // 根据名称匹配
            Map<Object, DynamicObject> orgInfoMap = BaseDataServiceHelper.queryBaseDataFromCache("bos_org", orgId, new QFilter("name", "=", matchingText).and(baseFilter),
                    "id,name,number");
            List<DynamicObject> orgInfo = orgInfoMap.values().stream().collect(Collectors.toList());
            if (CasHelper.isNotEmpty(orgInfo) && orgInfo.size() == 1) {
                return orgInfo.get(0).get("id");
            } else if (CasHelper.isNotEmpty(orgInfo) && orgInfo.size() > 1) {
                return LARGETHANONCE_FLAG;
            }
        }
        return null;
    }

    /**
     * Resolves an employee user id, first from er_payeer rows, whose payer field points at the
     * user, and then by user name.
     */
    private static Object dealBosUser(DynamicObject detail, String matchingText, Long orgId) {

        if(EmptyUtil.isNoEmpty(detail) && ExtendConfigHelper.isEnableNoMatchAcc()) {
            String oppBankNumber = detail.getString("oppbanknumber");
            if(CasHelper.isNotEmpty(oppBankNumber)) {
                // 根据对方账号匹配收款人，人员只查员工
                QFilter payeerFilter = new QFilter("isemployee", "=", "1");
                payeerFilter.and("enable", "=", "1");
                payeerFilter.and("payeraccount", "=", oppBankNumber);
                // Extension filters receive "er_payeer" as the type here, and receive the employee
                // type only in the name step below.
                addBaseDataExtFilter(payeerFilter, detail, "er_payeer");
                // 和付款人关联只有一家付款人的情况返回
                // 查询员工收款人，没有多公司应用的条件，只用校验收款人只有一家付款人即可匹配人员
                Map<Object, DynamicObject> payeerMap = BusinessDataServiceHelper.loadFromCache(
                    "er_payeer", "id,payer,payeraccountname",
                        payeerFilter.toArray());
                // A single payee record returns its payer's id directly, without comparing the
                // account name.
                if (payeerMap != null && !payeerMap.isEmpty() && payeerMap.size() == 1) {
                    DynamicObject payeer = payeerMap.values().iterator().next();
                    if (EmptyUtil.isNoEmpty(payeer)) {
                        return payeer.getDynamicObject("payer").get("id");
                    }
                }else if(payeerMap != null && payeerMap.size()>1){
                    // Several payee records are narrowed by exact account name, and their payer
                    // ids go into a set. Two records for the same user, such as payer 42 twice,
                    // therefore still count as one match.
                    if(CasHelper.isNotEmpty(matchingText)){
                        //保存符合银行账号和账户名称的人员id
                        Set<Long> payeeIds = payeerMap.values().stream()
                                .filter(s -> matchingText.equals(s.getString("payeraccountname")))
                                .map(s -> s.getDynamicObject("payer").getLong("id"))
                                .collect(Collectors.toSet());
                        if(payeeIds.size()==1){
                            return payeeIds.iterator().next();
                        }else if(payeeIds.size()>1){
                            return LARGETHANONCE_FLAG;
                        }else{
                            return null;
                        }
                    }else {
                        // Several payee records with no name to choose by are ambiguous.
                        return LARGETHANONCE_FLAG;
                    }
                }
            }
        }

        if (CasHelper.isNotEmpty(matchingText)) {
            QFilter baseFilter = new QFilter("enable", "=", "1");
            addBaseDataExtFilter(baseFilter, detail, AsstActTypeEnum.EMPLOYEE.getValue());
            // The name query applies the enable and extension filters and limits users to those
            // visible to orgId.
            Map<Object, DynamicObject> userMap = BaseDataServiceHelper.queryBaseDataFromCache("bos_user", orgId, new QFilter("name", "=", matchingText).and(baseFilter), "id,name,number");
            // An empty or null map skips to the final null, meaning no employee was found.
            if (CasHelper.isNotEmpty(userMap)) {
                List<DynamicObject> user = userMap.values().stream().collect(Collectors.toList());
                if (user.size() == 1) {
                    return user.get(0).get("id");
                } else if (user.size() > 1) {
                    return LARGETHANONCE_FLAG;
                }
            }

        }
        return null;

    }

    /**
     * Writes the matched id into the payer side for "rec" and the payee side for "pay"; any other
     * thisType changes nothing.
     */
    private static void updatePayRecId(Object dealId, DynamicObject bizDy, String thisType, String eType) {
        // Both ids are compared as strings, so a Long id and the long field compare by value: Long
        // 123 and 123 both give "123". An unchanged id skips every write and the lookup.
        String pkValueString = dealId + "";
        if ("rec".equals(thisType)) {
            long payer = bizDy.getLong("payer");
            if (!pkValueString.equals(payer + "")) {

                // The type is written along with the id, because eType is also the entity name
                // used below to load the matched record.
                bizDy.set("payertype", eType);
                bizDy.set("payer", dealId);

                //更新信息
                DynamicObject baseData = QueryServiceHelper.queryOne(eType, "id,number,name", new QFilter("id", "=", dealId).toArray());
                if (bizDy.containsProperty("itempayer")) {
                    bizDy.set("itempayer", dealId);
                }
                if (bizDy.containsProperty("payername")) {
                    bizDy.set("payername", baseData.getString("name"));
                }
                if (bizDy.containsProperty("payernumber")) {
                    bizDy.set("payernumber", baseData.getString("number"));
                }
            }
        } else if ("pay".equals(thisType)) {
            long payee = bizDy.getLong("payee");
            if (!pkValueString.equals(payee + "")) {
                // The payee side copies the number and name but has no item-level field to update.
                bizDy.set("payeetype", eType);
                bizDy.set("payee", dealId);
                //更新信息
                DynamicObject baseData = QueryServiceHelper.queryOne(eType, "id,number,name", new QFilter("id", "=", dealId).toArray());
                if (bizDy.containsProperty("payeenumber")) {
                    bizDy.set("payeenumber", baseData.getString("number"));
                }
                if (bizDy.containsProperty("payeename")) {
                    bizDy.set("payeename", baseData.getString("name"));
                }
            }
        }
    }

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private ValidAndSetMatchInfoHelper() {
        throw new IllegalStateException("Utility class");
    }

    @SdkDeprecated
    public static void validAndSetMatchInfo(DynamicObject bizDy, String eType,
            String thisType) {
        // Older entry point that delegates to the seven-argument matchBaseData, which throws
        // KDBizException on failure instead of returning a message. It has no org override and no
        // check for the other type.
        long sourcebillid = bizDy.getLong("sourcebillid");
        String sourceSelector = "id,billno,oppunit,company.id,oppBankNumber";
        QFilter sourceFilter = new QFilter("id", "=", sourcebillid);
        DynamicObject transDetailDy = QueryServiceHelper
                .queryOne("bei_transdetail_cas", sourceSelector, new QFilter[]{sourceFilter});
        String oppUnitName = transDetailDy.getString("oppunit");
        String oppBankNumber = transDetailDy.getString("oppbanknumber");
        Long companyId = transDetailDy.getLong("company.id");
        matchBaseData(bizDy, transDetailDy, eType, thisType, oppUnitName, oppBankNumber, companyId);
    }

    /**
     * Claim-bill counterpart of the older entry point: a blank counterparty name returns silently,
     * and anything else either updates bizDy or throws.
     */
    public static void validClaimNoticeInfo(DynamicObject bizDy, String eType, String thisType) {
        Long sourcebillid = bizDy.getLong("sourcebillid");
        String sourceSelector = "id,billno,oppunit,description,org.id,org";
        QFilter sourceFilter = new QFilter("id", "=", sourcebillid);
        DynamicObject transDetailDy = BusinessDataServiceHelper.loadSingle(
                "cas_claimcenterbill", sourceSelector,
                new QFilter[]{sourceFilter});
        String oppUnitName = transDetailDy.getString("oppunit");
        if (StringUtils.isBlank(oppUnitName)) {
            return;
        }
        Long companyId = transDetailDy.getLong("org.id");
        String oppBankNumber = transDetailDy.getString("oppbanknumber");
        matchBaseData(bizDy, transDetailDy, eType, thisType, oppUnitName, oppBankNumber, companyId);
    }

    /**
     * Older matching order, name first and then bank account. Failure always throws, and an
     * unknown type does nothing.
     */
    private static void matchBaseData(DynamicObject bizDy,
                               DynamicObject transDetailDy, String eType, String thisType,
                               String oppUnitName, String oppBankNumber, Long companyId) {
        QFilter filter = new QFilter("name", "=", oppUnitName);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        if (AsstActTypeEnum.CUSTOMER.getValue().equals(eType) || AsstActTypeEnum.SUPPLIER
                .getValue()
                .equals(eType)) {
            DynamicObjectCollection customer = null;
            // With a blank name no query is made and customer stays null, which sends control to
            // the bank-account branch.
            if (StringUtils.isNotBlank(oppUnitName)) {
                customer = BaseDataServiceHelper
                        .queryBaseData(eType, companyId, filter.and(enableFilter).and(statusFilter),
                            String.join(",", BASE_SELECTOR));
            }
            if (customer != null && customer.size() == 1) {
                Object pkValue = customer.get(0).get("id");
                updatePayRecId(pkValue, bizDy, thisType);
            } else {
                if (StringUtils.isNotBlank(oppBankNumber)) {
                    QFilter accountBankFilter = new QFilter("entry_bank.bankaccount", "=",
                            oppBankNumber);
                    // If the name found nothing, search by bank account alone; if it found
                    // several, require both name and account to narrow them.
                    if (customer == null || customer.isEmpty()) {
                        customer = BaseDataServiceHelper
                                .queryBaseData(eType, companyId,
                                    accountBankFilter.and(enableFilter).and(statusFilter),
                                    "id,name,number");
                    } else {
                        customer = BaseDataServiceHelper
                                .queryBaseData(eType, companyId,
                                    filter.and(accountBankFilter).and(enableFilter).and(statusFilter),
                                    "id,name,number");
                    }
                    // Outcome of the second query: one row updates bizDy, none throws the
                    // not-exist error, and several throw the not-unique error.
                    if (customer.size() == 1) {
                        Object pkValue = customer.get(0).get("id");
                        updatePayRecId(pkValue, bizDy, thisType);
                    } else {
                        if (customer.isEmpty()) {
                            throwException(transDetailDy, thisType, AsstActTypeEnum.getName(eType));
                        } else {
                            throwException(transDetailDy, AsstActTypeEnum.getName(eType));
                        }
                    }
                } else {
                    // There is no unique name match and no bank number to fall back on.
                    throwException(transDetailDy, thisType, AsstActTypeEnum.getName(eType));
                }

            }

        } else if (AsstActTypeEnum.COMPANY.getValue().equals(eType)) {
            Object pkValue;
            if (!EmptyUtil.isEmpty(oppUnitName)) {
                // Only business organizations are accepted, and when several share the name, the
                // first loaded row is taken.
                QFilter isBizOrgFilter = new QFilter("isbizorg", "=", "1");
                DynamicObject[] org = BusinessDataServiceHelper
                    .load("bos_org", BASE_SELECTOR, new QFilter[] {filter, isBizOrgFilter,
                            enableFilter, statusFilter});
                if (org != null && org.length > 0) {
                    pkValue = org[0].getPkValue();
                } else {
                    // With no organization of that name, the counterparty bank account is tried
                    // through getPayRecId.
                    pkValue = getPayRecId(oppBankNumber);
                }
            } else {
                pkValue = getPayRecId(oppBankNumber);
            }
            if (pkValue == null) {
                throwException(transDetailDy, thisType, AsstActTypeEnum.COMPANY.getName());
            } else {
                updatePayRecId(pkValue, bizDy, thisType);
            }
        } else if (AsstActTypeEnum.EMPLOYEE.getValue().equals(eType)) {
            // Users are loaded by name with no org restriction, and the first row is taken if
            // several match.
            DynamicObject[] user = BusinessDataServiceHelper
                .load("bos_user", BASE_SELECTOR,
                    new QFilter[] {filter.and(enableFilter).and(statusFilter)});
            if (user.length == 0) {
                throwException(transDetailDy, thisType, AsstActTypeEnum.EMPLOYEE.getName());
            } else {
                Object pkValue = user[0].getPkValue();
                updatePayRecId(pkValue, bizDy, thisType);
            }
        }
    }

    /**
     * Sets only the payer or payee id and leaves type and display fields untouched. It uses the
     * same string comparison as the four-argument version.
     */
    private static void updatePayRecId(Object pkValue, DynamicObject bizDy,
            String thisType) {
        String pkValueString = pkValue + "";
        if ("rec".equals(thisType)) {
            long payer = bizDy.getLong("payer");
            if (!pkValueString.equals(payer + "")) {
                bizDy.set("payer", pkValue);
            }
        } else if ("pay".equals(thisType)) {
            long payee = bizDy.getLong("payee");
            if (!pkValueString.equals(payee + "")) {
                bizDy.set("payee", pkValue);
            }
        }
    }

    /**
     * Always throws. The not-exist message is filled in only for "rec" and "pay", so any other
     * thisType throws with an empty message.
     */
    private static void throwException(DynamicObject transDetailDy, String thisType,
            String name) {
        String oppUnitName = transDetailDy.getString("oppunit");
        String billno = transDetailDy.getString("billno");
        String errorMsg = "";
        if ("rec".equals(thisType) || "pay".equals(thisType)) {
            errorMsg = String
                    .format(ResManager
                                    .loadKDString("交易明细（编号：%1$s）生单失败。原因：“%2$s”%3$s基础数据不存在。",
                                            "validatorMatchType_0", "fi-cas-business",
                                            new Object[0]), billno, oppUnitName,
                            name);
        }
        throw new KDBizException(errorMsg);
    }

    /**
     * Always throws the not-unique message; it is used when several base-data rows fit both name
     * and account.
     */
    private static void throwException(DynamicObject transDetailDy, String name) {
        String oppUnitName = transDetailDy.getString("oppunit");
        String billno = transDetailDy.getString("billno");
        String errorMsg = String
                .format(ResManager
                                .loadKDString("交易明细（编号：%1$s）生单失败，原因：“%2$s”%3$s基础数据不存在唯一值。",
                                        "validatorMatchType_2", "fi-cas-business", new Object[0]),
                        billno, oppUnitName, name);
        throw new KDBizException(errorMsg);
    }

    /**
     * Maps a bank account number to its owning company id. Returns null when the number is blank,
     * no account in normal status has it, or the authority org count is not exactly one.
     */
    private static Object getPayRecId(String acctNum) {
        // 校验银行账号是否是单位账号，如果是则取出单位
        if (EmptyUtil.isEmpty(acctNum)) {
            return null;
        }
        DynamicObject[] banAcctList = BusinessDataServiceHelper
                .load("bd_accountbanks", "id,company", new QFilter[] {
                        new QFilter("bankaccountnumber", "=", acctNum),
                        new QFilter("acctstatus", "=",
                                BankAcctStatusEnum.NORMAL.getValue())});
        if (banAcctList == null || banAcctList.length == 0) {
            return null;
        }
        // Only the first loaded account is checked. One authority org returns that company's pk,
        // while zero or two return null.
        Set<Long> orgIds = AccountBankHelper.getUserAuthorityOrgs(banAcctList[0].getLong("id"));
        Object pkValue;
        if(orgIds.size() == 1){
            pkValue = banAcctList[0].getDynamicObject("company").getPkValue();
        }else {
            pkValue = null;
        }
        return pkValue;
    }

    /**
    * 先精准匹配，如微软(中国)有限公司，精准匹配就是根据：微软(中国)有限公司 进行名称匹配
    * 单次清洗匹配，清洗规则是 去除空格 和去除除中文、数字、字母外的其它字符，清洗后为微软中国有限公司，进行名称匹配
    */
    private static Object matchCustomerSupplierName(String matchingText, List<DynamicObject> basedataList) {
        // Exact name first: one hit returns its id and several return the sentinel; only zero hits
        // go on to cleaning.
        List<DynamicObject> nameExaMatchList = basedataList.stream()
                .filter(o -> matchingText.equals(o.getString("name")))
                .collect(Collectors.toList());
        if (nameExaMatchList.size() == 1) {
            return nameExaMatchList.get(0).get("id");
        }
        if (nameExaMatchList.size() > 1) {
            return LARGETHANONCE_FLAG;
        }
        // 如果名称匹配取不到，则根据名称清洗规则执行名称清洗后，进行名称匹配
        String cleanedString = matchingText.replaceAll(EMPTY_REGEX, "")
            .replaceAll(SYMBOL_REGEX, "");
        // Unlike the cleaned comparisons in dealCustomerOrSupplier, this one is case-sensitive, so
        // "ABC Ltd" and "abc ltd" do not match here.
        List<DynamicObject> cleanedNameMatchList = basedataList.stream()
                .filter(o -> cleanedString.equals(o.getString("name").replaceAll(EMPTY_REGEX, "")
                    .replaceAll(SYMBOL_REGEX, "")))
                .collect(Collectors.toList());
        if (cleanedNameMatchList.size() == 1) {
            return cleanedNameMatchList.get(0).get("id");
        }
        if (cleanedNameMatchList.size() > 1) {
            return LARGETHANONCE_FLAG;
        }
        // Null means neither the exact nor the cleaned name fit any candidate.
        return null;
    }
}
