/*
 * Stand-in for the host platform's ways a form is shown.
 */
package kd.bos.form;

public enum ShowType {
    MainNewTabPage
}
