/*
 * The write-back consumer of payment bills: a payment's effect on its source bills (arrival
 * notices, settlements, ...) is written by the stored write-back configuration, as
 * WriteBackConfigInvoker does.
 */
package kd.fi.cas.business.writeback;

public class PaymentDisposeConsumer extends WriteBackConfigInvoker {
}
