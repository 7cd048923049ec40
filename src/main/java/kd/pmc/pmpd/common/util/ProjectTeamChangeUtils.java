/*
 * Two name lists, team-entry fields and member sub-entry fields, built anew on each call.
 */
package kd.pmc.pmpd.common.util;

import java.util.Arrays;
import java.util.List;

/**
 * 项目团队变更：变更单与团队之间逐个复制、比较的字段。
 */
public class ProjectTeamChangeUtils {

    /** 团队分录字段 */
    public static List<String> getEntryFieldList() {
        // Arrays.asList returns a fixed-size list, so add or remove throws
        // UnsupportedOperationException.
        return Arrays.asList("teamname", "teamdesc", "teamnumber", "teamadministratorssys");
    }

    /** 团队成员子分录字段 */
    public static List<String> getSubFieldList() {
        return Arrays.asList("role", "enterprisehmresposys", "addteamdata", "leaveteamdata", "ismain", "memberstatus");
    }
}
