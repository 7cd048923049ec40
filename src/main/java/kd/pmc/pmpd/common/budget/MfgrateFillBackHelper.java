/*
 * Two lookups for filling back manufacturing rates, both returning null when nothing is found: a
 * cost type by creating organization, and a resource id read from a cost item.
 */
package kd.pmc.pmpd.common.budget;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 制造费率保存回填：按核算组织取成本类型，按费用项取资源。
 */
public class MfgrateFillBackHelper {

    /** 创建组织为该核算组织的第一个成本类型ID，没有时返回 null */
    public static Long findCosttypeIdByOrg(Long acctorgId) {
        // Only the id field is fetched; the filter sets no order, so when several rows match,
        // which one comes back is not fixed here.
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "id",
                new QFilter[]{new QFilter("createorg", "=", acctorgId)});
        return costType == null ? null : costType.getLong("id");
    }

    /** 费用项上的资源ID，费用项或资源为空时返回 null */
    public static Long getResourceIdFromCostitem(DynamicObject costItem) {
        if (costItem == null) {
            return null;
        }
        DynamicObject resource = costItem.getDynamicObject("resource");
        // null, not 0, marks an absent resource.
        return resource == null ? null : resource.getLong("id");
    }
}
