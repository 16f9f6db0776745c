/* Stand-in of the platform: a form's data model, its data entity and the entity's type. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String key);

    Object getValue(String key);

    void setValue(String key, Object value);
}
