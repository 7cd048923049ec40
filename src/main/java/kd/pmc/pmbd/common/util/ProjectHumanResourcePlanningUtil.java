package kd.pmc.pmbd.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Compile-only shell until its issue is done. */
public class ProjectHumanResourcePlanningUtil {

    public static boolean isAuthority(String userId, DynamicObject user) {
        throw new UnsupportedOperationException();
    }

    public static boolean isAuthority(String userId, DynamicObjectCollection users) {
        throw new UnsupportedOperationException();
    }

    public static List<DynamicObject> getIsRoleAdministrators(DynamicObjectCollection roleRows, String userId) {
        throw new UnsupportedOperationException();
    }

    public static Map<Boolean, String> checkSubentryEntity(DynamicObjectCollection roleRows) {
        throw new UnsupportedOperationException();
    }
}
