/*
 * Records for the operation-service tests, and the calling operation plug-in's part: each bill is
 * loaded with the service's selector fields (a new bill from the form is taken as it is), prepare
 * runs once with the operation's parameters, then validate and process run per bill.
 */
package kd.fi.cas.business.opservice.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.Records;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.params.ParamMap;

final class OpFixture extends Records {

    private OpFixture() {
    }

    /** The operation on stored bills, as its plug-in runs the service; the bills are not saved. */
    static DynamicObject[] run(AbstractOpService service, String entity, ParamMap param, DynamicObject... bills) {
        List<String> selector = service.getSelector();
        String fields = selector == null ? "" : String.join(",", selector);
        List<DynamicObject> loaded = new ArrayList<>();
        for (DynamicObject bill : bills) {
            loaded.add(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), entity, fields));
        }
        DynamicObject[] dataEntities = loaded.toArray(new DynamicObject[0]);
        service.prepare(dataEntities, param);
        for (DynamicObject bill : dataEntities) {
            service.validate(bill);
            service.process(bill);
        }
        return dataEntities;
    }

    /** The operation on new bills from the form, not yet stored. */
    static DynamicObject runNew(AbstractOpService service, ParamMap param, DynamicObject bill) {
        service.prepare(new DynamicObject[]{bill}, param);
        service.validate(bill);
        service.process(bill);
        return bill;
    }

    static DynamicObject run(AbstractOpService service, String entity, DynamicObject bill) {
        return run(service, entity, new ParamMap(), bill)[0];
    }
}
