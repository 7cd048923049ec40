/*
 * Runs after inner budget bills of the three types listed below are audited. onPreparePropertys
 * asks the framework to load every header and entry field of all three entity types, so
 * endOperationTransaction has complete data to hand on. For each audited bill it runs two
 * writeback rules named after the bill's own entity. It then asks BudgetBillSyncService to refresh
 * the parent budget bill's phase and totals. A writeback failure is logged and aborts the
 * operation; a sync failure is logged and swallowed.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.business.writeback.WritebackExecuteHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.pmpd.mservice.api.BudgetBillSyncService;
import kd.mmc.pmpd.servicehelper.ServiceFactory;

/**
 * 内部预算单审核插件
 *
 */
public class InnerBudgetBillAuditOp extends AbstractOperationServicePlugIn {

    private static final Log LOG = LogFactory.getLog(InnerBudgetBillAuditOp.class);

    /**
     * 反写策略后缀01
     */
    private static final String WB_SUFFIX_01 = "_audit_01";
    /**
     * 反写策略后缀02
     */
    private static final String WB_SUFFIX_02 = "_audit_02";

    /**
     * 内部预算子单据实体编码列表
     */
    private static final String[] INNER_BILL_ENTITY_NUMBERS = {
            "pmpd_materialbudget",
            "pmpd_mfgcostbudget",
            "pmpd_projexpbudget"
    };

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        final List<String> fieldKeys = e.getFieldKeys();
        // Fields of all three types are added whichever entity the operation actually runs on.
        // Names shared between the types are added repeatedly, not deduplicated.
        for (final String entityNumber : INNER_BILL_ENTITY_NUMBERS) {
            addEntityAllProperties(fieldKeys, entityNumber);
        }
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        final String operationKey = e.getOperationKey();
        // Each bill is handled on its own, with its writeback always before its sync. Two audited
        // bills under the same budget bill therefore cause two sync calls for it.
        for (final DynamicObject innerBill : e.getDataEntities()) {
            // 执行反写
            executeWriteback(innerBill, operationKey);
            // 调用同步接口，更新预算单阶段与合计金额
            callSyncBudgetBillPhaseAndTotals(innerBill);
        }
    }

    /**
     * 执行基础框架标准反写
     * <p>根据反写策略编码 {实体编码}_audit_01、{实体编码}_audit_02 执行反写</p>
     *
     * @param innerBill 内部预算单据
     * @param operationKey 操作类型
     */
    private void executeWriteback(DynamicObject innerBill, String operationKey) {
        // Rule codes come from the runtime entity type, so each inner bill type uses its own pair
        // of writeback rules.
        String entityNumber = innerBill.getDataEntityType().getName();
        String wbCode01 = entityNumber + WB_SUFFIX_01;
        String wbCode02 = entityNumber + WB_SUFFIX_02;

        // 反写01
        try {
            WritebackExecuteHelper.autoWriteBack(innerBill, wbCode01, operationKey);
        } catch (Exception ex) {
            LOG.error("反写配置 {} 执行失败, billId={}", wbCode01, innerBill.getPkValue(), ex);
            throw ex;
        }

        // 反写02
        try {
            WritebackExecuteHelper.autoWriteBack(innerBill, wbCode02, operationKey);
        } catch (Exception ex) {
            LOG.error("反写配置 {} 执行失败, billId={}", wbCode02, innerBill.getPkValue(), ex);
            throw ex;
        }
    }

    /**
     * 内部预算审核：调用 BudgetBillSyncService 同步预算单阶段与合计金额
     *
     * @param innerBill 内部预算单据
     */
    private void callSyncBudgetBillPhaseAndTotals(DynamicObject innerBill) {
        // 获取预算单ID
        Object budgetBillIdRaw = innerBill.get("budgetbillid");
        // A DynamicObject reference yields its primary key. A raw Long 0 means no budget bill,
        // yields null, and the sync is skipped with a warning.
        Object budgetBillId = extractPkValue(budgetBillIdRaw);
        if (budgetBillId == null) {
            LOG.warn("InnerBudgetBillAuditOp: budgetBillId is null, skip sync, innerBillId={}",
                    innerBill.getPkValue());
            return;
        }
        try {
            BudgetBillSyncService syncService = (BudgetBillSyncService) ServiceFactory.getService(BudgetBillSyncService.class);
            // Synchronizes exactly one budget bill per call with no extra options. The returned
            // map is read for a "success" flag and a "msg" text.
            Map<String, Object> result = syncService.syncBudgetBillPhaseAndTotals(
                    Collections.singletonList(budgetBillId), Collections.emptyMap());
            // Anything other than Boolean.TRUE counts as failure and is only logged, including a
            // missing key.
            boolean success = Boolean.TRUE.equals(result.get("success"));
            if (success) {
                LOG.info("InnerBudgetBillAuditOp: sync budget bill success, budgetBillId={}", budgetBillId);
            } else {
                LOG.warn("InnerBudgetBillAuditOp: sync budget bill failed, budgetBillId={}, msg={}",
                        budgetBillId, result.get("msg"));
            }
        } catch (Exception ex) {
            LOG.error("InnerBudgetBillAuditOp: sync budget bill error, budgetBillId={}", budgetBillId, ex);
        }
    }

    /**
     * 提取主键值：DynamicObject 取 PK；Long 直接返回；为 null 或 0 返回 null
     *
     * @param value 原始值
     * @return 主键值，可为 null
     */
    private static Object extractPkValue(Object value) {
        // Only a raw Long 0 maps to null. A DynamicObject's key is returned unchanged, and any
        // other type, such as a String id, passes through as it is.
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Long) {
            return ((Long) value == 0L) ? null : (Long) value;
        }
        return value;
    }

    /**
     * 加载指定实体的全部属性字段（主表 + 分录）到 operation 字段列表中
     *
     * @param fieldKeys 字段列表
     * @param entityNumber 实体编码
     */
    private static void addEntityAllProperties(List<String> fieldKeys, String entityNumber) {
        // An entity number without cached metadata contributes no fields.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (entityType == null) {
            return;
        }
        for (IDataEntityProperty prop : entityType.getProperties()) {
            fieldKeys.add(prop.getName());
        }
        // Entry fields are added as "entryKey.property". Entry key E with property qty gives
        // E.qty, plus E.seq and E.pid for that entry.
        Map<String, EntityType> allEntities = entityType.getAllEntities();
        if (allEntities != null) {
            for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
                String entryKey = entry.getKey();
                EntityType subType = entry.getValue();
                for (IDataEntityProperty prop : subType.getProperties()) {
                    fieldKeys.add(entryKey + "." + prop.getName());
                }
                fieldKeys.add(entryKey + ".seq");
                fieldKeys.add(entryKey + ".pid");
            }
        }
    }
}
