/*
 * Synchronisation of payment bill statuses with the bank e-service. Its log is shared with the
 * agent-receipt helper (ProxyRecHelper), which writes under this class's name.
 */
package kd.fi.cas.business.ebservice.service.sync.impl;

public class PayBillSyncStatusService {
}
