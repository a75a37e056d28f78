/*
 * 互联互通单据转换设置。Reads the transfer setting (cas_billtransset) of a form for the login tenant's
 * side (main tenant or not). getBillTransSetEntity gives the setting of one operation: null when
 * there is no login tenant, no enabled setting for the form, or no row for the operation. The
 * operation transfers unless every row of it is marked only-validate; rows with push give the
 * pushes and rows with a target operation give the receiving tenant's operations. A setting used
 * by an event is never asynchronous.
 */
package kd.fi.cas.business.xnyos.service;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.xnyos.BillTransXnyosCommon;
import kd.fi.cas.xnyos.entity.BillTransSetApiEntity;
import kd.fi.cas.xnyos.entity.BillTransSetEntity;
import kd.fi.cas.xnyos.entity.BillTransSetPointEntity;

public class BillTransSetService {

    private static final Log log = LogFactory.getLog(BillTransSetService.class);
    private static final String TRANS_SET = "cas_billtransset";

    static class Singleton {
        private static BillTransSetService instance = new BillTransSetService();
    }

    public static BillTransSetService getInstance() {
        return Singleton.instance;
    }

    /**
     * 取单据某个操作的转换设置
     *
     * @param opKey   操作标识
     * @param formId  表单标识
     * @param isEvent 是否由事件触发（事件不支持异步）
     */
    public BillTransSetEntity getBillTransSetEntity(String opKey, String formId, boolean isEvent) {
        CtsyTenant login = BillTransXnyosCommon.getLoginTenant();
        if (login == null) {
            log.info("BillTransSetService.getBillTransSetEntity.login tenant is null.");
            return null;
        }
        boolean isMain = BillTransXnyosCommon.isMainTenant(login);
        DynamicObject set = BusinessDataServiceHelper.loadSingle(TRANS_SET, "id,async,entryentity",
                setFilter(formId, isMain).toArray());
        if (set == null) {
            log.info("BillTransSetService.getBillTransSetEntity.no setting:{},{}", formId, isMain);
            return null;
        }
        List<DynamicObject> rows = set.getDynamicObjectCollection("entryentity").stream()
                .filter(row -> opKey != null && opKey.equals(row.getString("opkey"))).collect(Collectors.toList());
        if (rows.isEmpty()) {
            log.info("BillTransSetService.getBillTransSetEntity.no operation:{},{}", formId, opKey);
            return null;
        }
        BillTransSetEntity entity = new BillTransSetEntity();
        entity.setBillType(formId);
        entity.setOpKey(opKey);
        entity.setTenant_login(login);
        entity.setMainTenant(isMain);
        entity.setAsync(!isEvent && set.getBoolean("async"));
        entity.setValiadOp(rows.stream().anyMatch(row -> !row.getBoolean("onlyvalid")));
        for (DynamicObject row : rows) {
            String targetBillType = StringUtils.isBlank(row.getString("targetbilltype")) ? formId
                    : row.getString("targetbilltype");
            if (row.getBoolean("push")) {
                entity.getSetPointEntity().add(new BillTransSetPointEntity(targetBillType));
            }
            if (StringUtils.isNotBlank(row.getString("targetop"))) {
                entity.getSetApiEntitys().add(new BillTransSetApiEntity(targetBillType, row.getString("targetop")));
            }
        }
        return entity;
    }

    /** 单据的转换设置（含组织字段 orgfield），无设置时为 null */
    public DynamicObject getOrgField(String formId, boolean isMainCompany) {
        return QueryServiceHelper.queryOne(TRANS_SET, "id,billtype,orgfield", setFilter(formId, isMainCompany).toArray());
    }

    private static QFilter setFilter(String formId, boolean isMain) {
        return new QFilter("billtype", "=", formId).and("ismain", "=", isMain).and("enable", "=", "1");
    }
}
