/*
 * Stand-in for the host platform's form view, as the helpers that also serve a form use it: the
 * parameters the form was opened with, its data model, page cache and tip notifications. Views
 * are handed in by the host's UI.
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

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

    /** Shows a tip to the user; a view without a user interface shows nothing. */
    default void showTipNotification(String message) {
    }
}
