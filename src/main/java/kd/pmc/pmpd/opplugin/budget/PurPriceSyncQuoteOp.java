package kd.pmc.pmpd.opplugin.budget;

/**
 * <p>逻辑全部由基类 AbstractSyncQuoteOp 提供.</p>
 */
public class PurPriceSyncQuoteOp extends AbstractSyncQuoteOp {

}
