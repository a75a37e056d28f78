/*
 * Stand-in for the host platform's conversion-rule condition: the condition text (an expression
 * over the bill's fields, such as "settletype.number = 'JS' and actpayamt > 100") and its
 * description, as saved in a serialized filter field.
 */
package kd.bos.entity.botp;

public class CRCondition {

    private String expression;
    private String exprDesc;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
