/*
 * Stand-in for the host platform's conversion rule (BOTP) metadata: the rule's id, its source and
 * target entities, whether it is in normal use, and its run condition.
 */
package kd.bos.entity.botp;

public class ConvertRuleElement {

    private String id;
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private boolean normual;
    private CRCondition runCondition;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public boolean isNormual() {
        return normual;
    }

    public void setNormual(boolean normual) {
        this.normual = normual;
    }

    public CRCondition getRunCondition() {
        return runCondition;
    }

    public void setRunCondition(CRCondition runCondition) {
        this.runCondition = runCondition;
    }
}
