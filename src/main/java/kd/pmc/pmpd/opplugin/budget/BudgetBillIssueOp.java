/*
 * Issues a budget bill by pushing it through BOTP conversion into one internal budget bill for
 * each budget type that has no generated bill yet, then writing the new bill ids and numbers back
 * onto the source. beginOperationTransaction runs three steps in a fixed order.
 * groupPendingTypesByBill collects, per budget type number, the source PKs whose scope rows have
 * no sub bill. executeIssueByType pushes, numbers and saves the target bills for each type,
 * throwing on any failure. writeBackAndSaveAll stamps the matching scope rows and the budget phase
 * and persists the sources. The budget type number is also used as the target entity key, and the
 * per-type map keyed by source PK is the only state passed between the steps.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 下达操作 OperationServicePlugIn
 * <p>
 * 为内部预算范围中尚未生成内部预算单的预算类型，
 * 通过 BOTP 下推自动创建内部预算单。
 * <p>
 * 执行逻辑：
 * 1. 从 scopeentryentity 提取未生成内部预算单的预算类型，按预算类型分组源单
 * 2. 每个预算类型执行一次 BOTP 下推（包含该类型下的全部源单），并保存生成的目标单据
 * 3. 目标单据无单号且无编码规则时以随机值兜底
 * 4. 将预算单号回写到 scopeentryentity（scopesubbillid / scopesubbillno / scopebudgetstatus=B）
 * 5. budgetphase → INTERNAL
 */
public class BudgetBillIssueOp extends AbstractOperationServicePlugIn {

    private static final Log LOG = LogFactory.getLog(BudgetBillIssueOp.class);

