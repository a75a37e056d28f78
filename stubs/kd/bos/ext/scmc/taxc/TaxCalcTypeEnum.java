/*
 * Stand-in for the host platform's trading-tax calculation type: adv (already split onto a
 * payment or receipt) and noadv (not split yet).
 */
package kd.bos.ext.scmc.taxc;

public enum TaxCalcTypeEnum {
    adv,
    noadv
}
