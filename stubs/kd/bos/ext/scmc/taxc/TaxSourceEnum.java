/*
 * Stand-in for the host platform's source of a trading-tax record entry: split from a business
 * bill's tax.
 */
package kd.bos.ext.scmc.taxc;

public enum TaxSourceEnum {
    split
}
