/*
 * Balance report rows from the bank-enterprise balances of bank accounts (BalanceBei), in the
 * same layout as the journal rows.
 */
package kd.fi.cas.business.balancemodel.service.report.reportbalance;

import kd.fi.cas.business.balancemodel.service.balance.AbstractBalanceData;
import kd.fi.cas.business.balancemodel.service.balance.BalanceBei;

public class ReportBalanceBei extends ReportBalanceImpl {

    @Override
    protected AbstractBalanceData source() {
        return new BalanceBei();
    }
}
