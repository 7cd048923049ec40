/*
 * Upgrades project budget bills to a new version inside the operation transaction. It finds or
 * creates one version definition per org and project pair, pushes all selected bills through a
 * single BOTP rule into new pmpd_budgetbill bills, and sets their version, source reference and
 * phase. It then submits all of them in one call. For the first new bill of each source, it pushes
 * and saves one inner budget bill per budget type listed on that bill's scope tab. Each new bill
 * is then reloaded to write the inner bill ids and numbers into its scope rows, clear entryentity
 * and set phase INTERNAL. Any failed push, submit or save throws KDBizException, which stops the
 * whole batch; sourcePkToNewPk is filled in beginOperationTransaction and only read afterwards for
 * logging.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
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
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>项目预算单升版后端插件。</p>
 * <p>业务流程：</p>
 * <pre>
 * Phase 1: 查询版本定义
 *   → 按 (orgId, projectId) 组合查找下一版本号，相同组合只查询一次
 *   → 同组合内多个单据共享同一版本对象
 *   → 版本定义不存在时新建
 * Phase 2: 批量 BOTP 下推
 *   → 选中的单据通过 pmpd_budgetbill → pmpd_budgetbill 一次性下推
 *   → 回填版本 + 源单引用 + 预算阶段，清理范围页签子单信息，补齐单据编号
 * Phase 3: 批量提交
 *   → 一次性提交全部新单，记录源单与新单的映射关系
 * Phase 4: 批量内部预算单下推
 *   → 根据新单范围页签（scopeentryentity）中的预算类型，逐类型下推内部预算单并保存
 *   → 使用 3 个独立的 BOTP 规则（物料预算、制造费用预算、项目费用预算）
 *   → 下推结果写回新单的范围页签（子单ID、子单号、子单状态="B"）
 *   → 清空新单的 entryentity，预算阶段改为 "INTERNAL"
 * </pre>
 */
public class BudgetBillUpgradeOp extends AbstractOperationServicePlugIn {

    private static final Log LOG = LogFactory.getLog(BudgetBillUpgradeOp.class);
    /**
     * Maps each source bill PK to the PK of its submitted new bill. It is instance state, cleared
     * and refilled in beginOperationTransaction and read by afterExecuteOperationTransaction, so
     * it only links those two callbacks of the same plugin instance.
     */
    private final Map<Object, Object> sourcePkToNewPk = new HashMap<>(4);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds every field the later phases read from the operation's data entities, so that
        // project, version, source reference and scope columns are present on the entities handed
        // to beginOperationTransaction.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("effectstatus");
        fieldKeys.add("budgetphase");
        fieldKeys.add("versionid");
        fieldKeys.add("project.id");
        // 源单引用
        fieldKeys.add("sourcebillid");
        fieldKeys.add("sourcebillno");

        // 范围页签 — 内部预算下推需要这些字段
        fieldKeys.add("scopeentryentity.scopebudgeteneityid");
        fieldKeys.add("scopeentryentity.scopebudgeteneityid.number");
        fieldKeys.add("scopeentryentity.scopesubbillid");
        fieldKeys.add("scopeentryentity.scopesubbillno");
        fieldKeys.add("scopeentryentity.scopebudgetstatus");

        fieldKeys.add("wbsentryentity.id");

        fieldKeys.add("entryentity.id");

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 清空上次事务状态，防止插件实例被复用时累积旧数据
        sourcePkToNewPk.clear();

        DynamicObject[] dataEntities = e.getDataEntities();


        // ========== Phase 1: 查询版本定义 ==========
        // 相同 (orgId, projectId) 组合只查询一次，同组合内多个单据共享同一版本对象
        Map<Object, DynamicObject> sourceEntityByPK = new HashMap<>(dataEntities.length);
        // The key is "orgId_projectId", with the literal text null for a missing id; for example,
        // org 100 and project 7 give "100_7". Every bill with the same key receives the very same
        // version DynamicObject instance.
        Map<String, DynamicObject> nextVersionByOrgProject = new HashMap<>(dataEntities.length);
        List<ListSelectedRow> allSelectedRows = new ArrayList<>(dataEntities.length);

