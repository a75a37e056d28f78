/*
 * Stand-in for the indicator service's value argument: one value of one indicator code for one
 * period and org.
 */
package kd.bd.gbs.core.common.args;

import java.io.Serializable;

public class IndicatBizArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String indicatCode;
    private final String period;
    private final IndicatBizOrgArgs org;
    private final String value;

    public IndicatBizArgs(String indicatCode, String period, IndicatBizOrgArgs org, String value) {
        this.indicatCode = indicatCode;
        this.period = period;
        this.org = org;
        this.value = value;
    }

    public String getIndicatCode() {
        return indicatCode;
    }

    public String getPeriod() {
        return period;
    }

    public IndicatBizOrgArgs getOrg() {
        return org;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return indicatCode + "[" + period + "][" + org.getOrgNumber() + "]=" + value;
    }
}
