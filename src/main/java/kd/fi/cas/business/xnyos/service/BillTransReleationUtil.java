/*
 * Maps bill ids to the ids they are linked with in another tenant through the cross-tenant bill
 * link services. A downward lookup from source bills (getTargLks, optionally narrowed to one
 * target tenant) gives source-to-target pairs. An upward lookup from target bills (getSrcLks)
 * gives target-to-source pairs, so the map key is always the queried bill. The first
 * getSrcTargetBills overload picks the direction from whether the logged-in tenant is on the
 * source side, and the second from isUp. getTargetIds and getTargIds reduce such links or maps to
 * plain collections of target ids.
 */
package kd.fi.cas.business.xnyos.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ctbotp.link.CtBillLinkService;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ctbotp.apiresponse.CtBillLkRes;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;
import kd.bos.entity.ctbotp.link.CtLkUpQueryArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.service.CtBillLkServiceHelper;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

public class BillTransReleationUtil {
    private static Log log = LogFactory.getLog(BillTransReleationUtil.class);

    /**
     * 获取源ids和目标ids的关系
     * @param billType  表单标识
     * @param tenant_login 当前租户信息
     * @param tenant_bill 单据对应的租户
     * @param billIds 查询的单据
     * @return key查询单据id， value关联单据id
     */
    public static Map<Long, Long> getSrcTargetBills(String billType, CtsyTenant tenant_login, CtsyTenant tenant_bill, List<Long> billIds){
        // An empty id list returns an empty map without calling the link service.
        if (billIds == null || billIds.size() == 0){
            return new HashMap<>(0);
        }
        Map<Long, Long> returns = new HashMap<>(billIds.size());
        //是否主租户登录
        boolean isMainTenantLogin = BillTransXnyosCommon.isMainTenant(tenant_login);
        // A true value means the given ids are source bills, so links are followed downward;
        // otherwise they are target bills and links are followed upward.
        boolean isSrcTenant = BillTransXnyosCommon.isSrcTenant(billType, isMainTenantLogin);

        if(isSrcTenant){
            log.info("BillTransReleationUtil.getSrcTargetBills.getTargIds.");
            //获取目标租户的关联数据
            List<CtBillLkRes> relations = getTargLks(tenant_login, tenant_bill, billType, billIds.toArray(new Long[0]));
            log.info("getSrcTargetBills CtBillLkRes：{}",SerializationUtils.toJsonString(relations));
            for (CtBillLkRes data : relations){
                // If one source bill links to several targets, later entries overwrite earlier
                // ones, so only one target per source remains.
                returns.put(data.getsBillId(), data.gettBillId());
            }
        }
        else{
            log.info("BillTransReleationUtil.getSrcTargetBills.getSrcIds.");
            //获取源单的关联数据
            List<CtBillLk> relations = getSrcLks(tenant_login.getTenantId(), tenant_login.getAccountId(), billType, billIds.toArray(new Long[0]));
            log.info("getSrcTargetBills CtBillLk：{}",SerializationUtils.toJsonString(relations));
            for (CtBillLk data : relations){
                // Here the key is the target id and the value the source id, matching the queried
                // bills.
                returns.put(data.getTBillId(), data.getSBillId());
            }
        }
        log.info("BillTransReleationUtil.getSrcTargetBills.size:{},bills:{},relateions:{}",returns.size(), billIds.toString(), SerializationUtils.toJsonString(returns));
        return returns;
    }
    /**
     * 获取源ids和目标ids的关系
     * @param billType  表单标识
     * @param tenant_login 当前租户信息
     * @param tenant_bill 单据对应的租户
     * @param billIds 查询的单据
     * @param isUp 是否反查
     * @return key查询单据id， value关联单据id
     */
    public static Map<Long, Long> getSrcTargetBills(String billType, CtsyTenant tenant_login, CtsyTenant tenant_bill, List<Long> billIds, boolean isUp){
        if (billIds == null || billIds.size() == 0){
            return new HashMap<>(0);
        }
        Map<Long, Long> returns = new HashMap<>(billIds.size());
        // isUp false performs the same downward lookup as the source-tenant branch of the other
        // overload.
        if(!isUp){
            //获取目标租户的关联数据
            List<CtBillLkRes> relations = getTargLks(tenant_login, tenant_bill, billType, billIds.toArray(new Long[0]));
            log.info("getSrcTargetBills CtBillLkRes：{}",SerializationUtils.toJsonString(relations));
            for (CtBillLkRes data : relations){
                returns.put(data.getsBillId(), data.gettBillId());
            }
        }
        else{
            //获取源单的关联数据
            List<CtBillLk> relations = getSrcLks(tenant_login.getTenantId(), tenant_login.getAccountId(), billType, billIds.toArray(new Long[0]));
            log.info("getSrcTargetBills CtBillLk：{}",SerializationUtils.toJsonString(relations));
            for (CtBillLk data : relations){
                returns.put(data.getTBillId(), data.getSBillId());
            }
        }
        log.info("BillTransReleationUtil.getSrcTargetBills.size:{},bills:{},relateions:{}",returns.size(), billIds.toString(), SerializationUtils.toJsonString(returns));
        return returns;
    }

