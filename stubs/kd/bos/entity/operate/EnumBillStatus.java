/*
 * Stand-in for the host platform's bill status enumeration: A saved, B submitted, C audited.
 */
package kd.bos.entity.operate;

public enum EnumBillStatus {
    A, B, C
}
