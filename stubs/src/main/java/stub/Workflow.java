// Part of the stand-in host: calls a workflow plug-in's calcUserIds for one bill, with an
// AgentExecution holding the bill's entity and its number as the _billno_ variable.
package stub;

import java.util.Collections;
import java.util.List;

import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public final class Workflow {

    private Workflow() {
    }

    public static List<Long> calcUserIds(String plugInClass, String entity, String billNo)
            throws ReflectiveOperationException {
        IWorkflowPlugin plugIn = (IWorkflowPlugin) Class.forName(plugInClass).getDeclaredConstructor().newInstance();
        return plugIn.calcUserIds(new AgentExecution(entity, Collections.singletonMap("_billno_", billNo)));
    }
}
