/*
 * After a budget adjustment bill is audited, registers a distributed-transaction writeback for the
 * whole batch and then audits each bill's linked adjustment bill through EpmAdjustBillApiHelper.
 * For every bill with an adjustbillno, it looks up the report number of the original budget bill,
 * queries the adjustment bill's status and audits only when the status is B. Each such call runs
 * in its own new transaction.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bd.mpdm.common.utils.EpmAdjustBillApiHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmpd.common.util.PreparePropertysUtils;

public class BudgetAdjustBillAuditOp extends AbstractOperationServicePlugIn  {
  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    super.onPreparePropertys(e);
    // Loads every property of pmpd_xbudgetbill, so that budgetid, adjustbillno and billno are
    // available below.
    PreparePropertysUtils.addEntityAllProperties(e.getFieldKeys(), "pmpd_xbudgetbill");
  }

  @Override
  public void endOperationTransaction(EndOperationTransactionArgs e) {
    super.endOperationTransaction(e);
    // Registered once for all bills before any external audit runs.
    registryDtxService(billEntityType.getName(), e.getDataEntities(), e.getOperationKey());
    for (DynamicObject bill : e.getDataEntities()) {
      String adjBillNo =bill.getString("adjustbillno");
      // Bills without an adjustment bill number skip the external calls.
      if(StringUtils.isNotBlank(adjBillNo)) {
        // Runs in a separate new transaction for each bill.
        try (TXHandle tx = TX.requiresNew()) {
          try {
            String epmNumber = getEpmNumber(bill);
            String status = EpmAdjustBillApiHelper.queryBillStatus(epmNumber, adjBillNo);
            if ("B".equals(status)) {
              //审核调整单
              EpmAdjustBillApiHelper.auditBill(adjBillNo);
            }
          } catch (Exception ex) {
            // The failure rolls back only this bill's new transaction and is rethrown, which stops
            // the loop, so later bills are not processed.
            tx.markRollback();
            throw ex;
          }
        }
      }
    }
  }

  private String getEpmNumber(DynamicObject xBill){
    // The original budget bill is found through budgetid; a missing bill raises KDBizException,
    // which the caller's catch rethrows.
    Long originId = xBill.getLong("budgetid");
    DynamicObject origin = QueryServiceHelper.queryOne("pmpd_budgetbill", "reportepmnumber",
        new QFilter[]{new QFilter("id", "=", originId)});
    if(origin==null){
      throw new KDBizException("NOT FOUND ORIGIN BUDGET BILL。");
    }
    return origin.getString("reportepmnumber");
  }

  private void registryDtxService(String entityName, DynamicObject[] xBill,String operateKey){
    List<Long> ids = Arrays.stream(xBill)
        .map(k -> k.getLong("id"))
        .collect(Collectors.toList());
    List<String> billnos = Arrays.stream(xBill)
        .map(k -> k.getString("billno"))
        .collect(Collectors.toList());
    //bizId 格式: ,entityName#id
    StringBuilder bizIdBuilder = new StringBuilder();
    // Example: for entity E with ids 1 and 2 this builds ",E#1,E#2", including the leading comma.
    for (Long id : ids) {
      bizIdBuilder.append(",").append(entityName).append("#").append(id);
    }
    CommonParam commonParam = new CommonParam();
    commonParam.put("ids", ids);
    commonParam.put("entityName", entityName);
    commonParam.put("operateKey", operateKey);
    // The ids, bill numbers and the built bizId string are handed to KDTXUtils.executeEC together
    // with the operation key.
    KDTXUtils.executeEC("pmpd_xbudgetbill","audit_writeback_sync","mmc","pmpd","pmc",
        "kd.mmc.pmpd.mservice.dtx.XbudgetBillAuditServiceImpl",entityName,billnos,commonParam,bizIdBuilder.toString(),false);
  }
}
