/*
 * 互联互通操作校验器，registered by BillTransActionXnyos with the operation's transfer setting. On a
 * payment ("pay") of bills covered by a setting, a bill is refused when its tenant does not allow
 * payment (BillTransCheckService.checkAllowPay: bills transferred from another tenant are always
 * allowed). Without a setting it checks nothing.
 */
package kd.fi.cas.business.xnyos;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.xnyos.service.BillTransCheckService;
import kd.fi.cas.xnyos.entity.BillTransSetEntity;

public class BillTransXnyosValidator extends AbstractValidator {

    private final BillTransSetEntity billTransSet;

    public BillTransXnyosValidator(BillTransSetEntity billTransSet) {
        this.billTransSet = billTransSet;
    }

    @Override
    public void validate() {
        if (billTransSet == null || !"pay".equals(getOperateKey())) {
            return;
        }
        ExtendedDataEntity[] dataEntities = getDataEntities();
        DynamicObject[] bills = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
                .toArray(DynamicObject[]::new);
        Map<Long, Boolean> allowPays = BillTransCheckService.getInstance().checkAllowPay(bills);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (!Boolean.TRUE.equals(allowPays.get(dataEntity.getDataEntity().getLong("id")))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("当前租户不允许付款，请检查租户支付设置。",
                        "BillTransXnyosValidator_0", "fi-cas-business"));
            }
        }
    }
}
