/*
 * Stand-in for the host platform's business-rule action on an operation: the host sets the bill's
 * entity type, the operation's metadata and options, then calls the hooks in operation order.
 */
package kd.bos.entity.operate.bizrule;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOpBizRuleAction {

    protected MainEntityType billEntityType;
    protected Map<String, Object> operateMeta;
    private OperateOption option = OperateOption.create();

    /** Called by the host before the hooks. */
    public void initialize(MainEntityType billEntityType, Map<String, Object> operateMeta, OperateOption option) {
        this.billEntityType = billEntityType;
        this.operateMeta = operateMeta;
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
