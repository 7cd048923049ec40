/*
 * Checks every row of a budget detail bill before it is saved. For each bill it reads the detail
 * type from the number of the innerbillentityid reference. It then walks the entryentity rows,
 * building a readable description for each row from that type and the row's WBS number. Each row
 * is checked against the amount rules and the required fields for its type. Every failed check
 * adds its own message, so one row can report several problems. A bill with an unknown or empty
 * type gets only the amount checks on its rows.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 预算明细保存校验插件
 * <p>
 * 校验逻辑：
 * 1. 预算金额不能为空 / 0（所有类型均校验）
 * 2. 根据预算详情类型（innerbillentityid）校验对应必填字段：
 *    - pmpd_materialbudget（材料预算）：物料、数量、单价均不可为空/0
 *    - pmpd_mfgcostbudget（制造费用预算）：费用项、部门、费率值、额定工时均不可为空/0
 *    - pmpd_projexpbudget（项目费用预算）：费用项、部门不可为空
 * 3. 预算金额精度控制：绝对值不能超过 13位整数 + 10位小数
 */
public class BudgetBillDtlSaveValidator extends AbstractValidator {

    /**
     * 精度阈值：绝对值最大为 13位整数 + 10位小数
     */
    private static final BigDecimal MAX_AMOUNT = new BigDecimal("9999999999999.9999999999");

    @Override
    public void validate() {
        // Each bill is checked on its own, and messages are attached to that bill's
        // ExtendedDataEntity, so one bad bill does not stop the others from being checked.
        for (ExtendedDataEntity extDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();

            // 获取预算详情类型（innerbillentityid）以判断当前页签类型
            DynamicObject innerBillEntityObj = dataEntity.getDynamicObject("innerbillentityid");
            // An empty type reference gives null here. Null matches none of the type branches, so
            // its rows get the generic tab label and only the amount checks.
            String innerBillType = innerBillEntityObj != null ? innerBillEntityObj.getString("number") : null;

            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");
            // A bill with no detail rows produces no messages, so it passes this validator.
            if (entries == null || entries.isEmpty()) {
                continue;
            }

            for (DynamicObject row : entries) {
                // The description is built once per row and reused in every message for that row,
                // so all errors for a row name the same tab and WBS code.
                String rowDesc = buildRowDesc(innerBillType, row);

                validateRow(extDataEntity, row, innerBillType, rowDesc);
            }
        }
    }

    /**
     * 从当前操作选项中解析预算详情类型（innerBillEntityId 变量值）
     *
     * @return 预算详情类型编码，如 pmpd_materialbudget / pmpd_mfgcostbudget / pmpd_projexpbudget
     */
    private String resolveInnerBillType() {
        return this.getOption().getVariableValue("innerBillEntityId", null);
    }

    /**
     * 构建分录行描述，格式：xxx页签中WBS编码为xxx的分录
     *
     * @param innerBillType 预算详情类型
     * @param row           分录行
     * @return 行描述字符串
     */
    private String buildRowDesc(String innerBillType, DynamicObject row) {
        // A row without a WBS reference, or whose WBS has no number, is shown with "?" in place of
        // the code, so the message still formats.
        DynamicObject wbsObj = row.getDynamicObject("wbsid");
        String wbsCode = wbsObj != null ? wbsObj.getString("number") : null;
        if (wbsCode == null) {
            wbsCode = "?";
        }

        // 根据预算详情类型确定页签名称
        String tabName;
        // Only the material and manufacturing-cost types get their own tab names. The project
        // expense type, an unknown type and null all share the generic budget details label.
        if ("pmpd_materialbudget".equals(innerBillType)) {
            tabName = ResManager.loadKDString("材料预算单", "BudgetBillDtlSaveValidator_TabMat", "mmc-pmpd-opplugin");
        } else if ("pmpd_mfgcostbudget".equals(innerBillType)) {
            tabName = ResManager.loadKDString("制造费用预算单", "BudgetBillDtlSaveValidator_TabMfg", "mmc-pmpd-opplugin");
        } else {
            tabName = ResManager.loadKDString("预算详情", "BudgetBillDtlSaveValidator_TabExp", "mmc-pmpd-opplugin");
        }

        // The localized pattern takes the tab name as the first argument and the WBS code as the
        // second. For example, a material row with WBS code W01 gives the material tab name
        // followed by W01.
        return String.format(ResManager.loadKDString("%1$s页签中WBS编码为%2$s的分录", "BudgetBillDtlSaveValidator_RowDesc", "mmc-pmpd-opplugin"), tabName, wbsCode);
    }

