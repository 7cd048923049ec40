/*
 * Applies an audited budget-adjustment bill to its project budget bill as one
 * distributed-transaction step. For each id it loads the adjustment bill and hands it to the
 * shared writeback helper, whose per-row callback picks the action for each row. It then removes
 * the collected deletions and saves the result. The callback and the removal share the deletedRows
 * list, so the removal has to run after writeBackTarget returns.
 */
package kd.mmc.pmpd.mservice.dtx;

import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.business.writeback.WritebackExecuteHelper;
import kd.bd.mpdm.common.consts.FullSyncAction;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.DtxService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 项目预算调整单审核后反写项目预算单。
 * <p>
 * MODIFY 行更新匹配的预算行，ADD 行以 srcbudgetentryid 为分录 id 新增预算行，DELETE 行移除匹配的预算行，然后保存预算单。
 */
public class XbudgetBillAuditServiceImpl implements DtxService {

    /**
     * Writeback rule code passed to the helper on every call.
     */
    private static final String WB_CODE = "pmpd_xbudgetbill-pmpd_budgetbi";

    @Override
    public void execute(CommonParam param) {
        // The entity name, the id list and the operation key all come from the transaction
        // parameter, and "ids" must be a List.
        String entityName = (String) param.get("entityName");
        for (Object id : (List<?>) param.get("ids")) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entityName);
            List<DynamicObject> deletedRows = new ArrayList<>();
            DynamicObject[] targets = WritebackExecuteHelper.writeBackTarget(bill, WB_CODE,
                    (String) param.get("operateKey"), (srcEntry, matchedDestEntry) -> {
                        String adjustType = srcEntry.getString("adjusttype");
                        if ("DELETE".equals(adjustType)) {
                            // Rows marked for deletion are only collected here; they are taken out
                            // after writeBackTarget returns.
                            deletedRows.add(matchedDestEntry);
                            return FullSyncAction.SKIP;
                        }
                        // && binds before ||, so ADD always writes back, MODIFY writes back only
                        // when a budget row matched, and any other type is skipped.
                        return "ADD".equals(adjustType) || "MODIFY".equals(adjustType) && matchedDestEntry != null
                                ? FullSyncAction.WRITEBACK : FullSyncAction.SKIP;
                    });
            // With no target bill there is nothing to remove or save, so this id is passed over.
            if (targets.length == 0) {
                continue;
            }
            // Deletions are removed from the entryentity of the first target only.
            targets[0].getDynamicObjectCollection("entryentity").removeAll(deletedRows);
            SaveServiceHelper.save(targets);
        }
    }
}
