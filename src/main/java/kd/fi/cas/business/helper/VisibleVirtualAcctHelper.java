/*
 * Builds QFilter conditions that keep or drop virtual bank accounts, virtual settlement types and
 * financial institutions whose bank category code equals VIRTUAL_BANK_CATE_NUMBER, for use in list
 * and query filtering. Most filters first run a query, collect the matching ids into a set and return
 * a "not in" condition. When nothing matches they return the always-true QFilter.of("1=1")
 * instead, so callers can always combine the result. The inner-account variants OR the isvirtual
 * condition with the condition from getInnerAccountFilterByOrgs, which covers only organizations
 * whose app parameters explicitly hide internal accounts. The two checkVirtualAcct overloads
 * answer the same question for a single category id or a single account object.
 */
package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description: 可见的虚拟账户
 */
public class VisibleVirtualAcctHelper {
    /**
     * Bank category code shared by every category-based filter here; checkVirtualAcct(Long)
     * compares against the same literal rather than this field.
     */
    private static final String VIRTUAL_BANK_CATE_NUMBER ="BC-9999";


    /**
     * 过滤掉银行类别编码为BC-9999的银行账户
     */
    public static QFilter virtualAcctQfNew(){
        // Only the first matching category id is used, so the returned condition excludes exactly
        // one category.
        DynamicObjectCollection col = QueryServiceHelper.query("bd_bankcgsetting", "id", new QFilter[]{new QFilter("number", "=",VIRTUAL_BANK_CATE_NUMBER)});
        if (EmptyUtil.isNoEmpty(col)){
            return new QFilter("bank.bank_cate.id", "!=", col.get(0).getLong("id"));
        }
        // When no category has this code there is nothing to exclude, so an always-true condition
        // is returned instead of null, letting callers and/or it without a check.
        return QFilter.of("1=1");
    }

    @SdkDeprecated
    public static QFilter virtualAcctQf(){
        return new QFilter("isvirtual", "=", "1");
    }

    /**
     * 过滤结算方式不等于“虚拟”
     */
    public static QFilter notVirtualSettleQf(){
        return new QFilter("settlementtype","!=",SettleMentTypeEnum.VIRTUAL.getValue());
    }

    /**
     * 过滤掉银行类别编码为BC-9999的金融机构
     */
    public static QFilter notVirtualBankQf(){
        // Unlike virtualAcctQfNew, every matching institution id is collected and excluded; for
        // example, ids 11 and 12 give "id not in (11, 12)".
        DynamicObjectCollection col = QueryServiceHelper.query("bd_finorginfo", "id", new QFilter[]{new QFilter("bank_cate.number", "=",VIRTUAL_BANK_CATE_NUMBER)});
        if (col.size()>0){
            Set<Object> collect = col.stream().map((Function<DynamicObject, Long>) v -> v.getLong("id")).collect(Collectors.toSet());
            return new QFilter("id", "not in", collect);
        }
        return QFilter.of("1=1");
    }

    /**
     * 只保留银行类别编码为BC-9999的金融机构
     */
    public static QFilter virtualBankQf(){
        // No query is run here, so the condition follows the bank_cate reference when the filter
        // is applied rather than using a precomputed id set.
        return new QFilter("bank_cate.number", "=",VIRTUAL_BANK_CATE_NUMBER);
    }
    
    /**
     * 银行类别编码为BC-9999的金融机构名称，每个名称及其“名称小计”都加单引号并以逗号分隔；没有时返回null
     */
    public static String getVirtualBank(){
        // Each institution adds two quoted entries: its name, and its name followed by the
        // localized subtotal word. For institutions A and B the result is
        // 'A','A<subtotal>','B','B<subtotal>', with no trailing comma because the last iteration
        // skips it.
        DynamicObjectCollection col = QueryServiceHelper.query("bd_finorginfo", "id,name", new QFilter[]{new QFilter("bank_cate.number", "=",VIRTUAL_BANK_CATE_NUMBER)});
        StringBuilder bankFilter = new StringBuilder();
        if (col.size()>0){
            for (int i = 0; i < col.size(); i++) {
                if (i ==col.size()-1){
                    //最后一个不需要加逗号
                    bankFilter = bankFilter.append('\'').append(col.get(i).getString("name")).append('\'').append(',');
                    bankFilter = bankFilter.append('\'').append(col.get(i).getString("name")).append(ResManager.loadKDString("小计", "VisibleVirtualAcctHelper_0", "fi-cas-business")).append('\'');
                    continue;
                }
                bankFilter = bankFilter.append('\'').append(col.get(i).getString("name")).append('\'').append(',');
                bankFilter = bankFilter.append('\'').append(col.get(i).getString("name")).append(ResManager.loadKDString("小计", "VisibleVirtualAcctHelper_0", "fi-cas-business")).append('\'').append(',');
            }
            return bankFilter.toString();
        }
        // Callers get null rather than an empty string when no such institution exists, so they
        // must check for it.
        return null;
    }

