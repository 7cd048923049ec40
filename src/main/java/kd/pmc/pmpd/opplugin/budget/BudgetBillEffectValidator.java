/*
 * Decides whether each project budget bill may take effect. A bill must be audited (status C),
 * must not already be effective, and its project must not already have an effective budget bill in
 * the database, nor an earlier bill in the same batch that passed. Each bill stops at its first
 * failed check, so it gets at most one message. The project check queries stored data, once per
 * bill that passes the first two checks.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目预算单-生效校验 (pmpd_budgetbill)
 * <p>
 * 校验逻辑：
 * 1. 单据状态必须为「已审核」(C)
 * 2. 项目预算单的生效状态为「已生效」时，不允许再次生效
 * 3. 同一项目下已存在生效的项目预算单时，不允许该项目的预算单再次生效
 */
public class BudgetBillEffectValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(BudgetBillEffectValidator.class);

    @Override
    public void validate() {
        // project id -> billno of the bill of this batch that passed for that project
        Map<Object, String> batchBillNos = new HashMap<>();
        for (ExtendedDataEntity extDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();

            // 1. 校验单据状态：必须是已审核(C)才能生效
            String billStatus = dataEntity.getString("billstatus");
            // Any status other than C, including null, is rejected. The continue skips the later
            // checks, so the database query is never run for such bills.
            if (!"C".equals(billStatus)) {
                addErrorMessage(extDataEntity,
                        ResManager.loadKDString("单据状态不是已审核，不允许生效。",
                                "BudgetBillEffectValidator_0", "mmc-pmpd-opplugin"));
                continue;
            }

            // 2. 校验生效状态：已经生效的不允许重复生效
            String effectStatus = dataEntity.getString("effectstatus");
            // A bill already marked EFFECTIVE is rejected here, before the project query, which
            // would otherwise also find this same bill.
            if ("EFFECTIVE".equals(effectStatus)) {
                addErrorMessage(extDataEntity,
                        ResManager.loadKDString("该项目预算单已经生效，不允许重复生效。",
                                "BudgetBillEffectValidator_2", "mmc-pmpd-opplugin"));
                continue;
            }

            // 3. 该项目下已存在生效的项目预算单时，不允许再次生效
            DynamicObject projectObj = dataEntity.getDynamicObject("project");
            // A bill without a project, or whose project has no key, skips the duplicate check and
            // passes this validator.
            if (projectObj == null) {
                continue;
            }
            Object projectId = projectObj.getPkValue();
            if (projectId == null) {
                continue;
            }
            // The two filters are combined with AND, so the query finds bills of the same project
            // whose stored status is EFFECTIVE. Only id and billno are read.
            QFilter projectFilter = new QFilter("project.id", "=", projectId);
            QFilter effectFilter = new QFilter("effectstatus", "=", "EFFECTIVE");
            DynamicObjectCollection existingBills = QueryServiceHelper.query(
                    "pmpd_budgetbill", "id,billno",
                    new QFilter[]{projectFilter, effectFilter});
            // Only the first match is named in the message. The query sets no sort order, so
            // which bill is named when several match is not fixed. With no stored match, an
            // earlier bill of this batch for the same project is named instead.
            String existingBillNo = existingBills != null && !existingBills.isEmpty()
                    ? existingBills.get(0).getString("billno")
                    : batchBillNos.putIfAbsent(projectId, dataEntity.getString("billno"));
            if (existingBillNo != null) {
                addErrorMessage(extDataEntity,
                        String.format(ResManager.loadKDString("该项目已经存在生效的项目预算单“%s”，不允许再次生效。",
                                "BudgetBillEffectValidator_1", "mmc-pmpd-opplugin"),
                                existingBillNo));
            }
        }
    }
}
