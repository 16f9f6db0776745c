/* Stand-in of the platform: the data model of a bill form, over one data entity. */
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

public class BillModel implements IDataModel {
    private final MainEntityType type;
    private final DynamicObject dataEntity;

    public BillModel(MainEntityType type, DynamicObject dataEntity) {
        this.type = type;
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public DynamicObjectCollection getEntryEntity(String key) {
        return dataEntity.getDynamicObjectCollection(key);
    }

    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    /**
     * Only sets the field; the platform's setValue also fires propertyChanged to the form's
     * plug-ins.
     */
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }
}