    /**
     * 过滤掉虚拟账户
     * 虚拟账户字段isvirtual=1表明为虚拟账户，不显示在可用的银行账户中
     */
    @SdkDeprecated
    public static QFilter notVirtualAcctQf(){
        // Ids are read at call time, so accounts flagged virtual after this call are not covered
        // by the returned condition.
        DynamicObjectCollection col = QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{new QFilter("isvirtual", "=", "1")});
        if (col.size()>0){
            Set<Object> collect = col.stream().map((Function<DynamicObject, Long>) v -> v.getLong("id")).collect(Collectors.toSet());
            return new QFilter("id", "not in", collect);
        }
        return QFilter.of("1=1");
    }

    /**
     * 过滤掉虚拟账户(选单界面)
     * 同时过滤内部账户：所属组织的CAS参数设置为不显示内部账户时，清理该组织的内部账户
     * 虚拟账户字段isvirtual=1表明为虚拟账户，不显示在可用的银行账户中
     */
    public static QFilter notVirtualAcctAndInnerAccountToBillQf(SetFilterEvent e,IFormView view,String accountBankName){
        //虚拟账户
        QFilter virtualQFilter = new QFilter("isvirtual", "=", "1");
        //内部账户
        QFilter innerAccountQFilter=innerAccountIsolateFilter(e,view);
        // innerAccountIsolateFilter returns null when there are no organizations or none of them
        // hides internal accounts; in that case only the virtual condition applies.
        if (null!=innerAccountQFilter){
            //合并条件
            virtualQFilter=virtualQFilter.or(innerAccountQFilter);
        }
        // One query fetches accounts that are either virtual or internal to a hiding organization.
        // Their ids are excluded on the caller-supplied field, so the same id list works for any
        // bill field that references a bank account.
        DynamicObjectCollection col = QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{virtualQFilter});
        if (col.size()>0){
            Set<Object> collect = col.stream().map((Function<DynamicObject, Long>) v -> v.getLong("id")).collect(Collectors.toSet());
            return new QFilter(accountBankName, "not in", collect);
        }
        return QFilter.of("1=1");
    }
    /**
     * 过滤掉虚拟账户(查询字段值)
     * 同时过滤内部账户：所属组织的CAS参数设置为不显示内部账户时，清理该组织的内部账户
     * 虚拟账户字段isvirtual=1表明为虚拟账户，不显示在可用的银行账户中
     */
    public static QFilter notVirtualAcctAndInnerAccountToBillQf(List<Long> orgIds,String accountBankName){
        // Same exclusion as the SetFilterEvent overload, but the organizations come from the
        // caller instead of the list's main-org filter or the user's permissions.
        DynamicObjectCollection accts=getVirtualAcctOrInnerAcct(orgIds);
        if (accts.size()>0){
            // Ids are read with get rather than getLong, so the set holds whatever type the query
            // returned.
            Set<Object> collect = accts.stream().map((Function<DynamicObject, Object>) v -> v.get("id")).collect(Collectors.toSet());
            return new QFilter(accountBankName, "not in", collect);
        }
        return QFilter.of("1=1");
    }

    /**
     * Returns only ids. An empty collection means no account is virtual and none of the given
     * organizations hides internal accounts.
     */
    public static  DynamicObjectCollection getVirtualAcctOrInnerAcct(List<Long> orgIds) {
        //虚拟账户
        QFilter virtualQFilter = new QFilter("isvirtual", "=", "1");
        //内部账户
        QFilter innerAccountQFilter=getInnerAccountFilterByOrgs(orgIds);
        if (null!=innerAccountQFilter){
            //合并条件
            virtualQFilter=virtualQFilter.or(innerAccountQFilter);
        }
        return QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{virtualQFilter});
    }


    /**
     * 获取组织下的内部账户参数，构建查询内部账号过滤条件
     */
    private static QFilter innerAccountIsolateFilter(SetFilterEvent e,IFormView view){
        //获取当前组织
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        List<Long> orgIds;
        // When the list has a main organization filter, it takes priority and its value is used
        // directly as the organization id list.
        if (Objects.nonNull(mainOrgQFilter)){
            orgIds = (ArrayList) e.getMainOrgQFilter().getValue();
        }else{
            // Without a main-org filter, the code falls back to the bank organizations the current
            // user is authorized for in this app and bill form.
            orgIds= OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),view.getFormShowParameter().getAppId(),((BillList)e.getSource()).getBillFormId(),"47150e89000000ac");
        }
        // A null or empty organization list means no inner-account condition is added at all,
        // rather than a condition that matches nothing.
        if (null==orgIds||orgIds.isEmpty()){
            return null;
        }
        return getInnerAccountFilterByOrgs(orgIds);
    }

    /**
     * 构建内部账户的组织过滤
     */
    public static  QFilter getInnerAccountFilterByOrgs(List<Long> orgIds){
        // 查询组织对应的内部账户参数并过滤内部账户参数为False的组织
        Map<String, Map<String, Object>> orgParameters = SystemParameterHelper.loadBatchAppParameterByOrg(orgIds);
        // Parameter map keys are organization ids as strings and are parsed back to Long. An
        // organization is kept only when isshowinternalaccount is present and false; a null
        // parameter map or a missing value counts as showing internal accounts.
        List<Long> queryOrg = orgParameters.entrySet()
               .stream().filter(entry -> {
                        Map<String, Object> value = entry.getValue();
                        if (value == null) {
                            return false;
                        }
                        Boolean showInnerAccount = (Boolean) value.get("isshowinternalaccount");
                        return  showInnerAccount !=null && !showInnerAccount;
                    })
               .map((Function<Map.Entry<String, Map<String, Object>>, Long>) s -> Long.parseLong(s.getKey()))
               .collect(Collectors.toList());
        // 没有需要隐藏内部账户的组织时不加过滤
        if (queryOrg.isEmpty()) {
            // Returning null here, rather than an always-true filter, is what the callers' null
            // checks rely on to skip the OR.
            return null;
        }
        // 根据过滤组织构建内部账户的过滤条件（构造内部账户查询条件）
        QFilter filter = new QFilter("finorgtype", "=", "1");
        filter.and(new QFilter("company", "in", queryOrg));
        return filter;
    }



    /**
     * 过滤掉单据银行账户字段accountbank为虚拟账户的数据
     */
    public static QFilter notVirtualAcctToBillQf(){
        // Same id collection as notVirtualAcctQf, but the exclusion targets the bill's accountbank
        // field instead of id.
        DynamicObjectCollection col = QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{new QFilter("isvirtual", "=","1")});
        if (col.size()>0){
            Set<Object> collect = col.stream().map((Function<DynamicObject, Long>) v -> v.getLong("id")).collect(Collectors.toSet());
            return new QFilter("accountbank", "not in", collect);
        }
        return QFilter.of("1=1");
    }

    /**
     * 根据是否虚拟返回对应的账户过滤条件
     */
    public static QFilter virtualOrNotAcctQf(Boolean virtual){
        // A null argument is treated like false, so virtualOrNotAcctQf(null) returns the
        // non-virtual exclusion filter.
        if (CasHelper.isNotEmpty(virtual) && virtual){
            //虚拟
            return VisibleVirtualAcctHelper.virtualAcctQf();
        }
        //非虚拟
        return VisibleVirtualAcctHelper.notVirtualAcctQf();
    }

    /**
     * 根据银行类别id判断是否为虚拟类别
     * @return true：是虚拟类别；false：不是虚拟类别
     */
    public static Boolean checkVirtualAcct(Long id){
        // A null id returns false without querying. loadFromCache filters on the single id and
        // loads only the number field, so the loop sees at most one category.
        if(CasHelper.isNotEmpty(id)){
            //获取银行类别
            Map<Object, DynamicObject>  dataMap= BusinessDataServiceHelper.loadFromCache("bd_bankcgsetting","number",new QFilter("id", "=", id).toArray());
            for (DynamicObject data : dataMap.values()) {
                if(CasHelper.isNotEmpty(data) && "BC-9999".equals(data.getString("number"))){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断是否为虚拟账户
     */
    public static Boolean checkVirtualAcct(DynamicObject defaultPayAccount){
        // A null account is treated as not virtual.
        if (CasHelper.isEmpty(defaultPayAccount)){
            return false;
        }
        // The flag is read straight from the passed object, so the object must have been loaded
        // with the isvirtual property.
        return defaultPayAccount.getBoolean("isvirtual");
    }
}
