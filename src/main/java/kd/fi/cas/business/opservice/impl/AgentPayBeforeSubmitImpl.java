/*
 * Deprecated pre-submit service for the payment bill: it asks for no extra fields, and its
 * validate accepts every bill without any check.
 */
package kd.fi.cas.business.opservice.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.fi.cas.business.opservice.AbstractOpService;

/**
 * desc: 付款单提交前服务实现类
 *
 */
@Deprecated
public class AgentPayBeforeSubmitImpl extends AbstractOpService {

    @Override
    public List<String> getSelector() {
        return null;
    }

    @Override
    public void validate(DynamicObject info) throws KDException {
    }

}
