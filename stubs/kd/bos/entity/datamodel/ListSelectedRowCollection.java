/*
 * Stand-in for the host platform's selected list rows (the rows a user ticked on a list page).
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;
}
