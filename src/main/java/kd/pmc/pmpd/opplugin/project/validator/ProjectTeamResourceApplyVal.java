/*
 * Requires every team row on the bill to name at least one resource manager. It collects the
 * 1-based positions of rows whose resourceremark collection is null or empty, and reports them in
 * one message per bill, joined by a full-width comma.
 */
package kd.pmc.pmpd.opplugin.project.validator;

import java.util.Objects;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Description: 项目团队与资源申请校验器，团队信息每行须填写资源经理
 **/
public class ProjectTeamResourceApplyVal extends AbstractValidator {

  @Override
  public void validate() {
    ExtendedDataEntity[] dataEntities = getDataEntities();

    for (ExtendedDataEntity dataEntity : dataEntities) {
      DynamicObject bill = dataEntity.getDataEntity();
      DynamicObjectCollection entity = bill.getDynamicObjectCollection("entryentity");
      StringJoiner sj = new StringJoiner("，");
      for (int i = 0; i < entity.size(); i++) {
        DynamicObject entry = entity.get(i);
        DynamicObjectCollection resource = entry.getDynamicObjectCollection("resourceremark");
        if (Objects.isNull(resource) || resource.size() == 0) {
          // The position is the row's index plus one, not its seq field. Example: if rows at index
          // 0 and 2 lack a manager, the message shows 1，3.
          sj.add(String.valueOf(i + 1));
        }
      }

      // The joiner has no prefix, so its length is zero only when no row was added.
      if (sj.length() > 0) {
        addErrorMessage(dataEntity,
            String.format(ResManager.loadKDString("请填写“团队信息”第%1$s行“资源经理”。",
                "ProjectTeamResourceApplyVal_0", "mmc-pmpd-opplugin", new Object[0]), sj.toString()));
      }

    }
  }
}
