/*
 * On save, copies the number and name of the material referenced by materialid onto the document's
 * own number and name fields. The copy runs inside an anonymous validator placed at the front of
 * the validator list, so it happens during validation, before the other validators check the
 * entity.
 */
package kd.pmc.pmpd.opplugin.budget;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 保存操作插件
 * 功能：
 * 根据 materialid 引用的物料取 number 和 name，
 * 回填到 number、name 字段
 */
public class PurPriceSaveOp extends AbstractOperationServicePlugIn {

    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_NAME = "name";

    /**
     * Loads materialid together with the two target fields so both the source and the destination
     * are present.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("materialid");
        e.getFieldKeys().add(FIELD_NUMBER);
        e.getFieldKeys().add(FIELD_NAME);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 插在首位，在其他校验器之前回填
        e.getValidators().add(0, new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                if (dataEntities == null || dataEntities.length == 0) {
                    return;
                }
                for (ExtendedDataEntity extEntity : dataEntities) {
                    fillNumberAndName(extEntity.getDataEntity());
                }
            }
        });
    }

    /**
     * 从 materialid 引用的物料取 number 和 name，回填至当前单据
     */
    private void fillNumberAndName(DynamicObject dataEntity) {
        // Without a material, the existing number and name stay as they are. With one, both are
        // overwritten, even by null values.
        DynamicObject materialObj = dataEntity.getDynamicObject("materialid");
        if (materialObj == null) {
            return;
        }

        String materialNumber = materialObj.getString("number");
        String materialName = materialObj.getString("name");

        dataEntity.set(FIELD_NUMBER, materialNumber);
        dataEntity.set(FIELD_NAME, materialName);
    }
}