    /**
     * 获取源单关联的数据
     * @param tTenantCode 当前租户编码
     * @param tAccountId 当前帐套id
     * @param entityNumber 表单标识
     * @param billIds 单据的id
     * @return 目标单关联源单的信息
     */
    private static List<CtBillLk> getSrcLks(String tTenantCode, Long tAccountId, String entityNumber, Long[] billIds){
        // 反查源单ID
        CtLkUpQueryArgs ctLkUpQueryArgs = new CtLkUpQueryArgs();
        ctLkUpQueryArgs.settTenantCode(tTenantCode);
        // tAccountId must not be null, since it is converted with toString.
        ctLkUpQueryArgs.settAccountId(tAccountId.toString());
        ctLkUpQueryArgs.settEntityKey(entityNumber);
        ctLkUpQueryArgs.settBillIds(Arrays.asList(billIds));
        return CtBillLinkService.getCtDirtBillLkUp(ctLkUpQueryArgs);
    }

    /**
     * 获取目标租户关联的数据
     * @param tenant_login 当前租户
     * @param tenant_bill 目标租户数据
     * @param entityNumber 表单标识
     * @param billIds 单据的id
     * @return 源单关联目标的信息
     */
    private static List<CtBillLkRes> getTargLks(CtsyTenant tenant_login, CtsyTenant tenant_bill, String entityNumber, Long[] billIds){
        // 正向查目标单ID
        CtLkDownQueryArgs ctLkDownQueryArgs = new CtLkDownQueryArgs();
        ctLkDownQueryArgs.setsTenantCode(tenant_login.getTenantId());
        ctLkDownQueryArgs.setsAccountId(tenant_login.getAccountId().toString());
        ctLkDownQueryArgs.setsEntityKey(entityNumber);
        ctLkDownQueryArgs.setsBillIds(Arrays.asList(billIds));
        List<CtBillLkRes> billLks = CtBillLkServiceHelper.getDirtBillLkDown(ctLkDownQueryArgs);
        // With no target tenant given, links to every tenant are returned unfiltered.
        if(tenant_bill == null){
            return billLks;
        }

        List<CtBillLkRes> returns = new ArrayList<>(16);
        for (CtBillLkRes billDown : billLks){
            //仅提取对应租户的数据
            if(billDown.gettTenantCode().equals(tenant_bill.getTenantId()) &&
               billDown.gettAccountId().equals(tenant_bill.getAccountId().toString())){
                // A link is kept only when its target tenant code and target account id, compared
                // as strings, equal tenant_bill's.
                returns.add(billDown);
            }
        }
        return returns;
    }

    /**
     * 获取目标租户下的单据ids
     * @param tenant_login 当前租户
     * @param tenant_bill 目标租户数据
     * @param formid 表单标识
     * @param sBillIds 源单id
     * @return 目标id
     */
    public static List<Long> getTargetIds(CtsyTenant tenant_login, CtsyTenant tenant_bill, String formid, Long[] sBillIds){
        // A null or empty source array returns an empty list without a lookup.
        if(sBillIds == null || sBillIds.length == 0){
            return new ArrayList<>();
        }

        List<Long> returns = new ArrayList<>(8);
        List<CtBillLkRes> billDowns = getTargLks(tenant_login, tenant_bill, formid, sBillIds);
        for (CtBillLkRes billDown : billDowns){
            // Target ids are added in link order, and duplicates are kept.
            returns.add(billDown.gettBillId());
        }
        return returns;
    }

    /**
     * 获取单据的目标单据ids
     * @param relations 单据的关联数据
     * @param srcIds 要获取目标id的源单
     * @return 目标id
     */
    public static Set<Long> getTargIds(Map<Long, Long> relations, List<Long> srcIds){
        // Returns null, not an empty set, when either input is empty, so callers must check for
        // null.
        if (relations == null || relations.size() == 0){
            return null;
        }
        if (srcIds == null || srcIds.size() == 0){
            return null;
        }

        Set<Long> returns = new HashSet<>(16);
        for(Long srcId : srcIds){
            Long targId = relations.get(srcId);
            //仅返回有效的id
            if(targId != null && targId.compareTo(0L) != 0){
                returns.add(targId);
            }
        }
        log.error("BillTransReleationUtil.getTargIds:{}", returns.toString());
        return returns;
    }
}