    /**
     * 校验单行分录
     *
     * @param extDataEntity 扩展数据实体（用于添加错误信息）
     * @param row           分录行
     * @param innerBillType 预算详情类型
     * @param rowDesc       行描述（用于提示消息）
     */
    private void validateRow(ExtendedDataEntity extDataEntity, DynamicObject row, String innerBillType, String rowDesc) {
        // 1. 公共校验：预算金额不能为空
        BigDecimal budgetAmt = row.getBigDecimal("budgetamt");
        // compareTo is used instead of equals so that zero written with any scale, such as 0.00,
        // still counts as empty. The limit check sits in the else branch, so it only runs for a
        // non-zero amount, and a row gets at most one amount message. The limit compares the
        // absolute value, so an amount of -10000000000000 fails just as +10000000000000 does,
        // while 9999999999999.9999999999 itself passes.
        if (budgetAmt == null || budgetAmt.compareTo(BigDecimal.ZERO) == 0) {
            addErrorMessage(extDataEntity, String.format(ResManager.loadKDString("%1$s存在\"预算金额\"为空的记录，不允许保存。", "BudgetBillDtlSaveValidator_1", "mmc-pmpd-opplugin"), rowDesc));
        } else if (budgetAmt.abs().compareTo(MAX_AMOUNT) > 0) {
            // 2. 预算金额精度校验：绝对值不能超过 13位整数 + 10位小数
            addErrorMessage(extDataEntity, String.format(ResManager.loadKDString("%1$s：预算金额超出允许的最大精度，请调整预算金额。", "BudgetBillDtlSaveValidator_13", "mmc-pmpd-opplugin"), rowDesc));
        }

        // 3. 根据预算详情类型校验对应必填字段
        if ("pmpd_materialbudget".equals(innerBillType)) {
            // 材料预算单页签：物料、数量、单价均不可为空/0
            validateMaterial(extDataEntity, row, rowDesc);
        } else if ("pmpd_mfgcostbudget".equals(innerBillType)) {
            // 制造费用预算单页签：费用项、部门、费率值、额定工时均不可为空/0
            validateMfgCost(extDataEntity, row, rowDesc);
        } else if ("pmpd_projexpbudget".equals(innerBillType)) {
            // 项目费用预算单页签：费用项、部门不可为空
            validateProjExp(extDataEntity, row, rowDesc);
        }
    }

    /**
     * 材料预算单校验：物料、数量、单价均不可为空/0
     */
    private void validateMaterial(ExtendedDataEntity extDataEntity, DynamicObject row, String rowDesc) {
        // 物料不可为空
        DynamicObject materialObj = row.getDynamicObject("materialid");
        // Only a missing reference is rejected here. The fields inside the referenced material are
        // not examined.
        if (materialObj == null) {
            addErrorMessage(extDataEntity, String.format(ResManager.loadKDString("%1$s存在\"物料\"为空的记录，不允许保存。", "BudgetBillDtlSaveValidator_2", "mmc-pmpd-opplugin"), rowDesc));
        }

        // 数量不可为空/0
        BigDecimal qty = row.getBigDecimal("qty");
        // Only null and zero are rejected, so a negative quantity passes this check.
        if (qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
            addErrorMessage(extDataEntity, String.format(ResManager.loadKDString("%1$s存在\"数量\"为空的记录，不允许保存。", "BudgetBillDtlSaveValidator_3", "mmc-pmpd-opplugin"), rowDesc));
        }

        // 单价不可为空/0
        BigDecimal price = row.getBigDecimal("price");
        // As with quantity, a negative unit price is not rejected; only null or any zero value is.
        if (price == null || price.compareTo(BigDecimal.ZERO) == 0) {
            addErrorMessage(extDataEntity, String.format(ResManager.loadKDString("%1$s存在\"单价\"为空的记录，不允许保存。", "BudgetBillDtlSaveValidator_4", "mmc-pmpd-opplugin"), rowDesc));
        }
    }

