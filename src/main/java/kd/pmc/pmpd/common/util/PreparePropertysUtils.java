/*
 * Appends every field key of an entity, at both main and entry level, to the caller's list so that
 * an operation loads all of them.
 */
package kd.pmc.pmpd.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

/**
 * 操作插件字段加载工具。
 */
public class PreparePropertysUtils {

    /**
     * 加载指定实体的全部属性字段（主表 + 分录，分录字段为 "entryKey.property"，另加 seq、pid）。
     *
     * @param fieldKeys 字段列表
     * @param entityNumber 实体编码
     */
    public static void addEntityAllProperties(List<String> fieldKeys, String entityNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // An unknown entity number leaves the list unchanged instead of failing.
        if (entityType == null) {
            return;
        }
        for (IDataEntityProperty prop : entityType.getProperties()) {
            // Keys are appended without checking for ones already present, so duplicates can
            // appear.
            fieldKeys.add(prop.getName());
        }
        for (Map.Entry<String, EntityType> entry : entityType.getAllEntities().entrySet()) {
            for (IDataEntityProperty prop : entry.getValue().getProperties()) {
                // Entry fields take the entry key as a prefix, e.g. "entryentity" and "qty" give
                // "entryentity.qty".
                fieldKeys.add(entry.getKey() + "." + prop.getName());
            }
            fieldKeys.add(entry.getKey() + ".seq");
            fieldKeys.add(entry.getKey() + ".pid");
        }
    }
}
