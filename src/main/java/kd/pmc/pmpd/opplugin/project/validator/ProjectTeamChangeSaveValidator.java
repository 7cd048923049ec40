/*
 * Checks project team change bills on save. Each bill must keep at least one team row that is not
 * removed. Each kept team row must keep at least one member that is not removed. The bill's team
 * must have no other unaudited change bill. The search for competing change bills runs once for
 * the whole batch before the per-bill loop. Team bill numbers are queried only when that search
 * finds something, and they are used to name the team in the message.
 */
package kd.pmc.pmpd.opplugin.project.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * @Description 项目团队变更的保存操作的校验器
 */
public class ProjectTeamChangeSaveValidator extends AbstractValidator {

    /**
     * Value in changetype and userchangetype that marks a row as removed; such rows are left out
     * of every count below.
     */
    private static final String REMOVE = "remove";

    @Override
    public void validate() {
        // id -> teamId
        Map<Long, Long> idToTeamIdMap = Arrays.stream(this.dataEntities).collect(Collectors.toMap(x -> x.getDataEntity().getLong("id"), x -> x.getDataEntity().getLong("teamid")));

        // 检查是否存在其他未审核的变更单
        QFilter qFilter = new QFilter("teamid", "in", idToTeamIdMap.values());
        // Any status other than C counts as a pending change bill.
        qFilter.and(new QFilter("billstatus", "!=", "C"));
        // Leaves out the bills being saved now, so re-saving a pending bill does not block itself.
        qFilter.and(new QFilter("id", "not in", idToTeamIdMap.keySet()));
        DynamicObjectCollection existColl = QueryServiceHelper.query("pmpd_projectteam_change", "teamid", new QFilter[]{qFilter});
        List<Long> existTeamIdList = existColl.stream().map(x -> x.getLong("teamid")).collect(Collectors.toList());
        Map<Long, String> teamMap = null;
        // teamMap stays null when nothing conflicts. It is read only after the same non-empty
        // check, so it is never dereferenced while null.
        if (CollectionUtils.isNotEmpty(existTeamIdList)) {
            DynamicObjectCollection teamColl = QueryServiceHelper.query("pmpd_projectteam", "id, billno", new QFilter[]{new QFilter("id", "in", existTeamIdList)});
            teamMap = teamColl.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x.getString("billno")));
        }

        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            // 校验团队信息
            List<DynamicObject> teamColl = dataEntity.getDynamicObjectCollection("entryentity").stream().filter(x -> !StringUtils.equals(x.getString("changetype"), REMOVE)).collect(Collectors.toList());
            // Raised when the entry is empty or every row is marked removed. In that case the
            // member loop below has no rows to check.
            if (CollectionUtils.isEmpty(teamColl)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("变更后团队信息不能为空。", "ProjectTeamChangeSaveValidator_0", "mmc-pmpd-opplugin"));
            }

            // 校验成员信息
            for (DynamicObject teamDyn : teamColl) {
                List<DynamicObject> subColl = teamDyn.getDynamicObjectCollection("subentryentity").stream().filter(x -> !StringUtils.equals(x.getString("userchangetype"), REMOVE)).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(subColl)) {
                    // The row number shown is the row's own seq value, which also counts removed
                    // rows.
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("变更后第%s行团队信息下的成员信息不能为空。", "ProjectTeamChangeSaveValidator_1", "mmc-pmpd-opplugin", teamDyn.getString("seq")));
                }
            }

            // 校验是否存在其他未审核的变更单
            long teamId = dataEntity.getLong("teamid");
            if (CollectionUtils.isNotEmpty(existTeamIdList) && existTeamIdList.contains(teamId)) {
                // Falls back to an empty name when no team bill was found for the id.
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("项目团队%s 已存在未审核的项目团队变更。", "ProjectTeamChangeSaveValidator_2", "mmc-pmpd-opplugin", teamMap.getOrDefault(teamId, "")));
            }
        }
    }
}