    /**
     * 制造费用预算单校验：费用项、部门、费率值、额定工时均不可为空/0
     */
    private void validateMfgCost(ExtendedDataEntity extDataEntity, DynamicObject row, String rowDesc) {
        // 费用项目不可为空
        DynamicObject costItemObj = row.getDynamicObject("costitemid");
        // The message text is the same as the project expense check, but the resource key differs
        // (_6 here, _10 there), so the two can be translated separately.
        if (costItemObj == null) {
            addErrorMessage(extDataEntity, String.format(ResManager.loadKDString("%1$s存在\"费用项\"为空的记录，不允许保存。", "BudgetBillDtlSaveValidator_6", "mmc-pmpd-opplugin"), rowDesc));
        }

        // 部门不可为空
        DynamicObject deptObj = row.getDynamicObject("deptid");
        // Only the presence of the department reference is checked, not which department it is.
        if (deptObj == null) {
            addErrorMessage(extDataEntity, String.format(ResManager.loadKDString("%1$s存在\"部门\"为空的记录，不允许保存。", "BudgetBillDtlSaveValidator_7", "mmc-pmpd-opplugin"), rowDesc));
        }

        // 费率值不可为空/0
        BigDecimal rate = row.getBigDecimal("rate");
        // A negative rate passes; only null or zero is reported.
        if (rate == null || rate.compareTo(BigDecimal.ZERO) == 0) {
            addErrorMessage(extDataEntity, String.format(ResManager.loadKDString("%1$s存在\"费率值\"为空的记录，不允许保存。", "BudgetBillDtlSaveValidator_8", "mmc-pmpd-opplugin"), rowDesc));
        }

        // 额定工时不可为空/0
        BigDecimal stdHours = row.getBigDecimal("stdhours");
        // Rated hours follow the same null-or-zero rule as the other numeric fields, so negative
        // hours are not reported.
        if (stdHours == null || stdHours.compareTo(BigDecimal.ZERO) == 0) {
            addErrorMessage(extDataEntity, String.format(ResManager.loadKDString("%1$s存在\"额定工时\"为空的记录，不允许保存。", "BudgetBillDtlSaveValidator_9", "mmc-pmpd-opplugin"), rowDesc));
        }
    }

    /**
     * 项目费用预算单校验：费用项、部门不可为空
     */
    private void validateProjExp(ExtendedDataEntity extDataEntity, DynamicObject row, String rowDesc) {
        // 费用项目不可为空
        DynamicObject costItemObj = row.getDynamicObject("costitemid");
        // Project expense rows need only the cost item and department. Their numeric fields are
        // covered only by the shared amount check in validateRow.
        if (costItemObj == null) {
            addErrorMessage(extDataEntity, String.format(ResManager.loadKDString("%1$s存在\"费用项\"为空的记录，不允许保存。", "BudgetBillDtlSaveValidator_10", "mmc-pmpd-opplugin"), rowDesc));
        }

        // 部门不可为空
        DynamicObject deptObj = row.getDynamicObject("deptid");
        // This check is independent of the cost-item check above it, so a row missing both gets
        // two messages.
        if (deptObj == null) {
            addErrorMessage(extDataEntity, String.format(ResManager.loadKDString("%1$s存在\"部门\"为空的记录，不允许保存。", "BudgetBillDtlSaveValidator_11", "mmc-pmpd-opplugin"), rowDesc));
        }
    }
}
