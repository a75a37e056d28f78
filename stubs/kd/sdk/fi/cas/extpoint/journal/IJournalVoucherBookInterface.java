/*
 * Stand-in for the host SDK's voucher-booking extension point: a developer's field on voucher
 * entries that holds the cash account.
 */
package kd.sdk.fi.cas.extpoint.journal;

public interface IJournalVoucherBookInterface {

    default String cashJournalBookExt() {
        return null;
    }
}
