/*
 * Account balance helper of the module; its class name keys the balance queries that
 * BalanceCountHelper runs on journals and statements.
 */
package kd.fi.cas.business.helper;

public class AcctBalanceHelper {

    private AcctBalanceHelper() {
    }
}
