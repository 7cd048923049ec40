/*
 * Workflow participant plugin that names the creator of the bill under approval as its handler.
 * calcUserIds reads the entity number and the _billno_ variable from the execution. It then
 * queries that entity for records with that billno and returns each creator ID; if no record
 * matches, the list is empty.
 */
package kd.pmc.pmpd.opplugin.project.resource.allocation.WorkFlow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * 资源分配审批流：取单据创建人作为处理人
 *
 */
public class ResourceAllotSaveWorkFlow implements IWorkflowPlugin {

    @Override
    public List<Long> calcUserIds(AgentExecution execution) {
        //execution是执行参数，可以在其中获取业务数据对象参数
        List<Long> handlerIds = new ArrayList<>(10);
        String entityNumber = execution.getEntityNumber();
        String billno = (String) execution.getVariable("_billno_");
        QFilter filter = new QFilter("billno", "=", billno);
        String selectProperties = "creator";
        // The data set is closed by try-with-resources. One ID is added per matching row, so
        // several records sharing a bill number give several handlers.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "_query" + entityNumber, entityNumber, selectProperties, filter.toArray(), null)) {
            for (Row row : dataSet) {
                handlerIds.add(row.getLong("creator"));
            }
        }
        return handlerIds;
    }
}
