/*
 * Stand-in for the host platform's cross-tenant save args after the save: the saved bills' ids.
 */
package kd.bos.entity.ctbotp.plugin.save.args;

import java.util.Set;

public class AfterTargetBillOperationEventArgs {

    private final Set<Long> saveSuccessIds;

    public AfterTargetBillOperationEventArgs(Set<Long> saveSuccessIds) {
        this.saveSuccessIds = saveSuccessIds;
    }

    public Set<Long> getSaveSuccessIds() {
        return saveSuccessIds;
    }
}
