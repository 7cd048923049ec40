/*
 * Blocks deletion of expense items that other documents still reference. All primary keys of the
 * batch go to BaseDataRefBillNoHelper in a single call. For each key, it returns the names of the
 * referencing entities. Each item whose set is non-empty gets one error listing those names.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.helper.BaseDataRefBillNoHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 费用项删除校验器
 * <p>使用 BaseDataRefBillNoHelper 统一计算被哪些单据引用，
 * 然后逐单据添加错误信息。</p>
 *
 */
public class ExpenseItemDeleteValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(ExpenseItemDeleteValidator.class);
    private static final String ENTITY_EXPENSE_ITEM = "pmpd_expenseitem";

    @Override
    public void validate() {
        // A set, so a key appearing twice in the batch is looked up only once.
        Set<Object> ids = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity extend : dataEntities) {
            ids.add(extend.getDataEntity().getPkValue());
        }
        if (ids.isEmpty()) {
            return;
        }
        LOG.info("ExpenseItemDeleteValidator start, entityCount={}, ids={}", dataEntities.length, ids);
        Map<Object, Set<String>> refMap = BaseDataRefBillNoHelper.findReferencingEntityNames(ENTITY_EXPENSE_ITEM, ids);
        if (refMap.isEmpty()) {
            LOG.info("no referencing entities found, skip");
            return;
        }
        for (ExtendedDataEntity extend : dataEntities) {
            Object pk = extend.getDataEntity().getPkValue();
            // Relies on the helper keying its map by the same primary-key values; an item absent
            // from the map passes validation.
            Set<String> refNames = refMap.get(pk);
            if (refNames != null && !refNames.isEmpty()) {
                // Names are joined with ", ", so the set {A, B} fills %1$s as "A, B". The set's
                // iteration order decides the listing order.
                String msg = String.format(
                        ResManager.loadKDString("该费用项已被%1$s引用，无法删除。",
                                "ExpenseItemDeleteValidator_0", "mmc-pmpd-opplugin", new Object[0]),
                        String.join(", ", refNames));
                LOG.info("addErrorMessage pk={}, msg={}", pk, msg);
                addErrorMessage(extend, msg);
            }
        }
    }
}