        for (DynamicObject dataEntity : dataEntities) {
            // 构建 BOTP 下推所需的 selectedRows
            Object sourceBillPK = dataEntity.getPkValue();
            // The selected rows follow the order of dataEntities, and sourceEntityByPK lets each
            // pushed bill be traced back to its source.
            allSelectedRows.add(new ListSelectedRow(sourceBillPK));
            sourceEntityByPK.put(sourceBillPK, dataEntity);

            // 收集 (projectId, orgId) 组合用于版本定义查询
            DynamicObject projectObj = dataEntity.getDynamicObject("project");
            Object projectId = projectObj != null ? projectObj.getPkValue() : null;
            // getDynamicObject returns either a DynamicObject or null, so orgId is the org PK or
            // null. The org object itself is passed on as createorg in case a new version
            // definition must be created.
            Object createOrg = dataEntity.getDynamicObject("org");
            Object orgId = createOrg instanceof DynamicObject
                ? ((DynamicObject) createOrg).getPkValue() : createOrg;

            String orgProjectKey = (orgId != null ? orgId.toString() : "null") + "_"
                + (projectId != null ? projectId.toString() : "null");
            // The version lookup runs only once per key, so a version definition created for the
            // first bill of a pair is reused by the other bills of that pair rather than looked up
            // again.
            if (!nextVersionByOrgProject.containsKey(orgProjectKey)) {
                nextVersionByOrgProject.put(orgProjectKey, findNextVersionByProject(projectId, orgId, createOrg));
            }
        }

        // ========== Phase 2: 批量执行 BOTP 下推 ==========
        // 一次性对所有选中单据执行 BOTP 下推（pmpd_budgetbill → pmpd_budgetbill）
        ConvertOperationResult pushResult = executeBotpPushBatch(allSelectedRows);

