/*
 * Checks budget-total bills before an operation and attaches error messages to each failing bill
 * instead of throwing. validate walks every entry row once. For each row it requires a non-zero
 * budgetamt, dispatches on the row's inner bill type number to a type-specific required-field
 * check, and puts the row into that type's list. After the loop each list is scanned for amounts
 * above MAX_AMOUNT, and then the four header totals are checked against the same limit.
 * Empty-field messages end with a suffix chosen by the operation key given at construction;
 * overflow messages carry no such suffix.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 预算总表 - 预算金额格式校验
 *
 * <p>职责：
 * <ol>
 *   <li>预算金额字段（分录 budgetamt）不能为空或零 → 提示哪条记录为空</li>
 *   <li>预算类型为 pmpd_materialbudget（材料预算单）：
 *       物料（materialid）/ 数量（qty）/ 单价（price）不能为空或零</li>
 *   <li>预算类型为 pmpd_mfgcostbudget（制造费用预算单）：
 *       费用项（costitemid）/ 部门（deptid）/ 费率值（rate）/ 额定工时（stdhours）不能为空或零</li>
 *   <li>预算类型为 pmpd_projexpbudget（项目费用预算单）：
 *       费用项（costitemid）/ 部门（deptid）不能为空</li>
 *   <li>分录预算金额及表头各预算合计整数位不能超过13位，小数位不能超过10位</li>
 *   <li>空值校验失败时，提示中说明不允许提交/审核/保存</li>
 * </ol>
 */
public class BudgetBillAmtOverflowValidator extends AbstractValidator {

    /** 预算金额最大值：整数13位 + 小数10位，共23位数字 */
    private static final BigDecimal MAX_AMOUNT =
            new BigDecimal("9999999999999.9999999999");

    /**
     * 操作类型，用于生成区分性错误消息；可为 "save"（默认）/ "submit" / "audit" 等。
     */
    private final String operationKey;

    /**
     * Defaults to the save operation, so empty-field messages end with the save-forbidden suffix.
     */
    public BudgetBillAmtOverflowValidator() {
        this("save");
    }

    /**
     * The key is only compared against "submit" and "audit"; any other value, including null,
     * yields the save suffix.
     */
    public BudgetBillAmtOverflowValidator(String operationKey) {
        this.operationKey = operationKey;
    }

    /**
     * 根据 operationKey 返回对应的"不允许XXX"后缀，供各错误消息统一拼接使用。
     */
    private String forbiddenAction() {
        // equals is called on the literal, so a null operationKey falls through to the save text
        // instead of throwing.
        if ("submit".equals(operationKey)) {
            return ResManager.loadKDString("不允许提交。",
                    "BudgetBillAmtOverflowValidator_ForbidSubmit", "mmc-pmpd-opplugin");
        }
        if ("audit".equals(operationKey)) {
            return ResManager.loadKDString("不允许审核。",
                    "BudgetBillAmtOverflowValidator_ForbidAudit", "mmc-pmpd-opplugin");
        }
        return ResManager.loadKDString("不允许保存。",
                "BudgetBillAmtOverflowValidator_ForbidSave", "mmc-pmpd-opplugin");
    }

