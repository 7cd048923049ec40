package kd.pmc.pmpd.common.budget;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取价后重算金额的模型：金额字段及其计算方式。
 */
public interface AmountCalcModel {

    /** 按单据当前值计算金额，返回 null 表示不回写 */
    BigDecimal calculate(DynamicObject bill);

    /** 回写金额的字段标识 */
    String getAmountField();
}
