/*
 * Stand-in for the host platform's form view: the parameters the form was opened with.
 */
package kd.bos.form;

public interface IFormView {

    FormShowParameter getFormShowParameter();
}
