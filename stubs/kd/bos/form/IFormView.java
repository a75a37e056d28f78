/*
 * Stand-in for the host platform's form view, as the helpers that also serve a form use it: the
 * parameters the form was opened with, its data model, page cache, tip notifications and the
 * enabled state of its fields. Views are handed in by the host's UI (kd.bos.standin.MemFormView
 * holds one in memory).
 */
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    /** The form's data model; a view that shows no model has none. */
    default IDataModel getModel() {
        return null;
    }

    /** The form's page cache; a view that keeps no page state has none. */
    default IPageCache getPageCache() {
        return null;
    }

    /** Runs an operation of the form's bill; a view that shows no bill runs none. */
    default OperationResult invokeOperation(String operationKey, OperateOption option) {
        return null;
    }

    /** Shows a tip to the user; a view without a user interface shows nothing. */
    default void showTipNotification(String message) {
    }

    /** Enables or disables fields of an entry row; a view without fields has nothing to change. */
    default void setEnable(Boolean enable, int rowIndex, String... fieldKeys) {
    }
}
