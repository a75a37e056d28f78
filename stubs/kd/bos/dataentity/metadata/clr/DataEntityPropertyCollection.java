/*
 * Stand-in for the host platform's property collection of an entity type: a list that is also
 * read by property name.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    public DataEntityPropertyCollection(Collection<IDataEntityProperty> properties) {
        super(properties);
    }

    public IDataEntityProperty get(String name) {
        return stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
