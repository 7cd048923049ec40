// Stand-in for the host platform's workflow plug-in interface: who handles a workflow node.
package kd.bos.workflow.engine.extitf;

import java.util.List;

import kd.bos.workflow.api.AgentExecution;

public interface IWorkflowPlugin {

    List<Long> calcUserIds(AgentExecution execution);
}
