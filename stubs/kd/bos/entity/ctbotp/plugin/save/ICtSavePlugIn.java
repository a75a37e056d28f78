/*
 * Stand-in for the host platform's cross-tenant save plug-in: called on the receiving tenant
 * before the converted bills are saved and after the save.
 */
package kd.bos.entity.ctbotp.plugin.save;

import kd.bos.entity.ctbotp.plugin.save.args.AfterTargetBillOperationEventArgs;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;

public interface ICtSavePlugIn {

    default void beforeSave(BeforeSaveEventArgs e) {
    }

    default void afterTargetBillOperation(AfterTargetBillOperationEventArgs e) {
    }
}
