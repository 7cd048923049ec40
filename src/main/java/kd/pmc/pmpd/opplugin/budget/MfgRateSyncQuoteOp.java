/*
 * Adds nothing to AbstractSyncQuoteOp and inherits all of its behaviour.
 */
package kd.pmc.pmpd.opplugin.budget;

public class MfgRateSyncQuoteOp extends AbstractSyncQuoteOp {
}
