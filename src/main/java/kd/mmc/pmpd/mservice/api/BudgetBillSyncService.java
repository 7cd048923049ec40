package kd.mmc.pmpd.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 项目预算单同步服务：按分录汇总各类预算合计，并刷新预算阶段。
 */
public interface BudgetBillSyncService {

    /**
     * @param budgetBillIds 项目预算单ID
     * @param params 扩展参数
     * @return success（Boolean）；失败时 msg 说明未加载到的单据ID
     */
    Map<String, Object> syncBudgetBillPhaseAndTotals(List<Object> budgetBillIds, Map<String, Object> params);
}
