/*
 * Produces print files for a journal report with no user on screen. It builds a report view in
 * memory, fills its filter from the request map, stores the query parameters in the shared report
 * cache under a generated page id and submits the account query. It then passes that page id to
 * the print service with the requested template and collects the resulting file paths.
 * simulateReportSearch drives setQFilter, setMulBaseDataProp and getExportAllReportModel; the last
 * calls buildNodeIdStr, which queries accounts through getAcctPlainColl and matches them to
 * organizations. The page id links the two stages, so the report must be simulated before
 * printing.
 */
package kd.fi.cas.business.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.TmcAppCache;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 日记账报表打印数据服务
 */
public class JournalRptDataService {

    protected static final String REPORT_LIST_AP = "reportlistap";
    private static Log logger = LogFactory.getLog(JournalRptDataService.class);
    /**
     * Process-wide report cache, keyed by the generated page id, which is the same id later passed
     * to the print service as pageIDForPrint.
     */
    private final IReportCache reportCache = ReportCacheManager.getInstance().getCache();

    public static IAppCache iAppCache = TmcAppCache.get("cas", "printall", "printnotecache");


    /**
     * 获取日记账数据并打印上传
     *
     * @param params 请求参数
     * @return  打印文件路径集合
     */
    public Set<String> getJournalRptDataFileUrl(Map<String, Object> params) {
        // A null or empty request yields an empty set instead of an exception, so callers can
        // always iterate the result.
        if (params == null || params.isEmpty()) {
            return new HashSet<>(2);
        }

        String formId = (String) params.get("formid");
        String printLang = (String) params.get("printlang");
        //1.模拟报表查询
        logger.info("JournalRptDataService params:{}", params);
        // An empty page id means params were empty or the simulated report had no rows. That path
        // logs and returns an empty set, whereas a missing template below throws.
        String rptPageId = simulateReportSearch(formId, params);
        Object defaultTemplateId = params.get("templateId");
        if (StringUtils.isEmpty(rptPageId)) {
            String billName = EntityMetadataCache.getDataEntityType(formId).getDisplayName().toString();
            logger.error(String.format("%s上传失败,打印报表失败", billName));
            return new HashSet<>(1);
        }
        // Checked only after the report simulation, so a missing template still runs the full
        // account query before the KDBizException is thrown.
        if (EmptyUtil.isEmpty(defaultTemplateId)) {
            String billName = EntityMetadataCache.getDataEntityType(formId).getDisplayName().toString();
            logger.error(String.format("%s上传失败,打印报表失败，未设置默认打印模板。", billName));
            throw new KDBizException(String.format(ResManager.loadKDString("%s上传失败，打印报表失败。未设置默认打印模板。", "ArchiveRptByDowJonesLogicUnit_2", "fi-cas-business", new Object[0]), billName));
        }
        //2.打印模板
        Set<String> urlSet = new HashSet<>(2);
        // The template id is looked up in bos_manageprinttpl. If no row matches, or its type is
        // neither A nor B, nothing is printed and the empty set is returned.
        QFilter qFilter = new QFilter("printtplid", "=", defaultTemplateId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_manageprinttpl", "id,type", qFilter.toArray());
        if (dynamicObject != null) {
            String type = dynamicObject.getString("type");
            // Type A goes through PrintServiceHelper with a single PrintJob keyed by the report
            // page id and no data provider. The returned task id is then used to fetch the
            // attachments.
            if ("A".equals(type)) {
                Map<String, Object> extParam = new HashMap<>(2);
                extParam.put("pageIDForPrint", rptPageId);
                extParam.put("printAll", true);
                extParam.put("isBizOp", true);
                List<PrintJob> jobs = new ArrayList<>();
                PrintJob job = new PrintJob(rptPageId, formId);
                job.setTemplateId(defaultTemplateId);
                job.setDataProvider(null);
                jobs.add(job);
                String taskId = PrintServiceHelper.execPrint("", "report", jobs, extParam);
                PrtTaskResult prtResult = PrtTaskResultServiceHelper.getPrtResult(taskId);
                List<PrtTaskResult.Attach> attach = prtResult.getAttach();
                // Collected into a set, so identical file paths from several attachments appear
                // only once.
                for (PrtTaskResult.Attach attachDetail : attach) {
                    urlSet.add(attachDetail.getFilePath());
                }
            } else if ("B".equals(type)) {
                // Type B builds a PrintWork/PrintTask pair for the same page and template, adding
                // the print language and export type "1", and reads file paths from the returned
                // PrtAttach.
                PrintWork work = new PrintWork();
                work.setPageId(rptPageId);
                work.setPrintLang(printLang);
                work.setExpType("1");
                PrintTask task = new PrintTask();
                task.setFormId(formId);
                task.setPageId(rptPageId);
                task.setPrintType("report");
                task.setTplId((String) defaultTemplateId);
                Map<String, Object> extParam = new HashMap<>(2);
                extParam.put("pageIDForPrint", rptPageId);
                extParam.put("printAll", true);
                work.setExtParam(extParam);
                work.add(task);
                PrtAttach prtAttach = BosPrintServiceHelper.execPrint(work);
                List<PrtAttach.AttachDetail> attachDetails = prtAttach.getAttachDetail();
                for (PrtAttach.AttachDetail attachDetail : attachDetails) {
                    urlSet.add(attachDetail.getFilePath());
                }
            }
        }
        logger.info("urlSet:{}。", urlSet);
        return urlSet;
    }


    /**
     * 模拟报表查询,获取pageId
     */
    private String simulateReportSearch(String formId,Map<String, Object> params) {
        // Returns the page id of a headless report session whose filter is filled from params.
        // Returns an empty string when params are empty or the query yields no rows.
        if (params == null || params.isEmpty()) {
            return "";
        }

        //1.初始化reportView
        FormConfig config = FormMetadataCache.getFormConfig(formId);
        ReportView view = null;
        String pageId = null;
        ReportShowParameter report = new ReportShowParameter();
        report.beginInit();
        report.setFormId(formId);
        report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        report.setFormConfig(config);
        report.setCustomParam("bos_reportConcurrencyQueryLimit", "false");
        report.setCustomParam("bos_reportConcurrencyExportLimit", "false");
        pageId = report.getPageId();
        // The show parameter is serialized before endInit, and the JSON is placed in the view's
        // page cache under the FormShowParameter simple name before initialize runs. Keep this
        // order of steps.
        String reportJson = FormShowParameter.toJsonString(report);
        report.endInit();
        view = (ReportView) report.createView();
        PageCache page = new PageCache(pageId);
        view.addService(IPageCache.class, page);
        page.put(FormShowParameter.class.getSimpleName(), reportJson);
        view.initialize(report);

        //2.设置参数
        IDataModel model = view.getModel();
        // createNewData must run before setQFilter, because the filter values are written into
        // this freshly created data entity.
        model.createNewData();
        setQFilter(model, params);

        //3.设置参数特殊字段
        ReportFilter filter = (ReportFilter) view.getControl("reportfilterap");
        // The filter control supplies the query parameter built from the model. A custom param
        // carrying this form's extended-config flag is attached before the parameter is cached
        // under the page id.
        ReportQueryParam reportQueryParam = filter.getReportQueryParam();
        Map<String, Object> customParam = new HashMap<>(8);
        customParam.put("isJournalHaveBalanceOrTransArchive", ExtendConfigHelper.isJournalHaveBalanceOrTransArchive(formId));
        reportQueryParam.setCustomParam(customParam);

        reportCache.setReportQueryParam(pageId, reportQueryParam);

        //4.设置其它参数并获取数据
        ReportList reportList = view.getReportList();
        ReportListModel listModel = getExportAllReportModel(view, reportList, pageId);
        // A null model or zero rows makes the simulation return an empty id, which the caller
        // treats as nothing to print. Zero rows include the new empty model returned when no
        // account node is built.
        if (EmptyUtil.isEmpty(listModel) || listModel.getRowCount() < 1) {
            logger.error("simulateReport参数formId：{},params：{},返回值pageid：{}", formId, params, pageId);
            return "";
        }
        logger.info("simulateReport参数formId：{},params：{},返回值pageid：{}", formId, params, pageId);
        return pageId;
    }

    /**
     * 设置过滤参数
     */
    private void setQFilter(IDataModel model, Map<String, Object> params) {
        // Only keys that are properties of the model's data entity are applied, so request keys
        // such as formid, printlang or templateId are ignored unless the entity defines them. org
        // is applied first and is then skipped in the loop. Multi-basedata properties go through
        // setMulBaseDataProp, and every other value is set directly.
        if (params != null) {
            Map<String, IDataEntityProperty> allFields = model.getDataEntityType().getAllFields();

            //设置组织
            List<Object> orgIds = (List<Object>) params.get("org");
            // The org value is expected to be a list of primary keys and to be present, since
            // setMulBaseDataProp converts it to an array.
            setMulBaseDataProp(model, "org", orgIds);

            //设置报表参数
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String propertyKey = entry.getKey();
                if (model.getDataEntity().containsProperty(propertyKey)) {
                    IDataEntityProperty property = allFields.get(propertyKey);
                    if ("org".equals(propertyKey)) {
                        continue;
                    } else if (property instanceof MulBasedataProp) {
                        String key = entry.getKey();
                        List<Object> pkIds = new ArrayList<>(2);
                        pkIds = (List<Object>) entry.getValue();
                        setMulBaseDataProp(model, key, pkIds);
                    } else {
                        model.setValue(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    /**
     * 设置多基础类型字段
     */
    private void setMulBaseDataProp(IDataModel model, String key, List<Object> pkIds) {
        // Replaces the rows of a multi-basedata field: the existing collection is cleared in place
        // and the ids are loaded from cache, from the base entity chosen by key. Keys other than
        // currency, org, openorg, accountbank and accountcash load nothing, which leaves the field
        // cleared.
        DynamicObjectCollection collection = (DynamicObjectCollection) model.getValue(key);
        collection.clear();
        Map<Object, DynamicObject> objs = new HashMap<>(2);
        if ("currency".equals(key)) {
            objs = BusinessDataReader.loadFromCache(pkIds.toArray(), EntityMetadataCache.getDataEntityType("bd_currency"));
        } else if ("org".equals(key) || "openorg".equals(key)) {
            objs = BusinessDataReader.loadFromCache(pkIds.toArray(), EntityMetadataCache.getDataEntityType("bos_org"));
        } else if ("accountbank".equals(key)) {
            objs = BusinessDataReader.loadFromCache(pkIds.toArray(), EntityMetadataCache.getDataEntityType("bd_accountbanks"));
        } else if ("accountcash".equals(key)) {
            objs = BusinessDataReader.loadFromCache(pkIds.toArray(), EntityMetadataCache.getDataEntityType("cas_accountcash"));
        }
        // With no loaded objects setValue is skipped, but the collection has already been emptied.
        if (!objs.isEmpty()) {
            DynamicCollectionProperty orgProperty = (DynamicCollectionProperty) model.getProperty(key);
            for (DynamicObject obj : objs.values()) {
                // Each loaded object becomes a new row built from the collection property's item
                // type, with both the object and its primary key set.
                DynamicObject newObj = new DynamicObject(orgProperty.getDynamicCollectionItemPropertyType());
                newObj.set("fbasedataId", obj);
                newObj.set("fbasedataId_id", obj.getPkValue());
                collection.add(newObj);
            }
            model.setValue(key, collection);
        }
    }


    /**
     * 获取报表数据
     */
    private ReportListModel getExportAllReportModel(ReportView view, ReportList reportList, String pageId) {
        // Builds the account node list from the current query parameters. When the list is blank,
        // a new empty ReportListModel is returned so the caller sees zero rows. The reportList
        // argument only supplies the query parameter; the list that is queried is the control
        // found by REPORT_LIST_AP.
        ReportQueryParam queryParam = reportList.getReportModel().getReportQueryParam();
        ReportList list = (ReportList) view.getControl(REPORT_LIST_AP);

        String acctIds = buildNodeIdStr(queryParam, view.getEntityId());
        if (StringUtils.isBlank(acctIds)) {
            return new ReportListModel();
        }
        reportCache.setReportQueryParam(pageId, queryParam);
        ReportListModel reportModel = (ReportListModel) list.getReportModel();
        reportModel.setPageId(pageId);
        // Asynchronous query is switched off before submitTask. The returned model is the one bound
        // to pageId, and its row count is what simulateReportSearch checks.
        list.setAsynQuery(false);
        logger.info("getExportAllReportModel acctIds : {}", acctIds);
        list.submitTask(queryParam, acctIds);
        return reportModel;
    }

    /**
     * 构建账户id字符串.
     *
     * @param queryParam 查询参数.
     */
    public String buildNodeIdStr(ReportQueryParam queryParam, String formId) {
        // Returns a JSON string array with one entry per matching organization and account pair,
        // formatted currencyid-accountid-orgid-acctname. For example, account 100 in currency 1
        // under org 5 named Cash gives "1-100-5-Cash".
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObjectCollection orgColl = null;
        // 获取组织（银行组织/开户组织）
        orgColl = filterInfo.getDynamicObjectCollection("org");
        String queryorgtype = filterInfo.getString("queryorgtype");
        // For the bank journal, organizations come from openorg unless queryorgtype is org. Every
        // other form always uses org.
        if ("cas_bankjournalformrpt".equalsIgnoreCase(formId) && !"org".equals(queryorgtype)) {
            orgColl = filterInfo.getDynamicObjectCollection("openorg");
        }
        // 获取币别.
        DynamicObjectCollection currencyColl = filterInfo.getDynamicObjectCollection("currency");
        // 是否包含已关闭账户.
        boolean isContainClosed = filterInfo.getBoolean("iscontainclosed");
        // 构建账户明细.
        DynamicObjectCollection acctPlainColl = getAcctPlainColl(orgColl, isContainClosed, formId, queryorgtype, filterInfo);

        List<String> nodeIdList = new ArrayList<>(acctPlainColl.size());
        // Stays an empty map for forms other than the bank journal, where matching is by the
        // account's orgid alone.
        Map<Long, Set<Long>> acctIdAndOrgSetMap = Collections.emptyMap();
        if (StringUtils.equals("cas_bankjournalformrpt", formId)) {
            // 获取各账户ID对应的使用权组织
            Long[] accountBankIds = acctPlainColl.stream().filter(item -> EmptyUtil.isNoEmpty(item.getLong("id"))).map(item -> item.getLong("id")).toArray(Long[]::new);
            acctIdAndOrgSetMap = AccountBankHelper.getUseAuthorityOrgByAccIds(accountBankIds);
        }
        // Nested loop over every org and every account, so an account matching two selected orgs
        // yields two entries that differ only in the org id.
        for (DynamicObject org : orgColl) {
            long orgId = org.getLong("id");
            for (int j = 0; j < acctPlainColl.size(); j++) {
                DynamicObject acct = acctPlainColl.get(j);
                // 若为银行账户.
                boolean isAuth = false;
                if (StringUtils.equals("cas_bankjournalformrpt", formId)) {
                    isAuth = isAuthOrg(queryorgtype, acct, orgId, acctIdAndOrgSetMap);
                } else {
                    isAuth = acct.getLong("orgid") == orgId;
                }
                if (isAuth) {
                    // A null currency collection means no currency restriction. Otherwise the
                    // account's currency id must equal the id of one of the selected currencies.
                    if (currencyColl != null) {
                        if (isContains(currencyColl, acct.getLong("currencyid"))) {
                            nodeIdList.add(acct.getString("currencyid") + "-" + acct.getString("id") + "-"
                                    + orgId + "-" + acct.getString("acctname"));
                        }
                    } else {
                        nodeIdList.add(acct.getString("currencyid") + "-" + acct.getString("id") + "-"
                                + orgId + "-" + acct.getString("acctname"));
                    }
                }
            }
        }
        return (JSON.toJSONString(nodeIdList.toArray(new String[0])));
    }

    /**
     * 构建账户明细.
     *
     * @param orgColl        组织.
     * @param isContainClosed 是否包含关闭.
     */
    public DynamicObjectCollection getAcctPlainColl(DynamicObjectCollection orgColl,
                                                    boolean isContainClosed, String formId, String queryOrgType, FilterInfo filterInfo) {
        // Queries the accounts the report covers: from cas_accountcash for the cash journal and
        // from bd_accountbanks for every other form, with closed-account and organization filters
        // added as needed.
        List<QFilter> filters = new ArrayList<>();
        // 包含已关闭账户时，只取未关闭或在开始日期之后关闭的账户
        if (isContainClosed) {
            Date beginDate = null;
            // With datetype 1 the start date is the begin period's begindate; any other value
            // reads begindate directly. A missing period leaves beginDate null, and it is still
            // passed to DateUtils.
            int type = filterInfo.getInt("datetype");
            // 期间日判断
            if (type == 1) {
                DynamicObject beginPeriodDo = filterInfo.getDynamicObject("beginperiod");
                if (beginPeriodDo != null) {
                    beginDate = beginPeriodDo.getDate("begindate");
                }
            } else {
                beginDate = filterInfo.getDate("begindate");
            }
            QFilter qFilter = QFilter.of("(closedate = null or closedate >= ?)",
                    new Object[]{DateUtils.getDataFormat(beginDate, true)});
            filters.add(qFilter);
        }
        String entity = "";
        String selectFields = "";
        if ("cas_cashjournalformrpt".equalsIgnoreCase(formId)) {
            // Without closed accounts, cash accounts with closestatus "1" are excluded. The cash
            // query always restricts by the account's org.
            if (!isContainClosed) {
                filters.add(new QFilter("closestatus", "!=", "1"));
            }
            entity = "cas_accountcash";
            selectFields = getCashSelectFields();
            filters.add(new QFilter("org", "in", OrgHelper.getIdList(orgColl)));
        } else {
            if (!isContainClosed) {
                filters.add(new QFilter("acctstatus", "!=", "closed"));
            }
            // For bank accounts the organization filter depends on queryOrgType: org uses the
            // use-authority filter and openorg filters by opening org. Both also add the
            // VisibleVirtualAcctHelper filter on id. Any other value, or a null orgColl, adds no
            // organization filter.
            if ("org".equals(queryOrgType)) {
                List<QFilter> listQ = new ArrayList<>(1);
                if (orgColl != null) {
                    listQ.add(AccountBankHelper.getUseAuthAccountBankFilterByOrg(OrgHelper.getIdList(orgColl)));
                    filters.addAll(listQ);
                    filters.add(VisibleVirtualAcctHelper.notVirtualAcctAndInnerAccountToBillQf(OrgHelper.getIdList(orgColl), "id"));
                }
            } else if ("openorg".equals(queryOrgType) && orgColl != null) {
                filters.add(new QFilter("openorg", "in", OrgHelper.getIdList(orgColl)));
                filters.add(VisibleVirtualAcctHelper.notVirtualAcctAndInnerAccountToBillQf(OrgHelper.getIdList(orgColl), "id"));
            }
            entity = "bd_accountbanks";
            selectFields = getBankSelectFields();
        }
        return QueryServiceHelper.query(entity, selectFields, filters.toArray(new QFilter[0]));
    }

    /**
     * 构造现金类型select查询字段.
     *
     * @return String
     */
    public String getCashSelectFields() {
        // The aliases acctname, orgid and currencyid are the names buildNodeIdStr reads. For cash
        // accounts orgid is the owning org.
        return "id,name as acctname,number as acctnumber,org.id as orgid,org.name as orgname,"
                + "currency.fbasedataid.id as currencyid,currency.fbasedataid.name as currencyname";
    }

    /**
     * 构造银行类型select查询字段.
     *
     * @return String
     */
    public String getBankSelectFields() {
        // Here orgid is the opening org, which is what isAuthOrg compares when the query is not by
        // use-authority org.
        return "id,name as acctname,number as acctnumber,openorg.id as orgid,openorg.name as orgname,"
                + "currency.fbasedataid.id as currencyid,currency.fbasedataid.name as currencyname";
    }

    /**
     * Linear scan that returns true at the first element whose id equals the given id. An empty
     * collection gives false.
     */
    protected boolean isContains(DynamicObjectCollection coll, long id) {
        boolean flag = false;
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject object = coll.get(i);
            if (object.getLong("id") == id) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    private boolean isAuthOrg(String queryOrgType, DynamicObject acct, long orgId, Map<Long, Set<Long>> acctIdAndOrgSetMap) {
        // 按组织查询时判断该组织是否属于账户的使用权组织；否则判断是否为开户组织
        if ("org".equals(queryOrgType)) {
            long accountId = acct.getLong("id");
            Set<Long> userAuthOrgSet = acctIdAndOrgSetMap.get(accountId);
            // An account with no entry in the map, or an empty set, never matches in org mode.
            return EmptyUtil.isNoEmpty(userAuthOrgSet) && userAuthOrgSet.contains(orgId);
        } else {
            return acct.getLong("orgid") == orgId;
        }
    }
}
