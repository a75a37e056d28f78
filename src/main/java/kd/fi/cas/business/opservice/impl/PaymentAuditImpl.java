/*
 * Checks a payment bill before audit. getSelector names the fields the base service loads,
 * including entry rows and both payer account fields. validate stops any bill that is not in
 * submitted status. When an entrust organization is set, validate also runs a push-message check
 * for paybill-to-paybill conversion. process adds nothing to the base processing.
 */
package kd.fi.cas.business.opservice.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.fi.cas.business.errorcode.BillErrorCode;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;

/**
 * 付款单审核操作校验
 */
public class PaymentAuditImpl extends AbstractOpService {


    @Override
    public List<String> getSelector() {

        // Dotted names such as entry.e_paymenttype read a field on the entry rows, while bare
        // names read the bill head.
        List<String> lst = new ArrayList<>(18);
        lst.add("billno");
        lst.add("billstatus");
        lst.add("sourcetype");
        lst.add("sourcebilltype");
        lst.add("sourcebillid");
        lst.add("payeeformid");
        lst.add("payee");
        lst.add("entrustorg");
        lst.add("payeetype");
        lst.add("payee");
        lst.add("entry.e_paymenttype");
        lst.add("paymentchannel");
        lst.add("payee");
        lst.add("payeename");
        lst.add("payeetype");
        lst.add("entry");
        lst.add("e_settledamt");
        lst.add("e_unsettledamt");
        lst.add("e_payableamt");
        lst.add("settletype");

        //账户
        lst.add("payeracctbank");
        //现金账号
        lst.add("payeracctcash");

        return lst;
    }

    @Override
    public void validate(DynamicObject info) throws KDException {
        String billStatus = info.getString("billstatus");
        //单据状态 非提交 抛出异常
        if (!(billStatus.equals(BillStatusEnum.SUBMIT.getValue()))) {
            // Any status other than submitted ends the audit with a business exception that
            // carries the payment error code and no message arguments.
            throw new KDBizException(new PaymentErrorCode().STATUS_CANNOT_AUDIT(), new Object[0]);
        }
        DynamicObject entrustorg = info.getDynamicObject("entrustorg");
        // The push check runs only when entrustorg holds a value, and it uses the message for
        // entrusted bills that cannot be pushed.
        if(!CasHelper.isEmpty(entrustorg)){
            CasBotpHelper.checkPushMsg("cas_paybill","cas_paybill", new BillErrorCode().WTBILL_CANNOT_PUSH().getMessage());
        }
    }

    @Override
    public void process(DynamicObject info) throws KDException {
        super.process(info);
    }
}
