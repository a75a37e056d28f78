/*
 * Deprecated submit service for the payment bill: it requests no fields, and both validate and
 * process are empty, so a submit passes through unchanged.
 */
package kd.fi.cas.business.opservice.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.fi.cas.business.opservice.AbstractOpService;

/**
 * desc: 付款单提交服务实现类
 */
@Deprecated
public class AgentPaySubmitImpl extends AbstractOpService {

    @Override
    public List<String> getSelector() {
        return null;
    }

    @Override
    public void validate(DynamicObject info) throws KDException {
    }

    @Override
    public void process(DynamicObject info) throws KDException {
    }
}
