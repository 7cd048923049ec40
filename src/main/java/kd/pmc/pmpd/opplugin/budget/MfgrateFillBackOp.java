/*
 * Before the operation's transaction, fills costtype from the accounting organization and resource
 * from the cost item on every entity. It first collects the distinct acctorg ids of the whole
 * batch and resolves each to a cost type once through MfgrateFillBackHelper. It then walks the
 * entities again, writing costtype_id from that map and resource_id from the helper. Reference
 * fields are reloaded last so the written ids become full referenced objects.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmpd.common.budget.MfgrateFillBackHelper;

/**
 * <p>操作插件：执行前回填字段.</p>
 * <p>功能一：根据核算组织（acctorg）带出成本类型（costtype）.</p>
 * <p>功能二：根据费用项目（costitemid）回填资源（resource）.</p>
 */
public class MfgrateFillBackOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(MfgrateFillBackOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("acctorg");
        e.getFieldKeys().add("costtype");
        e.getFieldKeys().add("costitemid");
        e.getFieldKeys().add("resource");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Besides skipping an empty call, this return keeps the later dataEntities[0] access from
        // failing on an empty array.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // 先收集所有 acctorg ID，一次构建 orgId → costtypeId 映射
        Set<Long> acctorgIds = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject acctorgObj = dataEntity.getDynamicObject("acctorg");
            if (acctorgObj != null) {
                acctorgIds.add(acctorgObj.getLong("id"));
            }
        }
        Map<Long, Long> acctorgToCosttypeId = buildAcctorgToCosttypeMap(acctorgIds);

        for (DynamicObject dataEntity : dataEntities) {
            fillCostType(dataEntity, acctorgToCosttypeId);
            fillResource(dataEntity);
        }

        // 刷新引用型字段
        BusinessDataServiceHelper.loadRefence(dataEntities, dataEntities[0].getDynamicObjectType());

        // The logged map covers every acctorg of this call; an org with no cost type does not
        // appear in it.
        if (dataEntities.length == 1) {
            logger.info("MfgrateFillBackOp-fillCostType==>acctorgToCosttypeId={}", acctorgToCosttypeId);
        }
    }

    // ============================================================
    // 内部方法：构建映射
    // ============================================================

    private Map<Long, Long> buildAcctorgToCosttypeMap(Set<Long> acctorgIds) {
        // Resolves each distinct org once, so ten entities sharing one org make a single helper
        // call. Orgs for which the helper returns null are left out of the map. An empty id set
        // returns an empty map without any lookup.
        Map<Long, Long> result = new HashMap<>(acctorgIds.size());
        if (acctorgIds.isEmpty()) {
            return result;
        }
        for (Long acctorgId : acctorgIds) {
            Long costtypeId = MfgrateFillBackHelper.findCosttypeIdByOrg(acctorgId);
            if (costtypeId != null) {
                result.put(acctorgId, costtypeId);
            }
        }
        return result;
    }

    // ============================================================
    // 内部方法：单行处理
    // ============================================================

    private void fillCostType(DynamicObject dataEntity, Map<Long, Long> acctorgToCosttypeId) {
        // Leaves costtype untouched when the entity has no acctorg or its org is absent from the
        // map. Otherwise it overwrites costtype_id by id, and the later reference reload turns
        // that id into an object.
        DynamicObject acctorgObj = dataEntity.getDynamicObject("acctorg");
        if (acctorgObj == null) {
            return;
        }
        long acctorgId = acctorgObj.getLong("id");
        Long costtypeId = acctorgToCosttypeId.get(acctorgId);
        if (costtypeId == null) {
            return;
        }
        dataEntity.set("costtype_id", costtypeId);
    }

    /**
     * Always writes resource_id with whatever the helper returns for the cost item, so a null
     * result clears any resource already on the entity.
     */
    private void fillResource(DynamicObject dataEntity) {
        DynamicObject costitemidObj = dataEntity.getDynamicObject("costitemid");
        Long resourceId = MfgrateFillBackHelper.getResourceIdFromCostitem(costitemidObj);
        dataEntity.set("resource_id", resourceId);
    }
}
