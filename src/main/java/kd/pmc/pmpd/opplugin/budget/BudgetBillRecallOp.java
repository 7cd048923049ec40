/*
 * Recalls issued internal budget bills. Inside the operation transaction it groups the non-zero
 * scopesubbillid values of all source bills by budget type number and deletes those bills from the
 * entity of the same name. Only if every type deletes cleanly does it reload each source bill and
 * reset it to its pre-issue state. Deletion errors are gathered across all types before a single
 * KDBizException is thrown, so the message names every failing entity and its bill numbers. The
 * reset undoes BudgetBillIssueOp's write-back and also clears entryentity, zeroes four totals and
 * sets budgetphase to INITIATE.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 收回操作 OperationServicePlugIn
 * <p>
 * 本插件的完整职责：
 * 1. beginOperationTransaction — 收集 scopeentryentity 中所有 scopesubbillid，
 *    根据 scopebudgeteneityid.number 分别删除对应的内部预算单（pmpd_materialbudget / pmpd_mfgcostbudget / pmpd_projexpbudget）；
 *    删除失败时抛出 KDBizException，收回操作中止。
 * 2. beginOperationTransaction — 重置源单：
 *    scopeentryentity 三列（scopesubbillid / scopesubbillno / scopebudgetstatus）+ 可下达预算表体 entryentity 清空 +
 *    四个总金额字段置 0 + budgetphase 置回 INITIATE。
 */
public class BudgetBillRecallOp extends AbstractOperationServicePlugIn {

    private static final Log LOG = LogFactory.getLog(BudgetBillRecallOp.class);

