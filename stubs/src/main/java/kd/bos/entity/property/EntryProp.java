/* Stand-in of the platform: an entry property of an entity, with the type of its rows. */
package kd.bos.entity.property;

import kd.bos.entity.EntryType;

public class EntryProp {
    private final EntryType itemType;

    public EntryProp(EntryType itemType) {
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }
}
