/*
 * Creates receipt business initialization and receipt initialization records from finished cash
 * management initializations, for each org that does not yet have a receipt business
 * initialization. The run first reads the ids of finished records and loads them in full. It then
 * finds which of their orgs already have a receipt business initialization, and builds new records
 * for the rest by copying periods, currency, rate table, creator and entry rows. For each such
 * org, its period-0 bank statement and bank journal rows are also marked valid and tied to the
 * start period. The public entry wraps the run and reports the outcome as JSON.
 */
package kd.fi.cas.business.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.dao.RpcResult;
import kd.fi.cas.enums.RpcResultStatusCode;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CodeRuleHelper;

public class HisCasInitDataUpService {

    private static final Log logger = LogFactory.getLog(HisCasInitDataUpService.class);

    /**
     * 根据现金管理初始化，映射收款初始化数据
     */
    public String casRecInitDataUp(){
        // Any exception from the run is caught, logged and reported in the returned JSON instead
        // of being rethrown. On success the result keeps its default status.
        RpcResult recResult = new RpcResult();
        try{
            this.upCasRecInit();
        }catch (Exception e){
            recResult.setStatusCode(RpcResultStatusCode.ERROR);
            recResult.setMessage(e.getMessage());
            logger.error(e);
        }
        return JSON.toJSONString(recResult);
    }

