package kd.pmc.pmpd.engine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Writes another record inside the transaction, then fails. */
public class FailingOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject other = BusinessDataServiceHelper.loadSingle(1001L, "pmpd_budgetbill");
        other.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{other});
        throw new KDBizException("boom");
    }
}
