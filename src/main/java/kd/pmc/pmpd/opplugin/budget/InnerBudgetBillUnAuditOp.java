/*
 * Updates the parent budget bills when inner budget bills are un-audited. onAddValidators adds
 * InnerBudgetBillUnauditValidator, and onPreparePropertys loads all fields of the three inner
 * types plus budgetbillid. endOperationTransaction loads every referenced pmpd_budgetbill once.
 * For each budget bill, it sets the scope rows of its un-audited inner bills to status B and
 * removes the entryentity rows pointing to them. It then saves that bill at most once and calls
 * BudgetBillSyncService. Inner bills without a usable budget bill id, and budget bills that do not
 * load, are left untouched.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pmpd.mservice.api.BudgetBillSyncService;
import kd.mmc.pmpd.servicehelper.ServiceFactory;

/**
 * 内部预算单反审核插件
 *
 */
public class InnerBudgetBillUnAuditOp extends AbstractOperationServicePlugIn {

    private static final Log LOG = LogFactory.getLog(InnerBudgetBillUnAuditOp.class);

    /**
     * 内部预算子单据实体编码列表
     */
    private static final String[] INNER_BILL_ENTITY_NUMBERS = {
            "pmpd_materialbudget",
            "pmpd_mfgcostbudget",
            "pmpd_projexpbudget"
    };

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new InnerBudgetBillUnauditValidator());
    }

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        final List<String> fieldKeys = e.getFieldKeys();
        for (final String entityNumber : INNER_BILL_ENTITY_NUMBERS) {
            addEntityAllProperties(fieldKeys, entityNumber);
        }
        // 加载预算单ID字段，用于反写时定位预算单
        fieldKeys.add("budgetbillid");
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The whole batch is passed unfiltered to each budget bill, which then picks out its own
        // inner bills by budgetbillid.
        final DynamicObject[] innerBills = e.getDataEntities();
        // 批量加载所有关联的预算单
        Map<Long, DynamicObject> budgetBillMap = batchLoadBudgetBills(innerBills);
        // 按预算单维度批量处理，每张预算单只保存一次
        for (Map.Entry<Long, DynamicObject> entry : budgetBillMap.entrySet()) {
            Long budgetBillId = entry.getKey();
            DynamicObject budgetBill = entry.getValue();
            reverseAuditWritebackForBudgetBill(budgetBillId, budgetBill, innerBills);
        }
    }

    /**
     * 提取预算单ID，处理 DynamicObject 和 Long 两种类型，过滤 0 和 null
     *
     * @param innerBill 内部预算单据
     * @return 预算单ID，无效时返回 null
     */
    private static Long extractBudgetBillId(DynamicObject innerBill) {
        Object raw = innerBill.get("budgetbillid");
        if (raw == null) {
            return null;
        }
        // A reference whose key is not a Long yields null. A Long key is returned even when it is
        // 0, because only the raw Long branch filters 0.
        if (raw instanceof DynamicObject) {
            Object pk = ((DynamicObject) raw).getPkValue();
            return pk instanceof Long ? (Long) pk : null;
        }
        if (raw instanceof Long) {
            Long id = (Long) raw;
            return (id == 0L) ? null : id;
        }
        // Any other raw type, such as a String id, is treated as missing and logged. The audit
        // plugin's extractPkValue passes such values through instead.
        LOG.warn("InnerBudgetBillUnAuditOp: unexpected budgetBillId type: {}", raw.getClass().getName());
        return null;
    }

    /**
     * 批量加载预算单
     * <p>返回 Map&lt;budgetBillId, DynamicObject&gt;，便于按预算单维度批量回写和保存</p>
     */
    private Map<Long, DynamicObject> batchLoadBudgetBills(final DynamicObject[] innerBills) {
        // 1. 收集所有合法预算单ID（去重）
        Set<Long> budgetBillIds = new LinkedHashSet<>(innerBills.length);
        for (final DynamicObject innerBill : innerBills) {
            Long id = extractBudgetBillId(innerBill);
            if (id != null) {
                budgetBillIds.add(id);
            }
        }
        // With no valid ids there is no loading, no saving and no sync at all.
        if (budgetBillIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // 2. 批量加载预算单
        DynamicObject[] budgetBills = BusinessDataServiceHelper.load(
                budgetBillIds.toArray(),
                EntityMetadataCache.getDataEntityType("pmpd_budgetbill"));
        // 3. 构建 Map<budgetBillId, DynamicObject>
        Map<Long, DynamicObject> map = new HashMap<>(budgetBillIds.size());
        if (budgetBills != null) {
            for (DynamicObject bill : budgetBills) {
                // Budget bills not returned by the load are absent from the map, so their inner
                // bills are never processed.
                Long pk = (Long) bill.getPkValue();
                if (pk != null) {
                    map.put(pk, bill);
                }
            }
        }
        return map;
    }

    /**
     * 单张预算单的反审核反写：先在内存中修改本预算单的状态字段，再删除分录行，最终只保存一次
     *
     * @param budgetBillId  预算单ID
     * @param budgetBill    预算单DO（批量加载后的引用，反写修改直接操作此对象）
     * @param innerBills      本次反审核的所有内部预算单据（用于定位需要删除的分录）
     */
    private void reverseAuditWritebackForBudgetBill(final Long budgetBillId,
                                                     final DynamicObject budgetBill,
                                                     final DynamicObject[] innerBills) {
        // Tracks whether any row was edited; it gates the save but not the sync.
        boolean changed = false;

        // 1. 遍历 scopeentryentity，将关联本次反审核内部单据的行的 scopebudgetstatus 置为 B
        DynamicObjectCollection scopeEntries = budgetBill.getDynamicObjectCollection("scopeentryentity");
        if (scopeEntries != null && !scopeEntries.isEmpty()) {
            // Only inner bills whose budgetbillid equals this budget bill's id are applied here.
            for (final DynamicObject innerBill : innerBills) {
                Long innerBudgetBillId = extractBudgetBillId(innerBill);
                if (!budgetBillId.equals(innerBudgetBillId)) {
                    continue;
                }
                Object innerBillPk = innerBill.getPkValue();
                if (innerBillPk == null) {
                    continue;
                }
                // Stops at the first matching scope row, so at most one row per inner bill is set
                // to B. scopesubbillid must equal the inner bill's key including its type, so Long
                // 100 does not match String "100".
                for (final DynamicObject row : scopeEntries) {
                    Object subBillId = row.get("scopesubbillid");
                    if (innerBillPk.equals(subBillId)) {
                        row.set("scopebudgetstatus", "B");
                        changed = true;
                        break;
                    }
                }
            }
        }

        // 2. 删除 entryentity 中 innerbillid 等于本次反审核内部预算单据主键的分录行
        DynamicObjectCollection entryEntities = budgetBill.getDynamicObjectCollection("entryentity");
        LOG.debug("InnerBudgetBillUnAuditOp: entryentity size={}, budgetBillId={}",
                entryEntities != null ? entryEntities.size() : 0, budgetBillId);
        if (entryEntities != null && !entryEntities.isEmpty()) {
            // 预构建：本预算单下需要删除的内部单据主键集合及对应的实体类型编码
            Set<Object> innerBillPks = new LinkedHashSet<>(innerBills.length);
            Map<Object, String> innerBillTypeMap = new HashMap<>(innerBills.length);
            for (final DynamicObject innerBill : innerBills) {
                Long innerBudgetBillId = extractBudgetBillId(innerBill);
                if (budgetBillId.equals(innerBudgetBillId)) {
                    Object pk = innerBill.getPkValue();
                    if (pk != null) {
                        innerBillPks.add(pk);
                        innerBillTypeMap.put(pk, innerBill.getDataEntityType().getName());
                    }
                }
            }

            List<Integer> removeIndexes = new ArrayList<>(entryEntities.size() / 2 + 1);
            for (int i = 0; i < entryEntities.size(); i++) {
                DynamicObject entry = entryEntities.get(i);
                // Rows without innerbillid can never match and are always kept.
                String entryInnerBillId = entry.getString("innerbillid");
                if (entryInnerBillId == null) {
                    continue;
                }
                // 通过 String 利用 equals 消除跨类型比较问题
                Object matchedPk = null;
                // Keys are compared as text, so Long 100 matches innerbillid "100". This is a
                // linear scan over this budget bill's inner bills for each row.
                for (Object pk : innerBillPks) {
                    if (entryInnerBillId.equals(String.valueOf(pk))) {
                        matchedPk = pk;
                        break;
                    }
                }
                if (matchedPk != null) {
                    // 交叉校验：innerbillentityid 基础资料编码应与匹配的内部单据实体类型一致
                    DynamicObject typeRef = entry.getDynamicObject("innerbillentityid");
                    if (typeRef != null) {
                        String entryTypeNumber = typeRef.getString("number");
                        String expectedType = innerBillTypeMap.get(matchedPk);
                        if (entryTypeNumber != null && expectedType != null
                                && !expectedType.equals(entryTypeNumber)) {
                            LOG.debug("InnerBudgetBillUnAuditOp: type mismatch at row[{}], skip", i);
                            continue;
                        }
                    }
                    removeIndexes.add(i);
                }
            }
            LOG.debug("InnerBudgetBillUnAuditOp: matched {} rows to remove for budgetBillId={}",
                    removeIndexes.size(), budgetBillId);
            if (!removeIndexes.isEmpty()) {
                // Removes from the highest index down so that earlier removals don't shift rows
                // still waiting. For indexes [1, 3], row 3 goes first, then row 1. Ascending order
                // would remove row 1 and then the row originally at index 4.
                for (int i = removeIndexes.size() - 1; i >= 0; i--) {
                    entryEntities.remove(removeIndexes.get(i).intValue());
                }
                changed = true;
            }
        }

        // 只在有变化时保存
        if (changed) {
            // Saves the edited scope and entry rows in one call. Unlike the sync, a failing save
            // is not caught here and propagates out of endOperationTransaction.
            SaveServiceHelper.save(new DynamicObject[]{budgetBill});
        }

        // 3. 调用同步接口，更新预算单阶段与合计金额
        callSyncBudgetBillPhaseAndTotals(budgetBillId);
    }

    /**
     * 调用 {@link BudgetBillSyncService} 同步预算单阶段与合计金额
     *
     * @param budgetBillId 预算单ID
     */
    private void callSyncBudgetBillPhaseAndTotals(final Long budgetBillId) {
        // Errors and unsuccessful results are only logged; they don't undo the save done before
        // this call.
        try {
            BudgetBillSyncService syncService = (BudgetBillSyncService) ServiceFactory.getService(BudgetBillSyncService.class);
            Map<String, Object> result = syncService.syncBudgetBillPhaseAndTotals(
                    Collections.singletonList(budgetBillId), Collections.emptyMap());
            // Only Boolean.TRUE under "success" counts; a missing key is logged as a failure
            // together with the msg value.
            boolean success = Boolean.TRUE.equals(result.get("success"));
            if (success) {
                LOG.info("InnerBudgetBillUnAuditOp: sync budget bill success, budgetBillId={}", budgetBillId);
            } else {
                LOG.warn("InnerBudgetBillUnAuditOp: sync budget bill failed, budgetBillId={}, msg={}",
                        budgetBillId, result.get("msg"));
            }
        } catch (Exception ex) {
            LOG.error("InnerBudgetBillUnAuditOp: sync budget bill error, budgetBillId={}", budgetBillId, ex);
        }
    }

    /**
     * 加载指定实体的全部属性字段（主表 + 分录）到 operation 字段列表中
     * <p>确保 endOperationTransaction 中能访问到完整的业务数据属性</p>
     *
     * @param fieldKeys 字段列表
     * @param entityNumber 实体编码
     */
    private static void addEntityAllProperties(List<String> fieldKeys, String entityNumber) {
        // 从缓存获取主实体类型
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // An entity number without cached metadata adds nothing.
        if (entityType == null) {
            return;
        }
        // 主表字段
        for (IDataEntityProperty prop : entityType.getProperties()) {
            fieldKeys.add(prop.getName());
        }
        // 分录字段
        Map<String, EntityType> allEntities = entityType.getAllEntities();
        if (allEntities != null) {
            for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
                String entryKey = entry.getKey();
                EntityType subType = entry.getValue();
                for (IDataEntityProperty prop : subType.getProperties()) {
                    fieldKeys.add(entryKey + "." + prop.getName());
                }
                // 分录框架字段
                fieldKeys.add(entryKey + ".seq");
                fieldKeys.add(entryKey + ".pid");
            }
        }
    }

}
