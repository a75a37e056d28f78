/*
 * Properties of an entity's metadata: the extension fields a developer added to an entity, named
 * with the developer's prefix ("prefix_field").
 */
package kd.fi.cas.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntityPropertyHelper {

    /** 对象所属实体的扩展字段名 */
    public static Set<String> setPropsByEntityExt(DynamicObject obj) {
        Set<String> props = new LinkedHashSet<>();
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (property.getName().indexOf('_') > 0) {
                props.add(property.getName());
            }
        }
        return props;
    }
}
