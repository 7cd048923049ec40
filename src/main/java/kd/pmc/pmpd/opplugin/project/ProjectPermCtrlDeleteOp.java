/*
 * Before a delete, copies each entity's ispermctrl flag and the ids from its pjtype collection
 * into operation variables. Code that later reads the operation option can then see them.
 */
package kd.pmc.pmpd.opplugin.project;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.util.CollectionUtils;

public class ProjectPermCtrlDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("ispermctrl");
        e.getFieldKeys().add("pjtype");
    }

    /**
     * 操作执行前将权限控制标识和项目类型id写入操作变量
     * @param e
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            // Variables are keyed by name only, so with several entities each one overwrites the
            // previous value and the last entity's value remains.
            getOption().setVariableValue("ispermctrl", dynamicObject.getString("ispermctrl"));
            DynamicObjectCollection pjTypeColl = dynamicObject.getDynamicObjectCollection("pjtype");
            // An empty pjtype writes nothing, leaving any list set by an earlier entity.
            if (CollectionUtils.isNotEmpty(pjTypeColl)) {
                // Takes fbasedataid.id from each pjtype row and stores the list as a JSON array
                // string, e.g. [1,2].
                List<Long> pjTypeIdList = pjTypeColl.stream().map(x -> x.getLong("fbasedataid.id")).collect(Collectors.toList());
                getOption().setVariableValue("pjTypeIdList", SerializationUtils.toJsonString(pjTypeIdList));
            }
        }
    }
}
