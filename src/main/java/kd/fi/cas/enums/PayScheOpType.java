/*
 * The operations of the schedule module that take amounts back from payment bills: the value kept
 * on each release record (cas_paysche_record.optype) and the payment bill operation run on the
 * bills they empty.
 */
package kd.fi.cas.enums;

public enum PayScheOpType {

    /** 排程单退单 */
    BACK("back", "chargeback"),
    /** 排程单删除 */
    DELETE("delete", "delete"),
    /** 排程单调整（调减金额） */
    FIX("fix", "delete");

    private final String value;
    private final String op;

    PayScheOpType(String value, String op) {
        this.value = value;
        this.op = op;
    }

    public String getValue() {
        return value;
    }

    public String getOp() {
        return op;
    }
}
