// Stand-in for the outside module kd.bd.mpdm: what a full-sync write-back does with a source row.
package kd.bd.mpdm.common.consts;

public enum FullSyncAction {
    WRITEBACK,
    SKIP
}
