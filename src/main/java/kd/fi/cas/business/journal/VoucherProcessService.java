/*
 * Handles one batch of vouchers that VoucherBookService assembled from voucher entry rows.
 */
package kd.fi.cas.business.journal;

import kd.bos.dataentity.entity.DynamicObjectCollection;

@FunctionalInterface
public interface VoucherProcessService {

    void process(DynamicObjectCollection vouchers);
}