    // ============================================================================
    // 1. 字段准备
    // ============================================================================

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the scope columns and budgetphase are loaded here. The reset step reloads the full
        // bill, because it also touches entryentity and the totals.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("scopeentryentity.scopebudgeteneityid.number");
        fieldKeys.add("scopeentryentity.scopesubbillid");
        fieldKeys.add("scopeentryentity.scopesubbillno");
        fieldKeys.add("scopeentryentity.scopebudgetstatus");
        fieldKeys.add("budgetphase");
    }

    // ============================================================================
    // 2. 事务内执行
    // ============================================================================

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // Step 1: 收集所有内部预算单 ID（按预算类型分组）
        Map<String, List<Object>> typeToSubBillIds = collectSubBillIdsFromScope(dataEntities);

        // Step 2: 删除对应类型的内部预算单
        List<String> failMsgs = new ArrayList<>();
        // Tries every type even after a failure, so the final message lists every failing entity
        // rather than only the first.
        if (!typeToSubBillIds.isEmpty()) {
            for (Map.Entry<String, List<Object>> entry : typeToSubBillIds.entrySet()) {
                String errMsg = deleteInternalBills(entry.getKey(), entry.getValue());
                if (errMsg != null) {
                    failMsgs.add(errMsg);
                }
            }
        }

        // 有任一预算类型删除失败 → 抛出可定位到具体实体/单号的异常
        if (!failMsgs.isEmpty()) {
            // Throws before any source bill is reset, so sources keep their sub bill links
            // whenever any delete fails.
            throw new KDBizException(String.join(" ", failMsgs));
        }

        // Step 3: 每个源单据重置 scopeentryentity + 清空 entryentity + 总金额 + 阶段
        for (DynamicObject dataEntity : dataEntities) {
            // Every bill in the batch is reset, including one whose scope rows had no generated
            // sub bill.
            updateSourceBillAfterRecall(dataEntity.getPkValue());
        }
    }

    // ============================================================================
    // 3. 删除内部预算单
    // ============================================================================

    /**
     * 收集 scopeentryentity 中已生成的内部预算单 ID，按预算类型编号分组返回。
     */
    private Map<String, List<Object>> collectSubBillIdsFromScope(DynamicObject[] dataEntities) {
        // key=预算类型编号(number), value=该类型下已生成的内部预算单ID列表
        Map<String, List<Object>> typeToSubBillIds = new LinkedHashMap<>();
        // Collects the generated sub bill ids of all source bills into one list per budget type,
        // so each type needs only one delete call.
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection scopeEntries = dataEntity.getDynamicObjectCollection("scopeentryentity");
            if (scopeEntries == null || scopeEntries.isEmpty()) {
                continue;
            }
            for (DynamicObject row : scopeEntries) {
                DynamicObject budgetTypeObj = row.getDynamicObject("scopebudgeteneityid");
                if (budgetTypeObj == null) {
                    continue;
                }
                String budgetType = budgetTypeObj.getString("number");
                if (StringUtils.isBlank(budgetType)) {
                    continue;
                }
                // 已生成的内部预算单（null/0 均视为未生成）
                Object subBillId = row.get("scopesubbillid");
                // Uses the same null-or-Long-zero test as the issue operation. For example, ids 0L
                // and null are skipped, while a stored id is added under its type.
                if (subBillId != null && !Long.valueOf(0L).equals(subBillId)) {
                    typeToSubBillIds.computeIfAbsent(budgetType, k -> new ArrayList<>()).add(subBillId);
                }
            }
        }
        return typeToSubBillIds;
    }

    /**
     * 删除指定预算类型实体下的内部预算单。
     *
     * @return null=成功（含无可删单据）；非null=失败的单据号描述
     */
    private String deleteInternalBills(String targetEntity, List<Object> billIds) {
        if (billIds == null || billIds.isEmpty()) {
            return null;
        }
        // 仅查询 id + billno 用于定位删除范围与失败提示，不需要完整数据加载
        QFilter existFilter = new QFilter("id", "in", billIds.toArray());
        // Queries only id and billno, to find which ids still exist. For example, if three ids are
        // requested and two are found, only those two are deleted.
        DynamicObjectCollection existing = QueryServiceHelper.query(
                targetEntity, "id,billno", new QFilter[]{existFilter});
        // Treated as success when none of the ids still exist, so the recall can still reset the
        // source.
        if (existing == null || existing.isEmpty()) {
            LOG.info("[BudgetBillRecallOp] no existing bills to delete for entity={}", targetEntity);
            return null;
        }

        // The deleted ids come from the query result, not the input list, which keeps already
        // removed bills out of the delete call.
        Object[] idArray = existing.stream().map(row -> row.get("id")).toArray();
        List<String> billNos = new ArrayList<>(existing.size());
        for (DynamicObject row : existing) {
            String billNo = row.getString("billno");
            // Blank bill numbers are left out, so the failure text lists only real numbers.
            if (StringUtils.isNotBlank(billNo)) {
                billNos.add(billNo);
            }
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        OperationResult result = OperationServiceHelper.executeOperate(
                "delete", targetEntity, idArray, option);
        // Returns a message instead of throwing, so the caller can collect failures from all types
        // before aborting.
        if (!result.isSuccess()) {
            String entityName = resolveEntityName(targetEntity);
            String billNoStr = String.join(",", billNos);
            String errorDetail = buildOperationErrorMessage(result);
            return String.format(ResManager.loadKDString(
                    "%1$s[%2$s]删除失败，收回操作中止：%3$s", "BudgetBillRecallOp_0", "mmc-pmpd-opplugin"),
                    entityName, billNoStr, errorDetail);
        }
        return null;
    }

    /** 解析预算实体标识为业务名称，用于错误提示。 */
    private static String resolveEntityName(String entity) {
        // Any entity outside the three known ones is shown by its raw key.
        if ("pmpd_materialbudget".equals(entity)) {
            return ResManager.loadKDString("材料预算单", "BudgetBillRecallOp_mat", "mmc-pmpd-opplugin");
        }
        if ("pmpd_mfgcostbudget".equals(entity)) {
            return ResManager.loadKDString("制造费用预算单", "BudgetBillRecallOp_mfg", "mmc-pmpd-opplugin");
        }
        if ("pmpd_projexpbudget".equals(entity)) {
            return ResManager.loadKDString("项目费用预算单", "BudgetBillRecallOp_proj", "mmc-pmpd-opplugin");
        }
        return entity;
    }

    // ============================================================================
    // 4. 重置源单
    // ============================================================================

    /**
     * 重新加载源单并重置：
     * scopeentryentity 三列重置 + 可下达预算表体 entryentity 清空 + 四个总金额置 0 + budgetphase 置回 INITIATE。
     */
    private void updateSourceBillAfterRecall(Object billPK) {
        // A bill that can no longer be loaded is skipped without an error.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billPK, "pmpd_budgetbill");
        if (bill == null) {
            return;
        }
        // 重置 scopeentryentity 三列
        DynamicObjectCollection scopeEntries = bill.getDynamicObjectCollection("scopeentryentity");
        if (scopeEntries != null) {
            for (DynamicObject row : scopeEntries) {
                // Setting 0L makes the row count as not generated again for the validator and the
                // issue operation, so the bill can be issued again.
                row.set("scopesubbillid", 0L);
                row.set("scopesubbillno", "");
                row.set("scopebudgetstatus", "A");
            }
        }
        // 清空可下达预算表体，四个总金额字段置 0
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        if (entries != null) {
            // Clears every line of entryentity. The four totals below are then zeroed so they
            // match the empty body.
            entries.clear();
        }
        bill.set("materialtotal", BigDecimal.ZERO);
        bill.set("costtotal", BigDecimal.ZERO);
        bill.set("expensetotal", BigDecimal.ZERO);
        bill.set("budgetgrandtotal", BigDecimal.ZERO);
        bill.set("budgetphase", "INITIATE");

        // Each source bill is saved with its own update call.
        SaveServiceHelper.update(bill);
    }

    // ============================================================================
    // 工具方法
    // ============================================================================

    /**
     * 聚合 {@link OperationResult} 中所有错误信息为一段可读文本。
     * <p>
     * 优先遍历 {@link OperationResult#getValidateResult()} 中每条 {@link ValidateResult#getAllErrorInfo()}，
     * 未取到时回落到 {@link OperationResult#getAllErrorInfo()}，最后回落到 {@link OperationResult#getMessage()}。
     *
     * @param result 操作执行结果
     * @return 拼接后的错误消息，多条以 "; " 分隔
     */
    private static String buildOperationErrorMessage(OperationResult result) {
        StringBuilder sb = new StringBuilder(128);
        // 优先遍历校验器结果，提取其中的错误消息
        if (result.getValidateResult() != null) {
            // Validator messages are gathered first, because a delete rejected by validation
            // carries its reasons there.
            for (ValidateResult vr : result.getValidateResult().getValidateErrors()) {
                if (vr.getAllErrorInfo() != null) {
                    for (OperateErrorInfo err : vr.getAllErrorInfo()) {
                        if (sb.length() > 0) {
                            sb.append("; ");
                        }
                        sb.append(err.getMessage());
                    }
                }
            }
        }
        // 回落到操作级错误
        if (sb.length() == 0 && result.getAllErrorInfo() != null) {
            // Used only when no validator message was found.
            for (OperateErrorInfo err : result.getAllErrorInfo()) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(err.getMessage());
            }
        }
        // 最后回落到操作消息
        if (sb.length() == 0 && !StringUtils.isBlank(result.getMessage())) {
            // The last fallback. The result stays empty if the operation message is blank as well.
            sb.append(result.getMessage());
        }
        return sb.toString();
    }
}
