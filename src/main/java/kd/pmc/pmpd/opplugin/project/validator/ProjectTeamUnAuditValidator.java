/*
 * Blocks unauditing a project team while any change bill for that team is not in status C. A
 * single query covers every team in the batch, using each entity's primary key as the teamid
 * value. Each entity whose id appears among the returned teamid values then gets an error.
 */
package kd.pmc.pmpd.opplugin.project.validator;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * @Description 项目团队信息反审核操作的校验器
 */
public class ProjectTeamUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        // An empty batch returns before any query is built.
        if (this.dataEntities == null || this.dataEntities.length <= 0) {
            return;
        }

        // 检查是否存在未审核的变更单
        List<Object> teamIdList = Arrays.stream(this.dataEntities).map(x -> x.getDataEntity().getPkValue()).collect(Collectors.toList());
        QFilter qFilter = new QFilter("teamid", "in", teamIdList);
        qFilter.and(new QFilter("billstatus", "!=", "C"));
        DynamicObjectCollection changeColl = QueryServiceHelper.query("pmpd_projectteam_change", "teamid", new QFilter[]{qFilter});
        // Returns when the query found no pending change bills.
        if (!CollectionUtils.isNotEmpty(changeColl)) {
            return;
        }

        // A team with several pending change bills appears here more than once. contains still
        // yields one error per entity.
        List<Long> idList = changeColl.stream().map(x -> x.getLong("teamid")).collect(Collectors.toList());
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The query used getPkValue while this match reads the id field, so the two are
            // expected to hold the same value.
            if (idList.contains(dataEntity.getLong("id"))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("存在未审核的项目团队变更单，不允许进行反审核。", "ProjectTeamUnAuditValidator_0", "mmc-pmpd-opplugin"));
            }
        }
    }
}
