/*
 * Stand-in for the host platform's list filter event: raised by a list (its source) before it
 * loads, with the list's main-org filter when the list has one.
 */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final QFilter mainOrgQFilter;

    public SetFilterEvent(Object source, QFilter mainOrgQFilter) {
        super(source);
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }
}
