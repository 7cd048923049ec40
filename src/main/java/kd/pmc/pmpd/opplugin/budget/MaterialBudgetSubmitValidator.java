/*
 * Rejects material budget entities that list the same material twice under one WBS node. For each
 * entity with entries, rows are keyed by the WBS and material primary keys. Every row whose key
 * was already seen contributes a WBS/material name pair, and all pairs go into one error message.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class MaterialBudgetSubmitValidator extends AbstractValidator {
    private static final String FIELD_MATERIAL_ID = "materialid";

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = new HashSet<>(super.preparePropertys());
        fields.add("entryentity.wbsid");
        fields.add("entryentity." + FIELD_MATERIAL_ID);
        return fields;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity extDataEntity : dataEntities) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");

            if (entries == null) {
                continue;
            }
            validateDuplicateEntries(extDataEntity, entries);
        }
    }

    private void validateDuplicateEntries(ExtendedDataEntity extDataEntity,
                                          DynamicObjectCollection entries) {
        // A single row cannot duplicate anything, so lists with fewer than two rows are skipped.
        if (entries.size() < 2) {
            return;
        }

        Set<String> seenKeys = new HashSet<>(entries.size());
        Set<String> duplicateDescs = new HashSet<>(4);

        // For example, rows (W1,M1), (W1,M2), (W1,M1) repeat a key on the third row, which adds
        // one W1/M1 description. A fourth (W1,M1) row adds the same text again, and the set keeps
        // it only once.
        for (DynamicObject row : entries) {
            String key = buildDuplicateKey(row);
            // Rows missing a WBS or a material, or missing either primary key, are left out of the
            // comparison.
            if (key == null) {
                continue;
            }
            if (!seenKeys.add(key)) {
                String desc = buildDuplicateDesc(row);
                if (StringUtils.isNotBlank(desc)) {
                    duplicateDescs.add(desc);
                }
            }
        }

        if (!duplicateDescs.isEmpty()) {
            addErrorMessage(extDataEntity, String.format(ResManager.loadKDString(
                    "同一WBS节点下存在重复的物料记录[%1$s]，不允许提交。"
                            , "MaterialBudgetSubmitValidator_0", "mmc-pmpd-opplugin")
                    , String.join("; ", duplicateDescs)));
        }
    }

    private String buildDuplicateKey(DynamicObject row) {
        DynamicObject wbsObj = row.getDynamicObject("wbsid");
        DynamicObject materialObj = row.getDynamicObject(FIELD_MATERIAL_ID);
        if (wbsObj == null || materialObj == null) {
            return null;
        }

        Object wbsId = wbsObj.getPkValue();
        Object materialId = materialObj.getPkValue();
        if (wbsId == null || materialId == null) {
            return null;
        }

        // The key joins both primary keys with a bar, so equal pairs give equal strings.
        return wbsId + "|" + materialId;
    }

    private String buildDuplicateDesc(DynamicObject row) {
        DynamicObject wbsObj = row.getDynamicObject("wbsid");
        DynamicObject materialObj = row.getDynamicObject(FIELD_MATERIAL_ID);
        // A missing reference or name shows as "?", so the description is never null.
        String wbsName = (wbsObj != null) ? wbsObj.getString("name") : "?";
        String materialName = (materialObj != null) ? materialObj.getString("name") : "?";
        return (wbsName != null ? wbsName : "?") + "/" + (materialName != null ? materialName : "?");
    }
}
