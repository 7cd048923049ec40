package kd.pmc.pmpd.common.util;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/** Compile-only shell until its issue is done. */
public class ProjectTeamUtils {

    public static List<DynamicObject> copyToEnterpriseHmResPo(Map<Long, List<Map<String, Object>>> productMap, Set<Long> userSet) {
        throw new UnsupportedOperationException();
    }

    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        throw new UnsupportedOperationException();
    }
}