    /**
     * 已初始化完成的现金管理中，若组织尚无收款业务初始化记录，
     * 则根据现金管理初始化数据新建收款业务初始化及收款初始化
     */
    public void upCasRecInit(){
        // Only cash management initializations marked finished are used as sources. This first
        // pass reads just their ids.
        QFilter isfinishinitQf = new QFilter("isfinishinit", "=", true);
        Set<Object> initDataPks = new HashSet<>(16);
        try(DataSet ds = QueryServiceHelper.queryDataSet("upCasRecInit", "cas_cashmgtinit",
                "id", new QFilter[]{isfinishinitQf}, null)){
            while(ds.hasNext()){
                Row row = ds.next();
                initDataPks.add(row.getLong("id"));
            }
        }
        // Returns with nothing created when no finished initialization exists.
        if(CasHelper.isEmpty(initDataPks)){
            return;
        }
        // Loads the full records, including the org, periods and the entrycash and entrybank rows
        // copied below.
        DynamicObject[] initDatas = BusinessDataServiceHelper.load(initDataPks.toArray(),
                EntityMetadataCache.getDataEntityType("cas_cashmgtinit"));
        // Records without an org are left out of this lookup and are also skipped in the loop
        // below.
        Set<Object> orgIds = Arrays.asList(initDatas).stream()
                .filter(o->o.getDynamicObject("org")!=null)
                .map(o->o.getDynamicObject("org").getPkValue())
                .collect(Collectors.toSet());
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        Set<Long> exisOrgs = new HashSet<>(16);
        // Collects the orgs that already have a receipt business initialization, so they are not
        // given a second one.
        try(DataSet ds = QueryServiceHelper.queryDataSet("recEdcDbs", "cas_rec_edc", "org.id",
                new QFilter[]{orgFilter}, null)){
            while(ds.hasNext()){
                Row row = ds.next();
                exisOrgs.add(row.getLong("org.id"));
            }
        }
        List<DynamicObject> insertRecEdcs = new ArrayList<>(initDatas.length), insertRecInits = new ArrayList<>(initDatas.length);
        for(DynamicObject initData : initDatas){
            DynamicObject org = initData.getDynamicObject("org");
            if(org==null||exisOrgs.contains(org.getLong("id"))){
                //当前主组织为空，或者已存在收款业务初始化，直接跳过
                continue;
            }
            DynamicObject recEdc = BusinessDataServiceHelper.newDynamicObject("cas_rec_edc");
            recEdc.set("org", org);
            recEdc.set("startperiod", initData.get("startperiod"));//最早启用期间，取现金管理的启用期间
            recEdc.set("currentperiod", initData.get("startperiod"));//当前业务期间
            recEdc.set("recperiod", initData.get("startperiod"));//收款结账期间，也就是启用期间
            recEdc.set("creator", initData.get("creator"));//创建人，沿用现金管理
            recEdc.set("createtime", initData.get("createtime"));//创建时间，沿用现金管理
            insertRecEdcs.add(recEdc);
            DynamicObject recInit = BusinessDataServiceHelper.newDynamicObject("cas_rec_init");
            recInit.set("org", org);
            recInit.set("startperiod", initData.get("startperiod"));//启用期间
            recInit.set("initperiod", initData.get("startperiod"));//初始化期间
            recInit.set("currentperiod", initData.get("startperiod"));//当前期间
            recInit.set("isfinishinit", initData.get("isfinishinit"));//是否完成业务初始化
            recInit.set("standardcurrency", initData.get("standardcurrency"));//本位币
            recInit.set("exratetable", initData.get("exratetable"));//默认汇率表
            recInit.set("periodtype", initData.get("periodtype"));//会计期间类型
            recInit.set("creator", initData.get("creator"));//创建人，沿用现金管理
            recInit.set("createtime", initData.get("createtime"));//创建时间，沿用现金管理
            recInit.set("billno", CodeRuleHelper.generateNumber("cas_rec_init",
                    initData, null, null));//由编码规则自动生成
            DynamicObjectCollection entrycash = initData.getDynamicObjectCollection("entrycash");
            if(CollectionUtils.isNotEmpty(entrycash)){
                DynamicObjectCollection entrys = recInit.getDynamicObjectCollection("entrycash");
                for(DynamicObject row : entrycash){
                    DynamicObject entry = entrys.addNew();
                    // The copy is driven by the new entry's own properties. Each property name is
                    // read from the cash management row and written to the new entry.
                    DataEntityPropertyCollection properties = entry.getDataEntityType().getProperties();
                    for(IDataEntityProperty property : properties){
                        entry.set(property.getName(), row.get(property.getName()));
                    }
                }
            }
            DynamicObjectCollection entrybank = initData.getDynamicObjectCollection("entrybank");
            if(CollectionUtils.isNotEmpty(entrybank)){
                DynamicObjectCollection entrys = recInit.getDynamicObjectCollection("entrybank");
                for(DynamicObject row : entrybank){
                    if(!AccountBankHelper.isAuthorityAccount(row.getDynamicObject("bank_accountbank"), org)){
                        //当前组织对该账户没有权限，直接跳过
                        continue;
                    }
                    DynamicObject entry = entrys.addNew();
                    DataEntityPropertyCollection properties = entry.getDataEntityType().getProperties();
                    for(IDataEntityProperty property : properties){
                        entry.set(property.getName(), row.get(property.getName()));
                    }
                }
            }
            insertRecInits.add(recInit);
            // The statement and journal updates are saved per org inside this loop, before the new
            // receipt records are saved at the end. Nothing here undoes them if a later org or the
            // final saves throw.
            this.updateOutDatas(org.getPkValue(), initData.get("startperiod"), "cas_bankstatement");
            this.updateOutDatas(org.getPkValue(), initData.get("startperiod"), "cas_bankjournal");
        }
        // Saves all new receipt business initializations in one call, then all receipt
        // initializations in another. Each save is skipped when its list is empty.
        if(insertRecEdcs.size() > 0){
            SaveServiceHelper.save(insertRecEdcs.toArray(new DynamicObject[0]));
        }
        if(insertRecInits.size() > 0){
            SaveServiceHelper.save(insertRecInits.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 处理银行流水账、银行日记账
     * */
    private void updateOutDatas(Object orgId, Object initPeriod, String outDataEntity){
        // Selects the given org's rows whose period is 0, marks each one valid and sets its
        // recinitperiod to the start period passed in. For example, org 5 with start period P sets
        // every period-0 row of org 5 to isvalid 1 and recinitperiod P.
        QFilter oFilter = new QFilter("org", "=", orgId);
        QFilter pFilter = new QFilter("period", "=", 0L);
        DynamicObject[] outDatas = BusinessDataServiceHelper.load(outDataEntity,
                "id,isvalid,recinitperiod", new QFilter[]{oFilter, pFilter});
        // Nothing is saved when no matching rows exist.
        if(outDatas!=null&&outDatas.length>0){
            for(DynamicObject outData : outDatas){
                outData.set("isvalid", "1");
                outData.set("recinitperiod", initPeriod);
            }
            SaveServiceHelper.save(outDatas);
        }
    }
}
