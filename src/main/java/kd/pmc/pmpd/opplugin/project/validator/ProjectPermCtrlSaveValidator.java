/*
 * Rejects saving a project permission control scheme when any project type it selects is already
 * used by another scheme. For each bill, it loads from cache every scheme whose number differs,
 * and builds a map from project type id to name across all of them. It then keeps the names of
 * this bill's types found in that map. If any are found, it adds one error per bill listing them,
 * joined by commas.
 */
package kd.pmc.pmpd.opplugin.project.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 项目权限控制保存校验
 */
public class ProjectPermCtrlSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String number = dataEntity.getString("number");
            // The load runs once per bill. The bill's own stored copy is excluded by number, not
            // id, so it never conflicts with itself.
            Map<Object, DynamicObject> otherSchemes = BusinessDataServiceHelper.loadFromCache("pmpd_projpermctrlsch", "id,pjtype", new QFilter[]{new QFilter("number", "!=", number)});
            Map<Long, String> usedPjtypeNames = new HashMap<>();
            for (DynamicObject scheme : otherSchemes.values()) {
                MulBasedataDynamicObjectCollection pjtypeCol = (MulBasedataDynamicObjectCollection) scheme.get("pjtype");
                for (DynamicObject dynamicObject : pjtypeCol) {
                    DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
                    long id = fbasedataid.getLong("id");
                    String name = fbasedataid.getString("name");
                    // A type used by several other schemes maps to the same id, so it is kept only
                    // once.
                    usedPjtypeNames.put(id, name);
                }
            }
            MulBasedataDynamicObjectCollection pjtypeCol = (MulBasedataDynamicObjectCollection) dataEntity.get("pjtype");
            // The reference id is read through the fbasedataid_id key, which yields the same ids
            // used as keys in the map built above.
            List<Long> billPjtypeIds = pjtypeCol.stream().map(pjtypeObj -> pjtypeObj.getLong("fbasedataid_id")).collect(Collectors.toList());
            List<String> usedNames = new ArrayList<>();
            for (Long pjtypeId : billPjtypeIds) {
                if (usedPjtypeNames.containsKey(pjtypeId)) {
                    usedNames.add(usedPjtypeNames.get(pjtypeId));
                }
            }
            // Example: the bill selects types 5 and 9, and the map holds only 9 -> A. The error
            // then lists just A.
            if (usedNames.size() > 0) {
                String names = String.join(",", usedNames);
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("项目分类“%s”已存在权限控制方案。", "ProjectPermCtrlSaveValidator_0", "mmc-pmpd-opplugin", names));
            }
        }
    }
}
