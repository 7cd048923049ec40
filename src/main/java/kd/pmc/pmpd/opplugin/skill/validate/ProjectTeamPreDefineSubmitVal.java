/*
 * Applies only to the submit operation and requires the bill's predifineentry collection to hold
 * at least one row. Any other operation key leaves the batch unchecked.
 */
package kd.pmc.pmpd.opplugin.skill.validate;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ProjectTeamPreDefineSubmitVal extends AbstractValidator {
    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        // Only the submit key leads to checking; every other key falls to the empty default.
        switch (operateKey) {
            case "submit":
                submitOp();
                break;
            default:
        }
    }

    private void submitOp() {
        ExtendedDataEntity[] exts = this.getDataEntities();
        for (ExtendedDataEntity ext : exts) {
            DynamicObject bill = ext.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("predifineentry");
            // A missing collection is skipped without an error, so only an entry that exists but
            // has no rows is reported.
            if (Objects.isNull(entrys)) {
                continue;
            }

            int size = entrys.size();
            if (size > 0) {
                continue;
            }

            // Reached only when the row count is zero, and adds one error for that bill.
            this.addErrorMessage(ext,
                    ResManager.loadKDString("请录入至少一行项目团队。",
                            "ProjectTeamPreDefineSubmitVal_0",
                            "mmc-pmpd-opplugin"));
        }
    }
}
