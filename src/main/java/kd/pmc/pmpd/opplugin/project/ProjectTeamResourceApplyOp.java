/*
 * Runs the resource application for project teams. A validator runs first; then, inside the
 * transaction, the primary keys of the selected teams go as one set to
 * ProjectResourceAllocationHelper.projectTeamPushProjectResourceAllocation. The map the helper
 * returns is only written to the log. Each entry's resourceremark is requested so that it is
 * loaded for the operation.
 */
package kd.pmc.pmpd.opplugin.project;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.pmc.pmpd.opplugin.project.validator.ProjectTeamResourceApplyVal;
import kd.pmc.pmpd.project.resource.allocation.ProjectResourceAllocationHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 项目团队资源申请操作插件
 */
public class ProjectTeamResourceApplyOp extends AbstractOperationServicePlugIn {

    /**
     * 日志记录工具
     */
    private static final Log logger = LogFactory.getLog(ProjectTeamResourceApplyOp.class);

    private static final String MULTILAN = "mmc-pmpd-opplugin";

    /**
     * A localized message title, loaded when the plugin instance is created.
     */
    private String TITLE = ResManager.loadKDString("人力资源配置消息", "ProjectTeamResourceApplyOp_1", MULTILAN,new Object[0]);



    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity.resourceremark");
    }

    /**
     * 验证插件
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ProjectTeamResourceApplyVal());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        Set<Long> projectTeamIdSet = new HashSet<>(16);
        for (DynamicObject entity: entities){
            // Primary keys are cast to Long, and the set drops duplicates.
            projectTeamIdSet.add((Long)entity.getPkValue());
        }
        //项目资源配置helper提供项目资源配置
        ProjectResourceAllocationHelper projectResourceAllocationHelper = new ProjectResourceAllocationHelper();
        Map<String, Object> map = projectResourceAllocationHelper.projectTeamPushProjectResourceAllocation(projectTeamIdSet);
        // The helper's result is logged, not checked or passed back to the caller.
        logger.info("资源申请业务执行成功，返回信息为" + map.toString());
    }



    /**
     * Returns the argument cast to the nested map type when it is a Map, otherwise a new empty
     * map. The cast is unchecked, so wrong element types surface only when entries are read.
     */
    private Map<Long, List<Map<String, Object>>> convertToMap(Object map){
        Map<Long, List<Map<String, Object>>> res = new HashMap<>();
        if(map instanceof Map){
            res = (Map<Long, List<Map<String, Object>>>)map;
        }
        return res;
    }




}
