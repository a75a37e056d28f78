/*
 * The fields the agent-pay bill's save service reads and fills (its register of filled fields):
 * the save operation loads them with the bill before validate and process run.
 */
package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilledRegisterAgentHelper {

    /** 代发单保存需加载的字段 */
    public static List<String> paySaveOnPreparePropertys() {
        return new ArrayList<>(Arrays.asList(
                "billstatus", "billtype", "org", "delegorg", "description", "settletype", "isdiffcur",
                "currency", "payamount", "exchangerate", "dpcurrency", "dpamt", "dpexchangerate", "fee",
                "actpayamount", "matchamount", "unmatchamount", "matchflag", "isencryption", "count",
                "sourcebillnumber", "payeracctbank", "accountcash", "openorg",
                "entry", "entry.e_amount", "entry.e_localamt", "entry.e_encryptamount", "entry.e_encryptlocalamt",
                "entry.entryunmatchamount", "entry.entrymatchflag", "entry.payeeacctbank", "entry.payeename",
                "entry.payeebank", "entry.payeebankname", "entry.e_remark"));
    }
}
