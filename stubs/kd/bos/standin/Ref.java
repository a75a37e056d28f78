/*
 * Stand-in for the host platform's reference storage: a stored record keeps a referenced record
 * (org, currency, account, base data) as entity + id, resolved from the store when read. The
 * snapshot taken when it was set answers when the target was never saved.
 */
package kd.bos.standin;

import kd.bos.dataentity.entity.DynamicObject;

public final class Ref {

    private final String entity;
    private final Object id;
    private final DynamicObject snapshot;

    public Ref(String entity, Object id, DynamicObject snapshot) {
        this.entity = entity;
        this.id = id;
        this.snapshot = snapshot;
    }

    public String getEntity() {
        return entity;
    }

    public Object getId() {
        return id;
    }

    /** The referenced record as it stands in the store now. */
    public DynamicObject resolve() {
        DynamicObject found = Store.get(entity, id);
        if (found != null) {
            return found;
        }
        return snapshot == null ? null : Store.copy(snapshot);
    }
}
