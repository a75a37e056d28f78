/*
 * Stops deletion of an agent-pay bill that was generated from another agent-pay bill with a
 * delegating organisation. getSelector loads the organisation and source-type fields. validate
 * finds the source bills of the same type through CasBotpHelper and reads their delegorg. It
 * throws a business exception at the first source that has one set.
 */
package kd.fi.cas.business.opservice.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 代发单删除检查实现类
 */
public class AgentPayDeleteImpl extends AbstractOpService {

    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>();
        lst.add("applyorg");
        lst.add("delegorg");
        lst.add("sourcebilltype");
        return lst;
    }

    @Override
    public void validate(DynamicObject info) throws KDException {
        super.validate(info);
        Set<Long> setLongs = CasBotpHelper.getSrcBillByDestBill(((Long) info.get("id")), "cas_agentpaybill", "cas_agentpaybill");
        // A null source set skips the check entirely, so a bill with no traced source can always
        // be deleted here.
        if(setLongs!=null){
            DynamicObjectCollection collObjects=QueryServiceHelper.query("cas_agentpaybill","delegorg",new QFilter[]{new QFilter("id","in",setLongs)});
            for (DynamicObject object:collObjects) {
                // One source bill with a delegorg is enough to block the deletion; the delegorg of
                // the bill being deleted is never looked at.
                if(EmptyUtil.isNoEmpty(object.getLong("delegorg"))){
                    throw new KDBizException(ResManager.loadKDString("委托付款代发单生成的代发单，不允许直接删除。请联系委托方反审核以删除。", "AgentPayDeleteImpl_0", "fi-cas-business", new Object[0]));
                }
            }
        }
    }
}
