/*
 * Stand-in for the host platform's form view, as the helpers that also serve a form use it: its
 * data model, page cache and tip notifications. Views are handed in by the host's UI.
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    IDataModel getModel();

    IPageCache getPageCache();

    void showTipNotification(String message);
}
