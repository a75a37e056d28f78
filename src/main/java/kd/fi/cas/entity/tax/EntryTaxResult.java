/*
 * The tax one receipt entry takes from one tax entry of a business bill's trading-tax record:
 * the withheld (dkdj) and the self-declared (zxsb) part.
 */
package kd.fi.cas.entity.tax;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryTaxResult {

    /** 税费记录分录 */
    private final DynamicObject taxEntry;
    /** 代扣代缴税额 */
    private final BigDecimal holdPayTax;
    /** 自行申报税额 */
    private final BigDecimal selfDeclaredTax;

    public EntryTaxResult(DynamicObject taxEntry, BigDecimal holdPayTax, BigDecimal selfDeclaredTax) {
        this.taxEntry = taxEntry;
        this.holdPayTax = holdPayTax;
        this.selfDeclaredTax = selfDeclaredTax;
    }

    public DynamicObject getTaxEntry() {
        return taxEntry;
    }

    public BigDecimal getHoldPayTax() {
        return holdPayTax;
    }

    public BigDecimal getSelfDeclaredTax() {
        return selfDeclaredTax;
    }
}