    /** 需要校验的字段 */
    @Override
    public Set<String> preparePropertys() {
        // Starts from the base validator's set so its fields stay loaded. Entry fields use the
        // entryentity.field path form and header totals are plain keys. Any field read in validate
        // or its helpers must be listed here.
        Set<String> fields = new HashSet<>(super.preparePropertys());
        fields.add("entryentity.innerbillentityid");
        fields.add("entryentity.budgetamt");
        fields.add("entryentity.wbsid");
        // 材料预算字段
        fields.add("entryentity.materialid");
        fields.add("entryentity.qty");
        fields.add("entryentity.price");
        // 制造费用预算字段
        fields.add("entryentity.costitemid");
        fields.add("entryentity.deptid");
        fields.add("entryentity.rate");
        fields.add("entryentity.stdhours");
        // 表头合计字段
        fields.add("materialtotal");
        fields.add("costtotal");
        fields.add("expensetotal");
        fields.add("budgetgrandtotal");
        return fields;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity extDataEntity : getDataEntities()) {
            DynamicObject bill = extDataEntity.getDataEntity();
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");

            // The lists are rebuilt for each bill, so an overflow message only ever covers one
            // bill's rows. A row whose type number matches none of the three types joins no list
            // and gets no overflow check.
            List<DynamicObject> materialRows = new ArrayList<>();
            List<DynamicObject> mfgCostRows  = new ArrayList<>();
            List<DynamicObject> projExpRows  = new ArrayList<>();

            // When a bill has no entries the overflow step is skipped, but its header totals below
            // are still checked.
            if (entries != null && !entries.isEmpty()) {
                for (DynamicObject row : entries) {
                    DynamicObject innerBillTypeObj = row.getDynamicObject("innerbillentityid");
                    // A row without an inner bill type gets a null type number. It is still
                    // checked for an empty amount and described under the detail tab, but it
                    // matches no type branch.
                    String typeNumber = (innerBillTypeObj != null)
                            ? innerBillTypeObj.getString("number") : null;

                    String rowDesc = buildRowDesc(typeNumber, row);

                    // ── 规则1：预算金额不能为空或零 ──────────────────────
                    BigDecimal budgetAmt = row.getBigDecimal("budgetamt");
                    // compareTo is used rather than equals so that every scale of zero counts as
                    // empty; for example 0.000 compares equal to ZERO and is reported. Negative
                    // amounts pass this rule.
                    if (budgetAmt == null || budgetAmt.compareTo(BigDecimal.ZERO) == 0) {
                        addErrorMessage(extDataEntity,
                                String.format(ResManager.loadKDString(
                                        "%1$s存在\"预算金额\"为空的记录，",
                                        "BudgetBillAmtOverflowValidator_FieldEmpty_Amt", "mmc-pmpd-opplugin"), rowDesc)
                                + forbiddenAction());
                    }

                    // ── 规则2：按预算类型校验专有字段 ────────────────────
                    if ("pmpd_materialbudget".equals(typeNumber)) {
                        // Type checks run after the amount check, so a single row can add several
                        // separate messages to the same bill.
                        validateMaterial(extDataEntity, row, rowDesc);
                        materialRows.add(row);
                    } else if ("pmpd_mfgcostbudget".equals(typeNumber)) {
                        validateMfgCost(extDataEntity, row, rowDesc);
                        mfgCostRows.add(row);
                    } else if ("pmpd_projexpbudget".equals(typeNumber)) {
                        validateProjExp(extDataEntity, row, rowDesc);
                        projExpRows.add(row);
                    }
                }

                // ── 规则3：各页签预算金额整数13位+小数10位 ────────────────
                checkEntryOverflow(extDataEntity, materialRows,
                        ResManager.loadKDString("材料预算", "BudgetBillAmtOverflowValidator_6", "mmc-pmpd-opplugin"));
                checkEntryOverflow(extDataEntity, mfgCostRows,
                        ResManager.loadKDString("制造费用预算", "BudgetBillAmtOverflowValidator_3", "mmc-pmpd-opplugin"));
                checkEntryOverflow(extDataEntity, projExpRows,
                        ResManager.loadKDString("项目费用预算", "BudgetBillAmtOverflowValidator_2", "mmc-pmpd-opplugin"));
            }

            // ── 第四步：基本信息页签预算合计超标校验 ─────────────────
            // 各合计字段超标时的调整提示
            String matHint = ResManager.loadKDString("请调整材料预算单页签中\"预算金额\"。",
                    "BudgetBillAmtOverflowValidator_HINT_MAT", "mmc-pmpd-opplugin");
            String mfgHint = ResManager.loadKDString("请调整制造费用预算单页签中\"预算金额\"。",
                    "BudgetBillAmtOverflowValidator_HINT_MFG", "mmc-pmpd-opplugin");
            String expHint = ResManager.loadKDString("请调整预算详情页签中\"预算金额\"。",
                    "BudgetBillAmtOverflowValidator_HINT_EXP", "mmc-pmpd-opplugin");
            String totalHint = ResManager.loadKDString("请调整各预算单页签中\"预算金额\"。",
                    "BudgetBillAmtOverflowValidator_HINT_TOTAL", "mmc-pmpd-opplugin");

            // Header totals are checked for every bill whether or not it has entries. Each total
            // passes its own hint naming the tab the user should adjust.
            checkHeaderField(extDataEntity, bill, "materialtotal",
                    ResManager.loadKDString("材料预算总额", "BudgetBillAmtOverflowValidator_7", "mmc-pmpd-opplugin"), matHint);
            checkHeaderField(extDataEntity, bill, "costtotal",
                    ResManager.loadKDString("制造费用预算总额", "BudgetBillAmtOverflowValidator_8", "mmc-pmpd-opplugin"), mfgHint);
            checkHeaderField(extDataEntity, bill, "expensetotal",
                    ResManager.loadKDString("项目费用预算总额", "BudgetBillAmtOverflowValidator_9", "mmc-pmpd-opplugin"), expHint);
            checkHeaderField(extDataEntity, bill, "budgetgrandtotal",
                    ResManager.loadKDString("预算总额", "BudgetBillAmtOverflowValidator_5", "mmc-pmpd-opplugin"), totalHint);
        }
    }

    // =========================================================================
    // 构建行描述前缀，格式：xxx页签中WBS编码为y的分录
    // =========================================================================
    private String buildRowDesc(String typeNumber, DynamicObject row) {
        // 读取 WBS 编码用于定位分录
        DynamicObject wbsObj  = row.getDynamicObject("wbsid");
        String wbsCode = wbsObj != null ? wbsObj.getString("number") : null;
        // A missing WBS reference and a WBS with a null number both become "?", so the description
        // always formats.
        wbsCode = (wbsCode != null) ? wbsCode : "?";

        String tabName;
        // Any type other than material or manufacturing cost, including null, is labelled with the
        // detail tab name, the same label used for project-expense rows.
        if ("pmpd_materialbudget".equals(typeNumber)) {
            tabName = ResManager.loadKDString("材料预算单", "BudgetBillAmtOverflowValidator_TabMat", "mmc-pmpd-opplugin");
        } else if ("pmpd_mfgcostbudget".equals(typeNumber)) {
            tabName = ResManager.loadKDString("制造费用预算单", "BudgetBillAmtOverflowValidator_TabMfg", "mmc-pmpd-opplugin");
        } else {
            tabName = ResManager.loadKDString("预算详情", "BudgetBillAmtOverflowValidator_TabExp", "mmc-pmpd-opplugin");
        }

        return String.format(ResManager.loadKDString("%1$s页签中WBS编码为%2$s的分录", "BudgetBillAmtOverflowValidator_RowDesc", "mmc-pmpd-opplugin"), tabName, wbsCode);
    }

    // =========================================================================
    // 材料预算单字段校验：物料、数量、单价（预算金额单独处理）
    // =========================================================================
    private void validateMaterial(ExtendedDataEntity extDataEntity,
                                  DynamicObject row, String rowDesc) {
        // Material rows need a material reference and a non-zero quantity and price. Each failing
        // field produces its own message, so a row missing all three gets three.
        checkRefField(extDataEntity, row, "materialid",
                ResManager.loadKDString("物料", "BudgetBillAmtOverflowValidator_FldMaterial", "mmc-pmpd-opplugin"), rowDesc);
        checkDecimalField(extDataEntity, row, "qty",
                ResManager.loadKDString("数量", "BudgetBillAmtOverflowValidator_FldQty", "mmc-pmpd-opplugin"), rowDesc);
        checkDecimalField(extDataEntity, row, "price",
                ResManager.loadKDString("单价", "BudgetBillAmtOverflowValidator_FldPrice", "mmc-pmpd-opplugin"), rowDesc);
    }

    // =========================================================================
    // 制造费用预算单字段校验（费用项 / 部门 / 费率值 / 额定工时）
    // =========================================================================
    private void validateMfgCost(ExtendedDataEntity extDataEntity,
                                  DynamicObject row, String rowDesc) {
        // Manufacturing cost rows need both references and non-zero rate and standard hours,
        // reported field by field.
        checkRefField(extDataEntity, row, "costitemid",
                ResManager.loadKDString("费用项", "BudgetBillAmtOverflowValidator_FldCostItem", "mmc-pmpd-opplugin"), rowDesc);
        checkRefField(extDataEntity, row, "deptid",
                ResManager.loadKDString("部门", "BudgetBillAmtOverflowValidator_FldDept", "mmc-pmpd-opplugin"), rowDesc);
        checkDecimalField(extDataEntity, row, "rate",
                ResManager.loadKDString("费率值", "BudgetBillAmtOverflowValidator_FldRate", "mmc-pmpd-opplugin"), rowDesc);
        checkDecimalField(extDataEntity, row, "stdhours",
                ResManager.loadKDString("额定工时", "BudgetBillAmtOverflowValidator_FldStdHours", "mmc-pmpd-opplugin"), rowDesc);
    }

    // =========================================================================
    // 项目费用预算单字段校验（费用项 / 部门）
    // =========================================================================
    private void validateProjExp(ExtendedDataEntity extDataEntity,
                                  DynamicObject row, String rowDesc) {
        // Project-expense rows only need the two references; they have no numeric field checks
        // beyond the shared amount rule.
        checkRefField(extDataEntity, row, "costitemid",
                ResManager.loadKDString("费用项", "BudgetBillAmtOverflowValidator_FldCostItem2", "mmc-pmpd-opplugin"), rowDesc);
        checkRefField(extDataEntity, row, "deptid",
                ResManager.loadKDString("部门", "BudgetBillAmtOverflowValidator_FldDept2", "mmc-pmpd-opplugin"), rowDesc);
    }

    // =========================================================================
    // 字段空值工具：引用型
    // =========================================================================
    private void checkRefField(ExtendedDataEntity extDataEntity,
                                DynamicObject row, String fieldKey,
                                String fieldName, String rowDesc) {
        // For references only null counts as empty; the referenced record's contents are not
        // inspected.
        if (row.getDynamicObject(fieldKey) == null) {
            addErrorMessage(extDataEntity,
                    String.format(ResManager.loadKDString("%1$s存在\"%2$s\"为空的记录，", "BudgetBillAmtOverflowValidator_FieldEmpty", "mmc-pmpd-opplugin"), rowDesc, fieldName)
                    + forbiddenAction());
        }
    }

    // =========================================================================
    // 字段空值工具：数值型（null 或等于零均视为空）
    // =========================================================================
    private void checkDecimalField(ExtendedDataEntity extDataEntity,
                                    DynamicObject row, String fieldKey,
                                    String fieldName, String rowDesc) {
        BigDecimal value = row.getBigDecimal(fieldKey);
        // Uses the same zero test as the amount rule, so a quantity or rate of 0.00 is reported as
        // empty.
        if (value == null || value.compareTo(BigDecimal.ZERO) == 0) {
            addErrorMessage(extDataEntity,
                    String.format(ResManager.loadKDString("%1$s存在\"%2$s\"为空的记录，", "BudgetBillAmtOverflowValidator_FieldEmpty", "mmc-pmpd-opplugin"), rowDesc, fieldName)
                    + forbiddenAction());
        }
    }

    // =========================================================================
    // 预算金额整数13位+小数10位校验，汇总页签内所有超标分录后统一上报
    // =========================================================================
    private void checkEntryOverflow(ExtendedDataEntity extDataEntity,
                                     List<DynamicObject> rows, String typeName) {
        // All overflowing rows of one type are joined with "; " into a single message, so a tab
        // with three oversized rows yields one error, not three.
        List<String> overflowDescs = new ArrayList<>();
        for (DynamicObject row : rows) {
            BigDecimal budgetAmt = row.getBigDecimal("budgetamt");
            // Comparing the absolute value bounds negative amounts as well. A null amount is
            // skipped because the empty check already reported it. Example: 10000000000000 (14
            // integer digits) exceeds MAX_AMOUNT and is reported, while 9999999999999 passes.
            if (budgetAmt != null && budgetAmt.abs().compareTo(MAX_AMOUNT) > 0) {
                String desc = buildOverflowDesc(row, budgetAmt);
                overflowDescs.add(desc);
            }
        }
        if (!overflowDescs.isEmpty()) {
            addErrorMessage(extDataEntity,
                    String.format(ResManager.loadKDString("%1$s单页签中%2$s格式不正确，"
                                    + "要求整数部分不能大于13位，小数部分不能大于10位。",
                            "BudgetBillAmtOverflowValidator_0", "mmc-pmpd-opplugin"),
                            typeName, String.join("; ", overflowDescs)));
        }
    }

    // =========================================================================
    // 构建超标描述：WBS编码为xxx的分录"预算金额"的值xx
    // =========================================================================
    private String buildOverflowDesc(DynamicObject row, BigDecimal budgetAmt) {
        DynamicObject wbsObj  = row.getDynamicObject("wbsid");
        String wbsCode = (wbsObj != null) ? wbsObj.getString("number") : "?";
        // toPlainString keeps exponent notation out of the message, so an amount of 1E+14 is shown
        // as 100000000000000.
        return String.format(ResManager.loadKDString("WBS编码为%1$s的分录\"预算金额\"的值%2$s", "BudgetBillAmtOverflowValidator_OverflowDesc", "mmc-pmpd-opplugin"), (wbsCode != null ? wbsCode : "?"), budgetAmt.toPlainString());
    }

    // =========================================================================
    // 基本信息页签表头字段超标校验（整数13位+小数10位）
    // =========================================================================
    private void checkHeaderField(ExtendedDataEntity extDataEntity,
                                   DynamicObject bill,
                                   String fieldKey, String displayName,
                                   String hint) {
        BigDecimal value = bill.getBigDecimal(fieldKey);
        // Same magnitude test as the entry amounts. A null total is skipped and raises no error.
        if (value != null && value.abs().compareTo(MAX_AMOUNT) > 0) {
            addErrorMessage(extDataEntity,
                    String.format(ResManager.loadKDString("基本信息页签中\"%1$s\"的值%2$s格式不正确，"
                                    + "要求整数部分不能大于13位，小数部分不能大于10位，%3$s",
                            "BudgetBillAmtOverflowValidator_1", "mmc-pmpd-opplugin"),
                            displayName, value.toPlainString(), hint));
        }
    }
}