    // ============================================================================
    // 1. 字段准备
    // ============================================================================

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the fields that are read or written later, so the transaction's data entities carry
        // them. Without them, the scope rows would lack the budget type number and the sub bill
        // columns that grouping and write-back depend on.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("scopeentryentity.scopebudgeteneityid.number");
        fieldKeys.add("scopeentryentity.scopesubbillid");
        fieldKeys.add("scopeentryentity.scopesubbillno");
        fieldKeys.add("scopeentryentity.scopebudgetstatus");
        fieldKeys.add("budgetphase");
        fieldKeys.add("wbsentryentity.id");
    }

    // ============================================================================
    // 2. 事务内执行
    // ============================================================================

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // A call with no entities does nothing, so no push, save or phase change happens.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // Step 1: 识别待下推 → 按预算类型分组
        Map<String, List<Object>> typeToBillPKs = groupPendingTypesByBill(dataEntities);
        // With nothing pending, the method returns before write-back, so budgetphase stays as it
        // was for every bill in the batch.
        if (typeToBillPKs.isEmpty()) {
            return;
        }

        // Step 2: 按预算类型逐个 BOTP 下推
        Map<String, Map<Object, IssuedBillInfo>> issuedResultByType = executeIssueByType(typeToBillPKs);

        // Step 3: 回写 scopeentryentity 并保存
        writeBackAndSaveAll(dataEntities, issuedResultByType);
    }

    // ============================================================================
    // 3. 按预算类型分组：找出尚未生成内部预算单的预算类型
    // ============================================================================

    /**
     * 识别哪些预算类型需要执行自动下推，按预算类型分组返回。
     * <p>
     * 条件：预算类型编号非空且 scopesubbillid 为空或 0（未生成预算单）。
     * 每个预算类型对应一个目标实体，同一个预算类型下可能有多个源单据需要下推。
     */
    private Map<String, List<Object>> groupPendingTypesByBill(DynamicObject[] dataEntities) {
        // key=预算类型编号(number), value=需要下推的源单据PK列表
        Map<String, List<Object>> pending = new LinkedHashMap<>();
        // Scans every scope row of every source bill and keeps a row only when it has a non-blank
        // budget type number and no generated sub bill.
        for (DynamicObject dataEntity : dataEntities) {
            Object billPK = dataEntity.getPkValue();
            DynamicObjectCollection scopeEntries = dataEntity.getDynamicObjectCollection("scopeentryentity");
            if (scopeEntries == null || scopeEntries.isEmpty()) {
                continue;
            }
            for (DynamicObject row : scopeEntries) {
                DynamicObject budgetTypeObj = row.getDynamicObject("scopebudgeteneityid");
                if (budgetTypeObj == null) {
                    continue;
                }
                // 预算单据类型编号
                String budgetType = budgetTypeObj.getString("number");
                if (StringUtils.isBlank(budgetType)) {
                    continue;
                }

                // 已生成预算单跳过（null 或 0 均视为未生成）
                Object subBillId = row.get("scopesubbillid");
                // Only null or a Long zero counts as not generated. For example, scopesubbillid 0L
                // lets the row through to grouping, while any other stored id skips it.
                if (subBillId != null && !Long.valueOf(0L).equals(subBillId)) {
                    continue;
                }

                // The LinkedHashMap keeps types in first-seen order, and pushes later run in that
                // order. For example, bills A and B both pending for type X give X → [A, B].
                pending.computeIfAbsent(budgetType, k -> new ArrayList<>()).add(billPK);
            }
        }
        return pending;
    }

    // ============================================================================
    // 4. 按预算类型逐个 BOTP 下推
    // ============================================================================

    /**
     * 按预算类型逐个执行 BOTP 下推，保存新增预算单，
     * 返回 <需要下推的预算类型, <源单据PK, IssuedBillInfo>> 映射。
     */
    private Map<String, Map<Object, IssuedBillInfo>> executeIssueByType(Map<String, List<Object>> typeToBillPKs) {
        // Keeps the insertion order of typeToBillPKs, so write-back sees the types in the order
        // they were pushed.
        Map<String, Map<Object, IssuedBillInfo>> result = new LinkedHashMap<>(typeToBillPKs.size());

        for (Map.Entry<String, List<Object>> entry : typeToBillPKs.entrySet()) {
            // The budget type number is passed on as the target entity number for push, load and
            // save alike.
            String budgetType = entry.getKey();
            List<Object> billPKs = entry.getValue();

            // BOTP 下推到目标预算类型
            ConvertOperationResult pushResult = executeBotpPushBatch(billPKs, budgetType);

            // 加载目标单据
            List<DynamicObject> targetBills = loadTargetBills(pushResult, budgetType);
            // Any empty result aborts the whole operation, even when earlier types were already
            // saved in this loop.
            if (targetBills.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString(
                        "下推生成目标单据为空。", "BudgetBillIssueOp_1", "mmc-pmpd-opplugin"));
            }

            // 设置关键属性
            for (DynamicObject targetBill : targetBills) {
                // billno 为空时优先走编码规则，无规则时退化为随机值兜底
                ensureBillNo(targetBill, budgetType);
                // Every generated target is saved with isrejected false, whatever value the
                // conversion put there.
                targetBill.set("isrejected", false);
            }

            // Saves all targets of one type in one call on that type's entity, with the option
            // from buildNoAuthOption.
            OperationResult saveResult = OperationServiceHelper.executeOperate(
                    "save",
                    budgetType,
                    targetBills.toArray(new DynamicObject[0]),
                    buildNoAuthOption()
            );
            // The thrown message contains every error text from the save result, joined by
            // buildSaveErrorMessage.
            if (!saveResult.isSuccess()) {
                String errorMsg = buildSaveErrorMessage(saveResult);
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "内部预算单保存失败: %s。", "BudgetBillIssueOp_2", "mmc-pmpd-opplugin"), errorMsg));
            }

            // The resulting map, keyed by source PK, is what writeBackAndSaveAll looks up for each
            // scope row of that type.
            Map<Object, IssuedBillInfo> pkToInfo = buildIssuedInfoMap(targetBills, budgetType, saveResult);
            result.put(budgetType, pkToInfo);
        }

        return result;
    }

    /**
     * 从目标单据列表中按源单据 PK 建立 → IssuedBillInfo 映射。
     * 使用 targetBill.budgetbillid.id 关联源单据。
     */
    private Map<Object, IssuedBillInfo> buildIssuedInfoMap(
            List<DynamicObject> targetBills, String budgetType, OperationResult saveResult) {
        // 按索引对应 targetBills 取保存后的 PK
        List<Object> successPkIds = saveResult.getSuccessPkIds();

        // Pairs each target with its source through budgetbillid, and with the save output by list
        // position. The i-th target takes the i-th success PK and bill number, so the save result
        // must list them in the same order as targetBills.
        Map<Object, IssuedBillInfo> result = new HashMap<>(targetBills.size());
        for (int i = 0; i < targetBills.size(); i++) {
            DynamicObject targetBill = targetBills.get(i);

            // 通过目标单据关联的源单据ID建立反向映射
            Object sourcePK = targetBill.get("budgetbillid.id");
            if (sourcePK == null) {
                DynamicObject sourceObj = targetBill.getDynamicObject("budgetbillid");
                if (sourceObj != null) {
                    sourcePK = sourceObj.getPkValue();
                }
            }

            IssuedBillInfo info = new IssuedBillInfo();
            info.budgetType = budgetType;

            // When the save result holds fewer ids than there are targets, the later targets keep
            // billId null.
            if (successPkIds != null && i < successPkIds.size()) {
                info.billId = successPkIds.get(i);
            }

            // 业务单号还原：优先从 saveResult.getBillNos() 按索引取，其次读目标单据 billno 属性
            String billNo = null;
            // The save result's number comes first, because a code rule may only assign the number
            // during save. For example, ensureBillNo leaves billno blank when a rule exists.
            if (saveResult.getBillNos() != null && i < saveResult.getBillNos().size()) {
                billNo = saveResult.getBillNos().get(i);
            }
            if (billNo == null) {
                // Falls back to the number already on the target, such as the UUID prefix written
                // by ensureBillNo.
                billNo = targetBill.getString("billno");
            }
            info.billNo = billNo;

            // When two targets map to the same source PK, the later index overwrites the earlier
            // one.
            result.put(sourcePK, info);
        }
        return result;
    }

    // ============================================================================
    // 5. 回写 scopeentryentity 并保存
    // ============================================================================

    /**
     * 将预算单号回写到源单的 scopeentryentity 明细中，
     * 并设置 budgetphase → INTERNAL，一次 SaveServiceHelper.update 完成持久化。
     * 通过 scopeentryentity.scopebudgeteneityid.number 匹配预算类型。
     */
    private void writeBackAndSaveAll(DynamicObject[] dataEntities,
                                     Map<String, Map<Object, IssuedBillInfo>> issuedResultByType) {
        if (issuedResultByType.isEmpty()) {
            return;
        }
        // Every entity in the batch gets budgetphase INTERNAL, even one whose rows matched no
        // issued bill, because the phase is set outside the row loop.
        for (DynamicObject dataEntity : dataEntities) {
            Object billPK = dataEntity.getPkValue();

            DynamicObjectCollection scopeEntries = dataEntity.getDynamicObjectCollection("scopeentryentity");
            if (scopeEntries != null) {
                for (DynamicObject scopeRow : scopeEntries) {
                    DynamicObject budgetTypeObj = scopeRow.getDynamicObject("scopebudgeteneityid");
                    String budgetType = budgetTypeObj != null
                            ? budgetTypeObj.getString("number") : null;
                    // Rows without a budget type are skipped. A blank but non-null number simply
                    // finds no entry in the per-type map.
                    if (budgetType == null) {
                        continue;
                    }

                    // The lookup has two levels: first the row's budget type, then the current
                    // source bill's PK inside that type's map.
                    Map<Object, IssuedBillInfo> pkToInfo = issuedResultByType.get(budgetType);
                    if (pkToInfo == null) {
                        continue;
                    }

                    // A row is stamped only when this bill was pushed for the row's type. billId
                    // may be null when the save returned fewer ids.
                    IssuedBillInfo info = pkToInfo.get(billPK);
                    if (info != null) {
                        scopeRow.set("scopesubbillid", info.billId);
                        scopeRow.set("scopesubbillno", info.billNo);
                        // Status B marks the row as issued. BudgetBillRecallOp sets it back to A.
                        scopeRow.set("scopebudgetstatus", "B");
                    }
                }
            }

            dataEntity.set("budgetphase", "INTERNAL");
        }
        // A single update persists the stamped scope rows and the phase of all source bills
        // together, after every type has been pushed and saved.
        SaveServiceHelper.update(dataEntities);

        LOG.info("[BudgetBillIssueOp] issue success, issuedTypes={}", issuedResultByType.keySet());
    }

    // ============================================================================
    // 6. BOTP 转换
    // ============================================================================

    /**
     * 执行 BOTP 批量下推转换，生成目标单据但不保存。
     * 下推失败或无结果时抛出 KDBizException。
     */
    private ConvertOperationResult executeBotpPushBatch(
            List<Object> sourceBillPKs, String targetEntity) {
        // The source entity is always pmpd_budgetbill, and the target is the budget type's entity.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("pmpd_budgetbill");
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.setBuildConvReport(true);
        // resolveRuleId returns null for any target other than the three known budget entities.
        pushArgs.setRuleId(resolveRuleId(targetEntity));

        // Adds one selected row per source PK, so every pending bill of the type goes into the
        // same push.
        List<ListSelectedRow> rows = new ArrayList<>(sourceBillPKs.size());
        for (Object pk : sourceBillPKs) {
            rows.add(new ListSelectedRow(pk));
        }
        pushArgs.setSelectedRows(rows);

        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        // A null result and an unsuccessful result both abort. With a null result the detail part
        // of the message is empty.
        if (result == null || !result.isSuccess()) {
            String detail = result != null ? result.getMessage() : "";
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "下推[%1$s]失败: %2$s。", "BudgetBillIssueOp_3", "mmc-pmpd-opplugin"),
                    targetEntity, detail));
        }
        return result;
    }

    /**
     * 根据目标预算实体标识返回对应的 BOTP 转换规则 ID，未知实体返回 null。
     */
    private String resolveRuleId(String targetEntity) {
        // Each of the three known budget entities has its own fixed conversion rule id. Any other
        // target gets null.
        switch (targetEntity) {
            case "pmpd_materialbudget":
                return "2478454388457223168";
            case "pmpd_mfgcostbudget":
                return "2478455965976900608";
            case "pmpd_projexpbudget":
                return "2478555449994013696";
            default:
                return null;
        }
    }

    // ============================================================================
    // 7. 加载下推后生成的目标单据
    // ============================================================================

    private List<DynamicObject> loadTargetBills(ConvertOperationResult pushResult, String targetEntity) {
        // Uses the target entity's metadata so the pushed objects load as full bills of that type.
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetEntity);
        List<DynamicObject> targetBills = pushResult.loadTargetDataObjects(
                BusinessDataServiceHelper::loadRefence, targetMainType);
        // A null load becomes an empty list, and the caller then throws its "empty target" error.
        return targetBills != null ? targetBills : Collections.emptyList();
    }

    // ============================================================================
    // 8. 工具方法
    // ============================================================================

    /**
     * 若 BOTP 下推产出的单据未赋值单号则自动生成；
     * 已配置编码规则则交给保存流程生成，未配置编码规则则用 UUID 前缀兜底。
     */
    private void ensureBillNo(DynamicObject targetBill, String targetEntity) {
        // A number already set by the conversion is kept as it is.
        String billNo = targetBill.getString("billno");
        if (StringUtils.isNotBlank(billNo)) {
            return;
        }
        // When a code rule exists, billno is left blank for the save to fill, and
        // buildIssuedInfoMap later reads that number from the save result.
        boolean codeRuleExist = CodeRuleServiceHelper.isExist(targetEntity, targetBill, null);
        if (codeRuleExist) {
            return;
        }
        // Removing the dashes turns the 36-character UUID into 32 hex characters, and the first 25
        // are kept.
        targetBill.set("billno", UUID.randomUUID()
                .toString()
                .replace("-", "")
                .substring(0, 25));
    }

    private static OperateOption buildNoAuthOption() {
        // Sets the two variables ishasright and skipCheckDataPermission to "true".
        // BudgetBillRecallOp builds the same option inline for its delete.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        return option;
    }

    /**
     * Joins every error message with "; ". It returns an empty string when the result has no error
     * infos.
     */
    private String buildSaveErrorMessage(OperationResult result) {
        StringBuilder sb = new StringBuilder(128);
        if (result.getAllErrorInfo() != null) {
            for (OperateErrorInfo error : result.getAllErrorInfo()) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(error.getMessage());
            }
        }
        return sb.toString();
    }

    // ============================================================================
    // 内部数据结构
    // ============================================================================

    /**
     * 单条已下推的预算类型信息。
     */
    private static class IssuedBillInfo {
        /**
         * Filled per target in buildIssuedInfoMap. billId and billNo are what writeBackAndSaveAll
         * copies into the scope row.
         */
        String budgetType;
        Object billId;
        String billNo;
    }
}
