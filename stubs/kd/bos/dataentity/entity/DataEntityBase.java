/*
 * Stand-in for the host platform's data-entity base class.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public abstract class DataEntityBase implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract Object getPkValue();
}
