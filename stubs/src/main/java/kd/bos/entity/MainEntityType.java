/* Stand-in of the platform: the type of an entity's main rows, with its entry properties. */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final Map<String, Object> properties = new HashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** The entity's table. */
    public String getAlias() {
        return "t_" + getName();
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
