/*
 * Blocks unaudit of any budget bill that another pmpd_budgetbill names as its source. validate
 * collects the primary keys of the whole batch. queryUpgradedSourcePks then finds, in one IN query
 * on sourcebillid, which of those keys are used as a source. Each bill whose key is in the
 * returned set gets an error.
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
 * 项目预算单反审核校验器。
 * <p>
 * 反审核时检查本预算单是否已存在升版单据
 * （以本单为来源单据的预算单）。若存在则阻止反审核。
 *
 */
public class BudgetBillUnauditValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = new HashSet<>(super.preparePropertys());
        fields.add("billstatus");
        return fields;
    }

    @Override
    public void validate() {
        // 收集全部待检主键，用一次 IN 查询查出其中「作为升版来源」的那部分
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Held as a set, so a key appearing twice in the batch is queried once.
        Set<Object> allPks = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity extDataEntity : dataEntities) {
            allPks.add(extDataEntity.getDataEntity().getPkValue());
        }
        // 批量查出其中已被升版的预算单 id 集合，O(1) 查找
        Set<Object> upgradedSourcePks = queryUpgradedSourcePks(allPks);

        for (ExtendedDataEntity extDataEntity : dataEntities) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            Object billPK = dataEntity.getPkValue();
            // Example: for batch keys 10 and 11, where one existing bill has sourcebillid 10, only
            // bill 10 receives the error.
            if (upgradedSourcePks.contains(billPK)) {
                addErrorMessage(extDataEntity,
                        ResManager.loadKDString("该项目预算单已存在升版单据，不允许反审核。",
                                "BudgetBillUnauditValidator_0", "mmc-pmpd-opplugin"));
            }
        }
    }

    /**
     * 批量查出给定主键集合里「已作为升版来源的预算单」的主键子集。
     */
    private Set<Object> queryUpgradedSourcePks(Set<Object> sourcePks) {
        Set<Object> result = new HashSet<>(sourcePks.size());
        // An empty key set returns an empty result without querying.
        if (sourcePks.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("sourcebillid", "in", sourcePks.toArray());
        DynamicObjectCollection existing = QueryServiceHelper.query("pmpd_budgetbill",
                "sourcebillid", new QFilter[]{filter});
        if (existing != null) {
            // A source upgraded several times yields several rows, and the result set collapses
            // them into one key.
            for (DynamicObject row : existing) {
                // sourcebillid 即来源预算单的主键值
                result.add(row.get("sourcebillid"));
            }
        }
        return result;
    }
}
