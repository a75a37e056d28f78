/*
 * Stand-in for the host platform's form view: the parameters the form was opened with, its data
 * model, its page cache and the enabled state of its fields (kd.bos.standin.MemFormView holds one
 * in memory).
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    void setEnable(Boolean enable, int rowIndex, String... fieldKeys);
}
