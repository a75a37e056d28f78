/*
 * Maintains the bank deposit adjustment documents (cas_balanceadjust) per account, currency and
 * period.
 */
package kd.fi.cas.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBalanceAdjustService {

    void getBalanceAdjustColls(List<Long> periods, List<Long> accounts);

    void updBalAdjust(Long org, Long period, Long account, Long currency);

    DynamicObject getBalanceAdjust(Long period, Long account, Long currency);
}
