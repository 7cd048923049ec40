// Stand-in for the host platform's workflow execution: the bill's entity and process variables.
package kd.bos.workflow.api;

import java.util.Map;

public class AgentExecution {

    private final String entityNumber;
    private final Map<String, Object> variables;

    public AgentExecution(String entityNumber, Map<String, Object> variables) {
        this.entityNumber = entityNumber;
        this.variables = variables;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Object getVariable(String name) {
        return variables.get(name);
    }
}
