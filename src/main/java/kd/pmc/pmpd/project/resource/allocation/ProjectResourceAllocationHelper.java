package kd.pmc.pmpd.project.resource.allocation;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Compile-only shell until its issue is done. */
public class ProjectResourceAllocationHelper {

    public Map<String, Object> projectTeamPushProjectResourceAllocation(Set<Long> teamIds) {
        throw new UnsupportedOperationException();
    }

    public List<Long> genPkValues(int count, String entity, String entry, String subEntry) {
        throw new UnsupportedOperationException();
    }

    public List<Map<String, Object>> queryProjectTeamInfoByTeamId(Set<Long> teamIds) {
        throw new UnsupportedOperationException();
    }

    public List<Map<String, Object>> getTeamSubEntryList(Long teamId, Long teamEntryId, List<Map<String, Object>> info) {
        throw new UnsupportedOperationException();
    }
}
