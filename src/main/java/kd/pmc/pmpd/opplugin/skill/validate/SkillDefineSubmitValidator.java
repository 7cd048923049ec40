/*
 * Runs only on submit and requires each bill's skillproficiencyentry collection to contain at
 * least one row. Other operation keys pass through without any check.
 */
package kd.pmc.pmpd.opplugin.skill.validate;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class SkillDefineSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        // Dispatches on the operation key; keys other than submit do nothing.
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
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("skillproficiencyentry");
            // A null collection is passed over rather than reported.
            if (Objects.isNull(entrys)) {
                continue;
            }

            int size = entrys.size();
            // Any bill with one or more rows is accepted, so the error below fires only for an
            // empty collection.
            if (size > 0) {
                continue;
            }

            // One error is added per failing bill, and the loop goes on to check the rest of the
            // batch.
            this.addErrorMessage(ext,
                    ResManager.loadKDString("请录入至少一行技能熟练度。",
                            "SkillDefineSubmitValidator_0",
                            "mmc-pmpd-opplugin"));
        }
    }
}
