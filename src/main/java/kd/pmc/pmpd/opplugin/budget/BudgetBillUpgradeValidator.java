/*
 * Validates project budget bills before a version upgrade. validate() walks every bill in the
 * batch and runs three independent checks against its loaded fields. The bill status must be "C"
 * and the effect status must not be EFFECTIVE. No other bill of the same project may be EFFECTIVE,
 * which is checked by a database query through findEffectiveBillNoInProject. The checks never
 * short-circuit, so one bill can collect up to three error messages. preparePropertys declares the
 * fields these checks read so that the framework loads them onto the data entities.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>项目预算单升版校验器</p>
 * <p>前提条件校验：
 * <ul>
 *   <li>A. 单据状态为已审核</li>
 *   <li>B. 非生效状态</li>
 *   <li>D. 同一项目号下无已生效的项目预算单</li>
 * </ul>
 * </p>
 *
 */
public class BudgetBillUpgradeValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Starts from the parent's field set so its required fields stay loaded. Only fields
        // listed here are readable on the entities that validate() receives.
        Set<String> fields = new HashSet<>(super.preparePropertys());
        fields.add("billstatus");
        fields.add("effectstatus");
        fields.add("project");
        fields.add("sourcebillid");
        fields.add("scopeentryentity.scopebudgeteneityid");
        return fields;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity extDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            Object billPK = dataEntity.getPkValue();
            
            // 校验A：单据状态必须为已审核(C)
            String billStatus = dataEntity.getString("billstatus");
            // The constant is compared first, so a null status fails the check instead of
            // throwing.
            if (!"C".equals(billStatus)) {
                this.addErrorMessage(extDataEntity, 
                        ResManager.loadKDString("项目预算单升版失败：只有已审核的单据才允许升版。"
                                , "BudgetBillUpgradeOp_0a", "mmc-pmpd-opplugin", new Object[0]));
            }

            // 校验B：非生效状态
            String effectStatus = dataEntity.getString("effectstatus");
            if ("EFFECTIVE".equals(effectStatus)) {
                this.addErrorMessage(extDataEntity,
                        ResManager.loadKDString("项目预算单已生效，不允许升版。"
                                , "BudgetBillUpgradeValidator_Effect", "mmc-pmpd-opplugin", new Object[0]));
            }

            // 校验D：同一项目号下无已生效的项目预算单
            DynamicObject projectObj = dataEntity.getDynamicObject("project");
            // A bill without a project, or with a project reference that has no primary key, skips
            // this check entirely and can still pass validation.
            if (projectObj != null && projectObj.getPkValue() != null) {
                String effectiveBillNo = findEffectiveBillNoInProject(projectObj.getPkValue(), billPK);
                if (effectiveBillNo != null) {
                    this.addErrorMessage(extDataEntity,
                            String.format(ResManager.loadKDString("该项目号已有生效的项目预算单[%s]，其他项目预算单不能进行版本升级。"
                                    , "BudgetBillUpgradeValidator_ProjectEffect", "mmc-pmpd-opplugin", new Object[0]), effectiveBillNo));
                }
            }
        }
    }

    /**
     * 查找同一项目号下已生效的其他项目预算单
     *
     * @param projectId 项目ID
     * @param currentBillPK 当前单据主键（排除自身）
     * @return 已生效单据的单据编号，如果不存在则返回 null
     */
    private String findEffectiveBillNoInProject(Object projectId, Object currentBillPK) {
        QFilter projectFilter = new QFilter("project.id", "=", projectId);
        QFilter effectFilter = new QFilter("effectstatus", "=", "EFFECTIVE");
        // Excludes the bill itself, so a bill that is already EFFECTIVE is reported by the
        // effect-status check only, not here as well.
        QFilter excludeSelf = new QFilter("id", "!=", currentBillPK);
        DynamicObjectCollection existing = QueryServiceHelper.query("pmpd_budgetbill", 
                "billno", new QFilter[]{projectFilter, effectFilter, excludeSelf});
        // When several other bills of the project are EFFECTIVE, only the billno of the first
        // returned row appears in the message.
        if (existing != null && !existing.isEmpty()) {
            return existing.get(0).getString("billno");
        }
        return null;
    }

    /**
     * 检查是否已存在基于当前单据升版的下游单据
     *
     * @param currentBillPK 当前单据主键
     * @return true-已存在下游单据，false-不存在
     */
    private boolean isUpgradeBillExists(Object currentBillPK) {
        QFilter filter = new QFilter("sourcebillid", "=", currentBillPK);
        DynamicObjectCollection existing = QueryServiceHelper.query("pmpd_budgetbill", 
                "id", new QFilter[]{filter}, "id");
        return existing != null && !existing.isEmpty();
    }
}
