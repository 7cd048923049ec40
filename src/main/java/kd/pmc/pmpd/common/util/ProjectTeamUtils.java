/*
 * Two helpers for team data. The first merges team members into their enterprise HR resource-pool
 * records in memory and returns the records it touched, for the caller to save. The second splits
 * a list into consecutive chunks of near-equal size.
 */
package kd.pmc.pmpd.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 项目团队工具。
 */
public class ProjectTeamUtils {

    /**
     * 将项目团队成员写入其企业人力资源池：每个成员在其资源池记录下按团队分录新增一行，已有该团队分录的行则更新。
     *
     * @param productMap 项目团队ID → 成员明细（id、entryentity.id、role、enterprisehmresposys、addteamdata）
     * @param userSet 成员ID
     * @return 发生变化的资源池记录
     */
    public static List<DynamicObject> copyToEnterpriseHmResPo(Map<Long, List<Map<String, Object>>> productMap,
                                                              Set<Long> userSet) {
        List<DynamicObject> changed = new ArrayList<>();
        // Pools are loaded only for the given users; a user without a pool record gets nothing.
        DynamicObject[] pools = BusinessDataServiceHelper.load("pmpd_enterprisehmrespo",
                "id,user,entryentity.projectteam,entryentity.teamentryid,entryentity.role,entryentity.addteamdata",
                new QFilter[]{new QFilter("user", "in", userSet)});
        for (DynamicObject pool : pools) {
            long userId = pool.getLong("user.id");
            boolean poolChanged = false;
            DynamicObjectCollection rows = pool.getDynamicObjectCollection("entryentity");
            // Every member of every team is scanned for each pool, so the work grows with pools
            // times members.
            for (List<Map<String, Object>> members : productMap.values()) {
                for (Map<String, Object> member : members) {
                    // Member ids must be Long values, because Long.equals is false for an Integer
                    // of the same value.
                    if (!Long.valueOf(userId).equals(member.get("enterprisehmresposys"))) {
                        continue;
                    }
                    DynamicObject row = null;
                    for (DynamicObject existing : rows) {
                        // The (Long) cast unboxes, so entryentity.id must be a non-null Long; a
                        // match reuses the existing row instead of adding a second one for the
                        // same team entry.
                        if (existing.getLong("teamentryid") == (Long) member.get("entryentity.id")) {
                            row = existing;
                            break;
                        }
                    }
                    if (row == null) {
                        row = rows.addNew();
                    }
                    row.set("projectteam", member.get("id"));
                    row.set("teamentryid", member.get("entryentity.id"));
                    row.set("role", member.get("role"));
                    row.set("addteamdata", member.get("addteamdata"));
                    // The pool is marked as changed whenever a member matched, even if the written
                    // values were already the same.
                    poolChanged = true;
                }
            }
            // Nothing is saved here; the returned pools still have to be saved.
            if (poolChanged) {
                changed.add(pool);
            }
        }
        return changed;
    }

    /**
     * 将列表按顺序平均分为 n 组，各组大小相差不超过 1。
     */
    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        List<List<T>> groups = new ArrayList<>(n);
        // n must be positive, since 0 divides by zero. Example: 7 items with n = 3 give size 2 and
        // remainder 1, so groups of 3, 2 and 2 covering [0,3), [3,5) and [5,7).
        int size = source.size() / n;
        int remainder = source.size() % n;
        int from = 0;
        for (int i = 0; i < n; i++) {
            // The first remainder groups take one extra item; when n exceeds the list size, the
            // trailing groups are empty.
            int to = from + size + (i < remainder ? 1 : 0);
            // Each subList is copied, so the groups do not depend on the source list.
            groups.add(new ArrayList<>(source.subList(from, to)));
            from = to;
        }
        return groups;
    }
}
