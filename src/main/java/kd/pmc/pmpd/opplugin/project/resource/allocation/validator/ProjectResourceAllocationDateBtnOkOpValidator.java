/*
 * Checks the begin and end dates on each allocation bill before the operation goes ahead. For
 * every entity it first reports a missing begin or end date. Then, when both dates are present, it
 * reports a begin date later than the end date. Each problem adds its own error message to that
 * entity.
 */
package kd.pmc.pmpd.opplugin.project.resource.allocation.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ProjectResourceAllocationDateBtnOkOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = getDataEntities();
        for (ExtendedDataEntity entity : entities) {
            // 校验必填项
            checkMustInput(entity);
            // 校验分配时间
            checkDate(entity);
        }

    }

    private void checkDate(ExtendedDataEntity entity) {
        DynamicObject bill = entity.getDataEntity();
        Date begindate = bill.getDate("begindate");
        Date enddate = bill.getDate("enddate");
        // Equal dates pass, since only after() is tested. Missing dates are skipped here because
        // checkMustInput already reports them.
        if (null != begindate && null != enddate && begindate.after(enddate)) {
            addErrorMessage(entity,
                    ResManager.loadKDString("开始日期必须小于结束日期。", "ProjectResourceAllocationDateBtnOkOpValidator_0",
                            "mmc-pmpd-opplugin", new Object[0]));
        }
    }

    private void checkMustInput(ExtendedDataEntity entity) {
        DynamicObject bill = entity.getDataEntity();
        Date begindate = bill.getDate("begindate");
        Date enddate = bill.getDate("enddate");
        // The two checks run independently, so a bill missing both dates gets two messages.
        if (null == begindate) {
            addErrorMessage(entity,
                    ResManager.loadKDString("开始日期不能为空。", "ProjectResourceAllocationDateBtnOkOpValidator_1",
                            "mmc-pmpd-opplugin", new Object[0]));
        }
        if (null == enddate) {
            addErrorMessage(entity,
                    ResManager.loadKDString("结束日期不能为空。", "ProjectResourceAllocationDateBtnOkOpValidator_2",
                            "mmc-pmpd-opplugin", new Object[0]));
        }
    }
}
