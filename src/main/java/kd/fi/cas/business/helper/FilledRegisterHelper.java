/*
 * The fields the receipt bill's save service reads and fills (its register of filled fields): the
 * save operation loads them with the bill before validate and process run.
 */
package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilledRegisterHelper {

    /** 收款单保存需加载的字段 */
    public static List<String> recSavePropertys() {
        return new ArrayList<>(Arrays.asList(
                "org", "sourcebilltype", "sourcebillid", "sourcebillnumber", "settletnumber", "bizdate",
                "basecurrency", "currency", "exratedate", "exratetable", "exchangerate", "quotation",
                "settleamount", "settleamountbase", "unsettleamount", "unsettleamountbase", "settlestatus",
                "actrecamt", "localamt", "settletype", "accountbank", "accountcash", "openorg",
                "receivingtype", "payertype", "payerformid", "payer", "itempayer", "payername", "payernumber",
                "payerbank", "payerbankname", "payeracctbanknum", "txt_description", "inneraccount",
                "entry", "entry.e_receivableamt", "entry.e_receivablelocamt", "entry.e_lockamt", "entry.e_unlockamt",
                "entry.e_settledamt", "entry.e_settledlocalamt", "entry.e_unsettledamt", "entry.e_unsettledlocalamt",
                "entry.e_discountamt", "entry.e_discountlocamt", "entry.e_fee", "entry.e_actamt", "entry.e_localamt",
                "entry.e_settleorg", "entry.e_fundflowitem"));
    }
}
