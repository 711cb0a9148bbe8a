// Stand-in for the host platform's metadata cache, read from stub/metadata.json.
package kd.bos.entity;

import stub.Store;

public class EntityMetadataCache {
    /** The entity's metadata, or null when the metadata does not know it. */
    public static EntityType getDataEntityType(String entityName) {
        return Store.type(entityName);
    }
}