        // 加载 BOTP 生成的目标单据集合
        List<DynamicObject> allTargetBills = loadTargetBills(pushResult);
        // An empty target list would leave nothing to submit or push further, so it aborts the
        // operation here.
        if (allTargetBills.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString(
                "项目预算单升版失败：BOTP下推生成目标单据为空。",
                "BudgetBillUpgradeOp_1", "mmc-pmpd-opplugin"));
        }

        // 批量回填版本、源单引用、预算阶段等字段
        List<Object> sourcePkByTargetIdx = new ArrayList<>(allTargetBills.size());
        for (DynamicObject targetBill : allTargetBills) {
            // Phase 2.1: 通过 sourcebillid 反查源单
            Object sourceBillPK = targetBill.get("sourcebillid");
            DynamicObject sourceEntity = sourceEntityByPK.get(sourceBillPK);
            if (sourceEntity == null) {
                throw new KDBizException(ResManager.loadKDString(
                    "项目预算单升版失败：无法通过sourcebillid反查源预算单。",
                    "BudgetBillUpgradeOp_1b", "mmc-pmpd-opplugin"));
            }

            // Phase 2.2: 通过相同的 (projectId, orgId) 组合获取预查询的版本对象
            DynamicObject projectObj = sourceEntity.getDynamicObject("project");
            Object projectId = projectObj != null ? projectObj.getPkValue() : null;
            Object createOrg = sourceEntity.getDynamicObject("org");
            Object orgId = createOrg instanceof DynamicObject
                ? ((DynamicObject) createOrg).getPkValue() : createOrg;
            String orgProjectKey = (orgId != null ? orgId.toString() : "null") + "_"
                + (projectId != null ? projectId.toString() : "null");
            DynamicObject nextVersion = nextVersionByOrgProject.get(orgProjectKey);

            Object sourceBillNo = sourceEntity.get("billno");

            // Phase 2.3: 回填升版字段
            // - versionid: 共享版本对象
            // - sourcebillid/sourcebillno: 源单引用
            // - budgetphase: 升版场景统一为 INITIATE
            targetBill.set("versionid", nextVersion);
            // sourcebillid is written back explicitly instead of trusting the pushed value;
            // sourcebillno is only set when the source has a bill number.
            targetBill.set("sourcebillid", sourceBillPK);
            if (sourceBillNo != null) {
                targetBill.set("sourcebillno", sourceBillNo.toString());
            }
            targetBill.set("budgetphase", "INITIATE");

            // Phase 2.4: 清理范围页签中从源单带过来的内部预算单号/ID/状态
            clearScopeSubBillInfo(targetBill);

            // Phase 2.5: 单据编号兜底补号
            ensureBillNo(targetBill);

            // 记录源 PK 与目标单的对应关系（按 targetBill 索引）
            sourcePkByTargetIdx.add(sourceBillPK);
        }

        // ========== Phase 3: 批量提交新单 ==========
        List<Object> allNewBillPKs = submitBudgetBill(allTargetBills);

        // 建立源 PK → 新单 PK 的映射关系（用于 afterExecuteOperationTransaction 日志）
        for (int i = 0; i < allNewBillPKs.size(); i++) {
            // Index i lines up because submitBudgetBill returns PKs in the order of
            // allTargetBills, and sourcePkByTargetIdx was filled in that same loop order. If one
            // source produced several targets, put keeps the PK of the last one.
            sourcePkToNewPk.put(sourcePkByTargetIdx.get(i), allNewBillPKs.get(i));
        }

        // ========== Phase 4: 批量内部预算单下推 ==========
        // 每个源单只取第一张新单，按新单处理内部预算单下推和范围页签反写
        Map<Object, Object> firstNewBillPKBySrcPk = new LinkedHashMap<>(dataEntities.length);
        // This loop keeps the first target per source, unlike the map above, which keeps the last.
        for (int i = 0; i < allTargetBills.size(); i++) {
            DynamicObject targetBill = allTargetBills.get(i);
            if (targetBill == null) {
                continue;
            }
            // putIfAbsent keeps the first target per source, and the LinkedHashMap keeps the
            // sources in push order. For example, targets from sources [A, A, B] yield the new PKs
            // of target 0 and target 2.
            firstNewBillPKBySrcPk.putIfAbsent(sourcePkByTargetIdx.get(i), targetBill.getPkValue());
        }
        List<Object> firstNewBillPKs = new ArrayList<>(firstNewBillPKBySrcPk.values());
        // Only these first new bills take part in the inner budget push and the scope write-back.
        issueInnerBillsByBotp(firstNewBillPKs);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Only entities that have an entry in sourcePkToNewPk are logged, so a missing mapping
        // produces no log line and no error.
        for (DynamicObject dataEntity : e.getDataEntities()) {
            Object sourcePK = dataEntity.getPkValue();
            // 从 beginOperationTransaction 阶段建立的映射关系中读取新单 PK
            Object newPK = sourcePkToNewPk.get(sourcePK);
            if (newPK != null) {
                LOG.info("项目预算单升版成功，源单PK={}  新单PK={}", sourcePK, newPK);
            }
        }
    }

    /**
     * 批量 BOTP 下推（pmpd_budgetbill → pmpd_budgetbill）。
     * 下推失败或结果为空时抛出业务异常。
     */
    private ConvertOperationResult executeBotpPushBatch(List<ListSelectedRow> selectedRows) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("pmpd_budgetbill");
        pushArgs.setTargetEntityNumber("pmpd_budgetbill");
        // The push uses a fixed rule id and asks for a conversion report. A null result counts as
        // a failure with an empty detail text.
        pushArgs.setBuildConvReport(true);
        pushArgs.setRuleId("2479966869520408576");
        pushArgs.setSelectedRows(selectedRows);

        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        if (result == null || !result.isSuccess()) {
            String detail = result != null ? result.getMessage() : "";
            throw new KDBizException(String.format(ResManager.loadKDString(
                "项目预算单升版失败：BOTP下推失败 - %s", "BudgetBillUpgradeOp_3", "mmc-pmpd-opplugin"), detail));
        }
        return result;
    }

    /**
     * 加载 BOTP 生成的目标单据集合。
     * <p>只返回目标单据，不保存或提交；结果为空时返回空列表。</p>
     */
    private List<DynamicObject> loadTargetBills(ConvertOperationResult pushResult) {
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("pmpd_budgetbill");
        // Referenced data of the targets is loaded with BusinessDataServiceHelper.loadRefence. A
        // null list becomes an empty list, which the caller then rejects.
        List<DynamicObject> targetBills = pushResult.loadTargetDataObjects(
            BusinessDataServiceHelper::loadRefence, targetMainType);
        return targetBills != null ? targetBills : Collections.emptyList();
    }

    /**
     * 一次性提交全部新单，返回新单 PK 列表（与 targetBills 顺序一致）。
     */
    private List<Object> submitBudgetBill(List<DynamicObject> targetBills) {
        // All new bills are submitted in a single call with the option from buildNoAuthOption. Any
        // failure throws with the joined error texts, so none of the PKs below are returned.
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit",
            "pmpd_budgetbill", targetBills.toArray(new DynamicObject[0]), buildNoAuthOption());
        if (!submitResult.isSuccess()) {
            String errorMsg = buildOperationErrorMessage(submitResult);
            throw new KDBizException(String.format(ResManager.loadKDString(
                "项目预算单升版失败：提交操作失败 - %s", "BudgetBillUpgradeOp_4", "mmc-pmpd-opplugin"), errorMsg));
        }

        // 按 targetBills 顺序收集新单 PK
        List<Object> pks = new ArrayList<>(targetBills.size());
        // The PKs are read from the same objects in the same order, so the index of a returned PK
        // matches its index in targetBills.
        for (DynamicObject bill : targetBills) {
            pks.add(bill.getPkValue());
        }
        return pks;
    }

    /**
     * 批量内部预算单下推 + 范围页签反写。
     *
     * <p>按预算类型（pmpd_materialbudget/pmpd_mfgcostbudget/pmpd_projexpbudget）逐个下推，
     * 每个类型只对范围页签中包含该类型的新单下推，并单独保存生成的内部预算单。</p>
     *
     * @param newBillPKs 升版后新单的主键列表
     */
    private void issueInnerBillsByBotp(List<Object> newBillPKs) {
        // With no new bills, no inner push happens and no bill is reloaded or saved.
        if (newBillPKs == null || newBillPKs.isEmpty()) {
            return;
        }
        // 逐类型单独下推 + 单独保存，每次 BOTP 只下推一个目标实体
        Map<String, String> typeToUpgradeRuleId = new LinkedHashMap<>(4);
        // The LinkedHashMap fixes the push order to material, then manufacturing cost, then
        // project expense. Each budget type has its own fixed rule id.
        typeToUpgradeRuleId.put("pmpd_materialbudget", "2490063073436547072");
        typeToUpgradeRuleId.put("pmpd_mfgcostbudget", "2490065679709944832");
        typeToUpgradeRuleId.put("pmpd_projexpbudget", "2490070674765297664");

        // 新单PK → 范围页签中的预算类型集合，用于每类型下推时过滤单据
        Map<Object, Set<String>> enabledTypesByNewBillPK = loadEnabledScopeTypes(newBillPKs);

        // 保存每个类型的下推/保存结果，最后统一反写范围页签
        // - Key: 新单 PK
        // - Value: (budgetType → IssuedBillInfo)
        Map<Object, Map<String, IssuedBillInfo>> issuedInfoByNewBillPK = new LinkedHashMap<>(newBillPKs.size());

        for (Map.Entry<String, String> typeEntry : typeToUpgradeRuleId.entrySet()) {
            String budgetType = typeEntry.getKey();
            String ruleId = typeEntry.getValue();
            if (ruleId == null) {
                continue;
            }

            // 过滤出包含当前类型的新单 PK，无则跳过
            List<Object> enabledBillPKs = filterEnabledBillPKs(newBillPKs, budgetType, enabledTypesByNewBillPK);
            // A type is pushed only for the bills whose scope tab lists it; a type that no bill
            // lists is logged and skipped instead of failing.
            if (enabledBillPKs.isEmpty()) {
                LOG.info("BudgetBillUpgradeOp: skip BOTP push for [{}], no bill has this type enabled", budgetType);
                continue;
            }

            // 单类型 BOTP 下推
            ConvertOperationResult pushResult = executeUpgradeBotpPush(enabledBillPKs, budgetType, ruleId);
            // The target metadata is that of the current budget type, so each round loads bills of
            // one entity only.
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(budgetType);
            List<DynamicObject> targetBills = pushResult.loadTargetDataObjects(
                BusinessDataServiceHelper::loadRefence, targetMainType);
            if (targetBills == null) {
                targetBills = Collections.emptyList();
            }
            // Once at least one bill lists a type, the push for that type must produce bills; an
            // empty result aborts the batch.
            if (targetBills.isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                    "项目预算单升版失败：BOTP下推[%s]生成目标单据为空。",
                    "BudgetBillUpgradeOp_10", "mmc-pmpd-opplugin"),
                    getBudgetTypeName(budgetType)));
            }

            // 保存：补齐单据编号 + isrejected=false + 单次 save
            for (DynamicObject targetBill : targetBills) {
                // Every inner bill gets a billno or is left for its code rule, and isrejected is
                // forced to false before the single save for this type.
                ensureInnerBillNo(targetBill, budgetType);
                targetBill.set("isrejected", false);
            }
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", budgetType,
                targetBills.toArray(new DynamicObject[0]), buildNoAuthOption());
            if (!saveResult.isSuccess()) {
                String errorMsg = buildOperationErrorMessage(saveResult);
                throw new KDBizException(String.format(ResManager.loadKDString(
                    "项目预算单升版失败：内部预算单[%1$s]保存失败 - %2$s",
                    "BudgetBillUpgradeOp_11", "mmc-pmpd-opplugin"),
                    getBudgetTypeName(budgetType), errorMsg));
            }

            // 记录本类型下推结果，供反写范围页签使用
            // 新单 PK 取自内部预算单的 budgetbillid 字段
            List<Object> successPkIds = saveResult.getSuccessPkIds();
            // The i-th saved bill is matched to the i-th entries of getSuccessPkIds and
            // getBillNos, so this relies on the save result keeping the order of targetBills. A
            // missing entry leaves billId null, and billNo then falls back to the object's own
            // billno.
            for (int i = 0; i < targetBills.size(); i++) {
                DynamicObject targetBill = targetBills.get(i);
                // budgetbillid points at the new budget bill this inner bill was pushed from, so
                // the key below is a new bill PK, not the original source PK. The object's PK is
                // used when the id path yields null.
                Object sourcePK = targetBill.get("budgetbillid.id");
                if (sourcePK == null) {
                    // 回退：从 budgetbillid 基础资料对象取主键
                    DynamicObject sourceObj = targetBill.getDynamicObject("budgetbillid");
                    if (sourceObj != null) {
                        sourcePK = sourceObj.getPkValue();
                    }
                }
                IssuedBillInfo info = new IssuedBillInfo();
                info.budgetType = budgetType;
                if (successPkIds != null && i < successPkIds.size()) {
                    info.billId = successPkIds.get(i);
                }
                String billNo = null;
                if (saveResult.getBillNos() != null && i < saveResult.getBillNos().size()) {
                    billNo = saveResult.getBillNos().get(i);
                }
                if (billNo == null) {
                    billNo = targetBill.getString("billno");
                }
                info.billNo = billNo;

                // The info is grouped per new bill and then per type. For example, a new bill
                // listing material and manufacturing cost ends with two entries; a second inner
                // bill of the same type for the same new bill replaces the first.
                issuedInfoByNewBillPK
                    .computeIfAbsent(sourcePK, k -> new LinkedHashMap<>(4))
                    .put(budgetType, info);
            }
        }

        // 重新加载每张新单并反写范围页签
        for (Map.Entry<Object, Map<String, IssuedBillInfo>> entry : issuedInfoByNewBillPK.entrySet()) {
            // The write-back runs only after all types are done, so each new bill is reloaded and
            // saved once, however many inner bills it got.
            Object newBillPK = entry.getKey();
            Map<String, IssuedBillInfo> issuedInfoMap = entry.getValue();
            writeBackScopeInfoByPK(newBillPK, issuedInfoMap);
        }
    }

    /**
     * 升版专用 BOTP 下推（pmpd_budgetbill → 单个目标实体）。
     *
     * @param sourceBillPKs 源单（升版后新单）主键列表
     * @param targetEntity 目标预算单实体编码（pmpd_materialbudget/pmpd_mfgcostbudget/pmpd_projexpbudget）
     * @param ruleId 升版专用下推规则 ID
     * @return BOTP 下推结果
     */
    private ConvertOperationResult executeUpgradeBotpPush(List<Object> sourceBillPKs,
                                                          String targetEntity,
                                                          String ruleId) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("pmpd_budgetbill");
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.setBuildConvReport(true);
        pushArgs.setRuleId(ruleId);
        // Each source PK becomes one ListSelectedRow, in list order; the failure handling matches
        // executeBotpPushBatch but names the budget type.
        List<ListSelectedRow> rows = new ArrayList<>(sourceBillPKs.size());
        for (Object pk : sourceBillPKs) {
            rows.add(new ListSelectedRow(pk));
        }
        pushArgs.setSelectedRows(rows);

        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        if (result == null || !result.isSuccess()) {
            String detail = result != null ? result.getMessage() : "";
            throw new KDBizException(String.format(ResManager.loadKDString(
                "项目预算单升版失败：BOTP下推[%1$s]失败 - %2$s",
                "BudgetBillUpgradeOp_12", "mmc-pmpd-opplugin"), getBudgetTypeName(targetEntity), detail));
        }
        return result;
    }

    /**
     * 将已下推并保存的内部预算单信息回写到新单的范围页签。
     *
     * <ul>
     *   <li>scopesubbillid：内部预算单主键</li>
     *   <li>scopesubbillno：内部预算单单据编号</li>
     *   <li>scopebudgetstatus："B"</li>
     * </ul>
     * <p>同时清空 entryentity，并将预算阶段置为 INTERNAL 后保存。</p>
     *
     * @param newBillPK 新单主键
     * @param issuedInfoMap 该新单已下推的内部预算单信息（按 budgetType 索引）
     */
    private void writeBackScopeInfoByPK(Object newBillPK, Map<String, IssuedBillInfo> issuedInfoMap) {
        // The bill is reloaded by PK, so the changes below start from the state stored after
        // submit. A bill that cannot be loaded is skipped without an error.
        DynamicObject newBill = BusinessDataServiceHelper.loadSingle(newBillPK, "pmpd_budgetbill");
        if (newBill == null) {
            return;
        }
        DynamicObjectCollection scopeEntries = newBill.getDynamicObjectCollection("scopeentryentity");
        if (scopeEntries != null) {
            for (DynamicObject scopeRow : scopeEntries) {
                DynamicObject budgetTypeObj = scopeRow.getDynamicObject("scopebudgeteneityid");
                // A scope row is matched by the number of its budget type. Rows whose type got no
                // inner bill, or that have no type, keep their current values.
                String budgetType = budgetTypeObj != null ? budgetTypeObj.getString("number") : null;
                IssuedBillInfo info = issuedInfoMap.get(budgetType);
                if (info != null) {
                    // 回写内部预算单信息
                    scopeRow.set("scopesubbillid", info.billId);
                    scopeRow.set("scopesubbillno", info.billNo);
                    scopeRow.set("scopebudgetstatus", "B");
                }
            }
        }
        // 清空 entryentity
        DynamicObjectCollection entryEntities = newBill.getDynamicObjectCollection("entryentity");
        // The whole entryentity collection is emptied before the save, not just the rows linked to
        // pushed types.
        if (entryEntities != null){
            entryEntities.clear();
        }

        newBill.set("budgetphase","INTERNAL");

        // 保存回写后的新单
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pmpd_budgetbill",
            new DynamicObject[]{newBill}, buildNoAuthOption());
        // A failed save throws, so the remaining new bills are not written back and the operation
        // fails.
        if (!saveResult.isSuccess()) {
            String errorMsg = buildOperationErrorMessage(saveResult);
            throw new KDBizException(String.format(ResManager.loadKDString(
                "项目预算单升版失败：新预算单反写保存失败 - %s",
                "BudgetBillUpgradeOp_13", "mmc-pmpd-opplugin"), errorMsg));
        }


    }

    /**
     * 查找指定组织和项目的下一个版本定义对象。
     *
     * <p>取该组织和项目下已有预算单的最大版本排序值加一（跳过已使用的值），
     * 生成版本号 "V{sort}.0"。</p>
     */
    private DynamicObject findNextVersionByProject(Object projectId, Object orgId, Object createOrg) {
        // 当前组织和项目下已使用的版本排序值
        Set<Integer> usedSorts = new HashSet<>();
        // maxSort stays 0 when projectId is null, because no query runs; the result is then sort
        // 1, "V1.0".
        int maxSort = 0;

        if (projectId != null) {
            QFilter projectFilter = new QFilter("project.id", "=", projectId);
            QFilter orgFilter = new QFilter("org.id", "=", orgId);
            DynamicObjectCollection existingBills = QueryServiceHelper.query("pmpd_budgetbill",
                    "versionid.sort", new QFilter[]{projectFilter, orgFilter}, null);
            if (existingBills != null) {
                for (DynamicObject row : existingBills) {
                    // Each existing bill of this org and project adds its version sort; bills
                    // sharing a version add the same value again, which the set absorbs.
                    int sortVal = row.getInt("versionid.sort");
                    usedSorts.add(sortVal);
                    if (sortVal > maxSort) {
                        maxSort = sortVal;
                    }
                }
            }
        }

        // 下一个号码（跳过已被使用的）
        int nextSort = maxSort + 1;
        while (usedSorts.contains(nextSort)) {
            nextSort++;
        }
        // Worked example: existing bills with sorts {1, 2, 3} give maxSort 3, nextSort 4 and
        // version number "V4.0".
        String nextVersionNo = "V" + nextSort + ".0";

        return findOrCreateVersionDef(nextVersionNo, nextSort, createOrg);
    }

    /**
     * 根据排序值获取版本定义对象，不存在时新建。
     */
    private DynamicObject findOrCreateVersionDef(String versionNo, int sort, Object createOrg) {
        // The definition is found by sort value alone, with no org or project filter, so one
        // definition per sort is shared by every project and org. versionNo and createOrg only
        // matter when a new definition is created.
        QFilter filter = new QFilter("sort", "=", sort);
        DynamicObjectCollection results = QueryServiceHelper.query("pmpd_versiondef", "id",
            new QFilter[]{filter}, null);
        if (results != null && !results.isEmpty()) {
            // When several definitions have the same sort, the first returned row wins. It is
            // reloaded as a full object so it can be set as a reference on the bill.
            Object existId = results.get(0).get("id");
            return BusinessDataServiceHelper.loadSingle(existId, "pmpd_versiondef");
        }
        return createVersionDef(versionNo, sort, createOrg);
    }

    /**
     * 新建版本定义对象并保存到 pmpd_versiondef，返回重新加载的对象。
     */
    private DynamicObject createVersionDef(String versionNo, int sort, Object createOrg) {
        DynamicObject newVersion = BusinessDataServiceHelper.newDynamicObject("pmpd_versiondef");
        // One generated id serves as both id and masterid.
        long id = ID.genLongId();
        newVersion.set("id", id);
        newVersion.set("masterid", id);
        newVersion.set("number", versionNo);
        newVersion.set("name", versionNo);
        newVersion.set("sort", sort);
        newVersion.set("fdirectiontype", "A");
        newVersion.set("createorg", createOrg);
        newVersion.set("enable", "1");
        newVersion.set("longnumber", versionNo);
        newVersion.set("level", 1);
        newVersion.set("isleaf", "1");
        newVersion.set("status", "C");
        // Creator and modifier are the current user, and both timestamps share a single Date
        // instance.
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        newVersion.set("creator", currUserId);
        newVersion.set("modifier", currUserId);
        newVersion.set("createtime", now);
        newVersion.set("modifytime", now);
        // The definition is written directly with SaveServiceHelper rather than through
        // executeOperate, and then reloaded by its generated id.
        SaveServiceHelper.save(new DynamicObject[]{newVersion});
        return BusinessDataServiceHelper.loadSingle(id, "pmpd_versiondef");
    }

    /**
     * 确保 BOTP 生成的新单 billno（单据编号）字段有值，作为提交前的兜底。
     *
     * <ol>
     *   <li>若 billno 已有值 → 保持不变。</li>
     *   <li>若存在编码规则（{@code CodeRuleServiceHelper.isExist} 为 true）→ 保留空，由编码规则分配。</li>
     *   <li>否则 → 填充基于 UUID（去掉连字符）前 25 位的编号。</li>
     * </ol>
     *
     * @param targetBill BOTP 生成的新单 DynamicObject
     */
    private void ensureBillNo(DynamicObject targetBill) {
        // This runs for each pushed bill before submit. A billno that is already set, even one
        // copied from the source, is kept.
        String billNo = targetBill.getString("billno");
        // 已有编号，无需处理
        if (StringUtils.isNotBlank(billNo)) {
            return;
        }

        // 存在编码规则时保留空，由编码规则分配
        boolean codeRuleExist = CodeRuleServiceHelper.isExist("pmpd_budgetbill", targetBill, null);
        if (codeRuleExist) {
            return;
        }

        // 兜底：去掉连字符的 UUID，截断到 25 个字符
        targetBill.set("billno", UUID.randomUUID().toString().replace("-", "").substring(0, 25));
    }

    /**
     * 确保 BOTP 生成的内部预算单 billno 字段有值，规则同 {@link #ensureBillNo(DynamicObject)}。
     *
     * <p>调用时机：BOTP 下推后、save 之前。</p>
     *
     * @param innerBill BOTP 生成的内部预算单 DynamicObject
     * @param targetEntity 目标实体编码（用于编码规则查询）
     */
    private void ensureInnerBillNo(DynamicObject innerBill, String targetEntity) {
        // Same steps as ensureBillNo, but the code rule is looked up for the inner bill's own
        // entity. The fallback keeps the first 25 of the 32 hex characters of a random UUID.
        String billNo = innerBill.getString("billno");
        if (StringUtils.isNotBlank(billNo)) {
            return;
        }
        boolean codeRuleExist = CodeRuleServiceHelper.isExist(targetEntity, innerBill, null);
        if (codeRuleExist) {
            return;
        }
        innerBill.set("billno", UUID.randomUUID().toString().replace("-", "").substring(0, 25));
    }

    /**
     * 清理升版单范围页签中从源单 BOTP 映射过来的内部预算单号/ID/状态。
     *
     * <ul>
     *   <li>{@code scopesubbillid} → 0（无关联单据）</li>
     *   <li>{@code scopesubbillno} → 空串</li>
     *   <li>{@code scopebudgetstatus} → "A"</li>
     * </ul>
     *
     * @param targetBill BOTP 下推生成的新单 DynamicObject
     */
    private void clearScopeSubBillInfo(DynamicObject targetBill) {
        // This runs before submit on each pushed bill, so values copied from the source's scope
        // rows are never submitted with the new version.
        DynamicObjectCollection scopeEntries = targetBill.getDynamicObjectCollection("scopeentryentity");
        if (scopeEntries == null || scopeEntries.isEmpty()) {
            return;
        }
        for (DynamicObject row : scopeEntries) {
            // 0 表示无下推单据
            row.set("scopesubbillid", 0L);
            row.set("scopesubbillno", "");
            row.set("scopebudgetstatus", "A");
        }
    }

    /**
     * 提取操作结果中的详细错误信息用于异常提示。
     */
    private String buildOperationErrorMessage(OperationResult result) {
        // The sources are taken in order of precedence: validation errors first, then the
        // operation's error infos, then its plain message. Messages are joined with "; ", and the
        // result can be an empty string when all three are empty.
        StringBuilder sb = new StringBuilder(128);
        if (result.getValidateResult() != null) {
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
        // Operation-level errors are used only when no validation error produced any text.
        if (sb.length() == 0 && result.getAllErrorInfo() != null) {
            for (OperateErrorInfo err : result.getAllErrorInfo()) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(err.getMessage());
            }
        }
        if (sb.length() == 0 && !StringUtils.isBlank(result.getMessage())) {
            sb.append(result.getMessage());
        }
        return sb.toString();
    }

    /**
     * 构建无权限操作选项（内部系统操作，不校验用户权限）。
     */
    private static OperateOption buildNoAuthOption() {
        // Each call creates a new option holding both variables as the string "true"; it is passed
        // to every submit and save in this class.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        return option;
    }

    /**
     * 存储单个内部预算单生成信息（类型、主键、编号），用于反写范围页签。
     */
    private static class IssuedBillInfo {
        /** 预算单类型（实体编码） */
        String budgetType;
        /** 生成的内部预算单主键 */
        Object billId;
        /** 生成的内部预算单单据编号 */
        String billNo;
    }


    /**
     * 加载每张新单范围页签中的预算类型编码（scopebudgeteneityid.number）。
     * 用于分类型下推过滤 —— 仅对包含当前类型的新单执行该类型下推。
     *
     * @param newBillPKs 新单主键列表
     * @return newBillPK → 预算类型编码集合
     */
    private Map<Object, Set<String>> loadEnabledScopeTypes(List<Object> newBillPKs) {
        // This loads each new bill once by PK. A bill that cannot be loaded gets no entry, so
        // filterEnabledBillPKs drops it for every budget type.
        Map<Object, Set<String>> result = new HashMap<>(newBillPKs.size());
        for (Object billPK : newBillPKs) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billPK, "pmpd_budgetbill");
            if (bill == null) {
                continue;
            }
            Set<String> enabledTypes = new HashSet<>(4);
            DynamicObjectCollection scopeEntries = bill.getDynamicObjectCollection("scopeentryentity");
            if (scopeEntries != null) {
                for (DynamicObject scopeRow : scopeEntries) {
                    DynamicObject budgetTypeObj = scopeRow.getDynamicObject("scopebudgeteneityid");
                    if (budgetTypeObj != null) {
                        // Type numbers are collected into a set, so a type listed on several scope
                        // rows counts once for the push.
                        enabledTypes.add(budgetTypeObj.getString("number"));
                    }
                }
            }
            result.put(billPK, enabledTypes);
        }
        return result;
    }

    /**
     * 过滤出包含指定预算类型的新单主键列表（用于分类型批量下推）。
     *
     * @param allBillPKs            待过滤的全部新单主键
     * @param budgetType            拟下推的预算类型（如 pmpd_materialbudget）
     * @param enabledTypesByNewBillPK 新单 → 预算类型编码集合
     * @return 仅含包含该 budgetType 的新单主键列表（保持原始顺序）
     */
    private List<Object> filterEnabledBillPKs(List<Object> allBillPKs,
                                              String budgetType,
                                              Map<Object, Set<String>> enabledTypesByNewBillPK) {
        // Input order is kept, and a PK without a type set counts as not listing any type.
        List<Object> result = new ArrayList<>(allBillPKs.size());
        for (Object billPK : allBillPKs) {
            Set<String> enabledTypes = enabledTypesByNewBillPK.get(billPK);
            if (enabledTypes != null && enabledTypes.contains(budgetType)) {
                result.add(billPK);
            }
        }
        return result;
    }

    /**
     * 预算单类型编码 → 用户可读名称。
     */
    private String getBudgetTypeName(String entityNumber) {
        // This falls back to the entity number when the metadata is missing or its lookup throws,
        // so building an error message never raises a second exception.
        try {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
            if (type == null) {
                return entityNumber;
            }
            return type.getName();
        } catch (Exception e) {
            return entityNumber;
        }
    }

}
