/*
 * Base of the cash bills' operation services. The operation plug-in that owns an operation (save,
 * submit, audit, unaudit, delete) loads its bills with the fields getSelector names, calls prepare
 * once with all bills and the operation's parameters, then validate and process for each bill.
 * The base does nothing in each step, so a service overrides only the steps it needs.
 */
package kd.fi.cas.business.opservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.fi.cas.params.ParamMap;

public abstract class AbstractOpService {

    /** 操作需要加载的字段 */
    public abstract List<String> getSelector();

    /** 操作前准备: all bills of the operation and its parameters. */
    public void prepare(DynamicObject[] dataEntities, ParamMap param) {
    }

    /** 单据校验: throws to stop the operation for the bill. */
    public void validate(DynamicObject info) throws KDException {
    }

    /** 单据处理: changes the bill before the operation saves it. */
    public void process(DynamicObject info) throws KDException {
    }
}
