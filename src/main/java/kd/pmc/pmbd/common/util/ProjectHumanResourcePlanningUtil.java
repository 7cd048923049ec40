/*
 * Permission and membership checks for project HR planning. The checks compare the current user id
 * with single or multi-select user fields and keep the role rows whose administrators include that
 * user. They also report the first repeated member within a role row. Every user comparison is
 * made on the string form of primary keys.
 */
package kd.pmc.pmbd.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 项目人力资源规划：负责人权限与角色成员校验。
 */
public class ProjectHumanResourcePlanningUtil {

    /** 该用户是否为当前用户 */
    public static boolean isAuthority(String userId, DynamicObject user) {
        // userId must be non-null; the user's key is turned into a string before the comparison,
        // so 5L matches "5".
        return user != null && userId.equals(String.valueOf(user.getPkValue()));
    }

    /** 多选用户中是否包含当前用户 */
    public static boolean isAuthority(String userId, DynamicObjectCollection users) {
        if (users == null) {
            return false;
        }
        for (DynamicObject row : users) {
            // Multi-select rows hold the referenced id under fbasedataid_id, and the method
            // returns at the first match.
            if (userId.equals(String.valueOf(row.get("fbasedataid_id")))) {
                return true;
            }
        }
        return false;
    }

    /** 角色管理员包含当前用户的角色行 */
    public static List<DynamicObject> getIsRoleAdministrators(DynamicObjectCollection roleRows, String userId) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject roleRow : roleRows) {
            // When the administrators collection is null, isAuthority returns false and the row is
            // left out.
            if (isAuthority(userId, roleRow.getDynamicObjectCollection("roleadministrators"))) {
                rows.add(roleRow);
            }
        }
        return rows;
    }

    /**
     * 同一角色行下成员不能重复。
     *
     * @return 无重复时 {true: null}，否则 {false: 提示（行号、角色、成员）}
     */
    public static Map<Boolean, String> checkSubentryEntity(DynamicObjectCollection roleRows) {
        Map<Boolean, String> result = new HashMap<>(1);
        // Rows are checked in order and the method stops at the first duplicate, so it returns at
        // most one message.
        for (int i = 0; i < roleRows.size(); i++) {
            DynamicObject roleRow = roleRows.get(i);
            // The set of seen members is reset for each role row, so the same person may appear
            // under two roles.
            Set<Object> members = new HashSet<>();
            for (DynamicObject memberRow : roleRow.getDynamicObjectCollection("subentryentity")) {
                DynamicObject member = memberRow.getDynamicObject("enterprisehmresposys");
                // HashSet.add returns false on a repeat; empty member cells are skipped.
                if (member != null && !members.add(String.valueOf(member.getPkValue()))) {
                    DynamicObject role = roleRow.getDynamicObject("role");
                    // The row number is i + 1, so the second role row is reported as 2.
                    result.put(false, ResManager.loadKDString("第%1$s行角色“%2$s”的成员“%3$s”重复。",
                            "ProjectHumanResourcePlanningUtil_0", "mmc-pmbd-common", i + 1,
                            role == null ? "" : role.getString("name"), member.getString("name")));
                    return result;
                }
            }
        }
        // The map always holds exactly one key: true when there is no duplicate, false with the
        // message otherwise.
        result.put(true, null);
        return result;
    }
}
