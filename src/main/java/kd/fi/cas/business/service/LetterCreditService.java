/*
 * Letter-of-credit write-back of payment bills settled under a letter of credit the org opened:
 * the bill's settlement number (settletnumber) is the credit number (lc_lettercredit.creditno).
 * saveValidate checks that the letter of credit exists and that its paid amount, with the bills'
 * actual pay amounts, stays within its amount; save and submit link each bill to it (one row per
 * bill in entry_paybill: bill id, number, amount), delete removes the bills' rows. The paid amount
 * (paidamount) is the total of the rows. Other operations write nothing.
 */
package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class LetterCreditService {

    public static final String LC_ENTITY = "lc_lettercredit";

    /** 回写信用证 */
    public static void writeBackLetterCredit(String lcOperate, List<DynamicObject> payBills) {
        boolean validate = "saveValidate".equals(lcOperate);
        boolean link = "save".equals(lcOperate) || "submit".equals(lcOperate);
        if (!validate && !link && !"delete".equals(lcOperate)) {
            return;
        }
        Map<String, List<DynamicObject>> billsByNo = payBills.stream()
                .filter(bill -> EmptyUtil.isNotBlank(bill.getString("settletnumber")))
                .collect(Collectors.groupingBy(bill -> bill.getString("settletnumber"), LinkedHashMap::new, Collectors.toList()));
        if (billsByNo.isEmpty()) {
            return;
        }
        Map<String, DynamicObject> credits = new LinkedHashMap<>();
        for (DynamicObject credit : BusinessDataServiceHelper.load(LC_ENTITY, "id,creditno,amount,paidamount,entry_paybill",
                new QFilter[]{new QFilter("creditno", "in", billsByNo.keySet())})) {
            credits.put(credit.getString("creditno"), credit);
        }
        for (Map.Entry<String, List<DynamicObject>> entry : billsByNo.entrySet()) {
            DynamicObject credit = credits.get(entry.getKey());
            if (credit == null) {
                if (!"delete".equals(lcOperate)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("信用证%s不存在。",
                            "LetterCreditService_0", "fi-cas-business"), entry.getKey()));
                }
                continue;
            }
            DynamicObjectCollection rows = credit.getDynamicObjectCollection("entry_paybill");
            Set<Long> billIds = entry.getValue().stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());
            rows.removeIf(row -> billIds.contains(row.getLong("e_paybillid")));
            if (!"delete".equals(lcOperate)) {
                for (DynamicObject bill : entry.getValue()) {
                    DynamicObject row = rows.addNew();
                    row.set("e_paybillid", bill.getLong("id"));
                    row.set("e_paybillno", bill.getString("billno"));
                    row.set("e_payamount", bill.getBigDecimal("actpayamt"));
                }
            }
            BigDecimal paid = rows.stream().map(row -> row.getBigDecimal("e_payamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (validate) {
                if (paid.compareTo(credit.getBigDecimal("amount")) > 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("付款金额超过信用证%s的可用金额。",
                            "LetterCreditService_1", "fi-cas-business"), entry.getKey()));
                }
                continue;
            }
            credit.set("paidamount", paid);
            SaveServiceHelper.save(new DynamicObject[]{credit});
        }
    }
}
