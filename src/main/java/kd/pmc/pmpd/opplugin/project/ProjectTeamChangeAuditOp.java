/*
 * Runs when team change bills are audited. It applies each bill's entry changes to the project
 * team the bill points at and writes one change log per bill. All team records of the batch are
 * loaded once and shared through a map keyed by id. Each bill row is dispatched by changetype to
 * update, add or remove handling, which edits the team's entry and sub-entry collections in memory
 * and adds matching before and after rows to the log. Seq values are renumbered and logs and teams
 * saved only after every bill is handled.
 */
package kd.pmc.pmpd.opplugin.project;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.util.ProjectTeamChangeUtils;

public class ProjectTeamChangeAuditOp extends AbstractOperationServicePlugIn {
    /**
     * changetype and userchangetype values that select the handling branch for an entry or sub
     * row.
     */
    private static final String UPDATE = "update";
    private static final String ADD = "add";
    private static final String REMOVE = "remove";
    /**
     * Marks on log rows: BEFORE rows hold the team's state before the change, AFTER rows hold the
     * bill's values.
     */
    private static final String BEFORE = "1";
    private static final String AFTER = "2";

    /**
     * Lists the header, entry and sub-entry fields of the change bill that the audit reads;
     * orginentryid and orginsubid link a bill row to the team entry or sub-entry it changes.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("pmpdproject");
        e.getFieldKeys().add("changeuser");
        e.getFieldKeys().add("changedate");
        e.getFieldKeys().add("teamid");
        e.getFieldKeys().add("teamname");
        e.getFieldKeys().add("teamdesc");
        e.getFieldKeys().add("teamnumber");
        e.getFieldKeys().add("teamadministratorssys");
        e.getFieldKeys().add("addteamdata");
        e.getFieldKeys().add("leaveteamdata");
        e.getFieldKeys().add("ismain");
        e.getFieldKeys().add("memberstatus");
        e.getFieldKeys().add("role");
        e.getFieldKeys().add("enterprisehmresposys");
        e.getFieldKeys().add("changetype");
        e.getFieldKeys().add("userchangetype");
        e.getFieldKeys().add("orginentryid");
        e.getFieldKeys().add("orginsubid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Takes each bill's teamid in bill order and loads all referenced pmpd_projectteam records
        // in one call.
        List<Object> teamIdList = Arrays.stream(e.getDataEntities()).map(x -> x.get("teamid")).collect(Collectors.toList());
        DynamicObject[] teamDyns = BusinessDataServiceHelper.load(teamIdList.toArray(new Object[teamIdList.size()]), EntityMetadataCache.getDataEntityType("pmpd_projectteam"));
        Map<Long, DynamicObject> teamMap = Arrays.stream(teamDyns).collect(Collectors.toMap(x -> x.getLong("id"), x1 -> x1));
        // logDyns[i] belongs to bill i, and every bill gets a log header even if no entry row ends
        // up in it.
        DynamicObject[] logDyns = new DynamicObject[e.getDataEntities().length];
        // One timestamp is shared by all logs of the batch.
        Date currDate = new Date();
        RequestContext rc = RequestContext.get();
        for(int i = 0; i < e.getDataEntities().length; i++) {
            DynamicObject dataEntity = e.getDataEntities()[i];
            DynamicObject logObject = BusinessDataServiceHelper.newDynamicObject("pmpd_proteam_changelog");
            logDyns[i] = logObject;
            setLogHead(currDate, dataEntity, logObject, rc);
            DynamicObjectCollection logEntryColl = logObject.getDynamicObjectCollection("entryentity");
            DynamicObject teamDyn = teamMap.get(dataEntity.getLong("teamid"));
            // If the team was not loaded, the log keeps only its header and no team is changed.
            if(teamDyn != null) {
                DynamicObjectCollection collection = teamDyn.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryDyn : dataEntity.getDynamicObjectCollection("entryentity")) {
                    String changeType = entryDyn.getString("changetype");
                    if(StringUtils.equals(changeType, UPDATE)) {
                        teamUpdate(logEntryColl, collection, entryDyn, changeType);
                    } else if(StringUtils.equals(changeType, ADD)) {
                        //新增
                        DynamicObject dynamicObject = collection.addNew();
                        // A new team entry receives the bill entry's values, and only an AFTER row
                        // is logged because there is no prior state.
                        updateEntryData(entryDyn, dynamicObject);
                        DynamicObject logEntryAfter = logEntryColl.addNew();
                        setLogEntryData(AFTER, changeType, entryDyn, logEntryAfter);
                        DynamicObjectCollection subColl = entryDyn.getDynamicObjectCollection("subentryentity");
                        DynamicObjectCollection teamSubColl = dynamicObject.getDynamicObjectCollection("subentryentity");
                        DynamicObjectCollection afterLogSubColl = logEntryAfter.getDynamicObjectCollection("subentryentity");
                        // Every sub row of an added entry is logged as AFTER and copied to the new
                        // team entry, whatever its userchangetype.
                        for (DynamicObject subDyn : subColl) {
                            DynamicObject logSubAfter = afterLogSubColl.addNew();
                            setLogSubData(AFTER, changeType, subDyn, logSubAfter);
                            DynamicObject teamSubDyn = teamSubColl.addNew();
                            updateSubData(subDyn, teamSubDyn);
                        }
                    } else if(StringUtils.equals(changeType, REMOVE)) {
                        //删除
                        Iterator<DynamicObject> iterator = collection.iterator();
                        // Looks for the team entry whose id equals orginentryid and logs an AFTER
                        // row built from the bill entry and all its sub rows. The entry is then
                        // removed through the iterator, because removing it from a collection
                        // being walked by for-each would throw ConcurrentModificationException.
                        while (iterator.hasNext()) {
                            if(iterator.next().getLong("id") == entryDyn.getLong("orginentryid")) {
                                DynamicObject logEntryAfter = logEntryColl.addNew();
                                setLogEntryData(AFTER, changeType, entryDyn, logEntryAfter);
                                DynamicObjectCollection subColl = entryDyn.getDynamicObjectCollection("subentryentity");
                                DynamicObjectCollection afterLogSubColl = logEntryAfter.getDynamicObjectCollection("subentryentity");
                                for (DynamicObject subDyn : subColl) {
                                    DynamicObject logSubAfter = afterLogSubColl.addNew();
                                    setLogSubData(AFTER, changeType, subDyn, logSubAfter);
                                }
                                iterator.remove();
                                // Only the first matching entry is removed. If none matches,
                                // nothing is logged for this row.
                                break;
                            }
                        }
                    }
                }
            }

        }
        // Adds and removes leave seq values stale, so both logs and teams are renumbered before
        // saving.
        setLogSeq(logDyns);
        setTeamSeq(teamDyns);
        // Logs are saved before teams, both within the operation transaction.
        SaveServiceHelper.save(logDyns);
        SaveServiceHelper.save(teamDyns);

    }

    /**
     * Finds the team entry whose id equals the bill entry's orginentryid. It logs a BEFORE row
     * from the team and an AFTER row from the bill, copies the entry fields onto the team, then
     * applies each sub row by its userchangetype. The change flag starts from the entry-field
     * comparison and turns true on any sub add, any remove, or any update that differs. If it
     * stays false, both log rows are dropped. Example: equal entry fields plus one update sub row
     * with identical values leaves change false and no log rows.
     */
    private void teamUpdate(DynamicObjectCollection logEntryColl, DynamicObjectCollection collection, DynamicObject entryDyn, String changeType) {
        for (DynamicObject dynamicObject : collection) {
            if (dynamicObject.getLong("id") == entryDyn.getLong("orginentryid")) {
                // The comparison must run before updateEntryData overwrites the team entry, or it
                // could never find a difference.
                boolean change = entryDataIsChange(dynamicObject, entryDyn);
                DynamicObject logEntryBefore = logEntryColl.addNew();
                setLogEntryData(BEFORE, changeType, dynamicObject, logEntryBefore);
                DynamicObject logEntryAfter = logEntryColl.addNew();
                setLogEntryData(AFTER, changeType, entryDyn, logEntryAfter);
                updateEntryData(entryDyn, dynamicObject);
                DynamicObjectCollection subColl = entryDyn.getDynamicObjectCollection("subentryentity");
                DynamicObjectCollection teamSubColl = dynamicObject.getDynamicObjectCollection("subentryentity");
                // Sub rows are written into both the BEFORE and the AFTER log entry, so the two
                // log entries carry the same pairs of sub rows.
                DynamicObjectCollection beforeLogSubColl = logEntryBefore.getDynamicObjectCollection("subentryentity");
                DynamicObjectCollection afterLogSubColl = logEntryAfter.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subDyn : subColl) {
                    String userChangeType = subDyn.getString("userchangetype");
                    if(StringUtils.equals(userChangeType, UPDATE)) {
                        for (DynamicObject teamSubDyn : teamSubColl) {
                            if (teamSubDyn.getLong("id") == subDyn.getLong("orginsubid")) {
                                // An update sub row whose values all equal the team's gets no log
                                // rows and no copy.
                                boolean isChange = subDataIsChange(teamSubDyn, subDyn);
                                if(isChange) {
                                    change = true;
                                    DynamicObject logSubBefore = beforeLogSubColl.addNew();
                                    DynamicObject afterEntryLogSubBefore = afterLogSubColl.addNew();
                                    setLogSubData(BEFORE, userChangeType, teamSubDyn, logSubBefore);
                                    setLogSubData(BEFORE, userChangeType, teamSubDyn, afterEntryLogSubBefore);
                                    boolean isEquals = dataIsEquals(teamSubDyn.get("enterprisehmresposys"), subDyn.get("enterprisehmresposys"));
                                    // When enterprisehmresposys differs and the member's
                                    // memberstatus is not "B", the BEFORE sub rows get the current
                                    // time as leaveteamdata; the team sub-entry itself does not
                                    // get that date.
                                    if(!isEquals && !StringUtils.equals("B", teamSubDyn.getString("memberstatus"))) {
                                        logSubBefore.set("leaveteamdata", new Date());
                                        afterEntryLogSubBefore.set("leaveteamdata", new Date());
                                    }
                                    DynamicObject logSubAfter = beforeLogSubColl.addNew();
                                    DynamicObject afterEntryLogSubAfter = afterLogSubColl.addNew();
                                    setLogSubData(AFTER, userChangeType, subDyn, logSubAfter);
                                    setLogSubData(AFTER, userChangeType, subDyn, afterEntryLogSubAfter);
                                    // The copy runs after logging, so the BEFORE rows keep the
                                    // team's old values.
                                    updateSubData(subDyn, teamSubDyn);
                                    break;
                                }
                            }
                        }
                    } else if(StringUtils.equals(userChangeType, ADD)) {
                        // Added members have no prior state, so only AFTER sub rows are logged, in
                        // both log entries, and a new team sub-entry takes the bill's values.
                        DynamicObject logSubAfter = beforeLogSubColl.addNew();
                        DynamicObject afterEntryLogSubAfter = afterLogSubColl.addNew();
                        setLogSubData(AFTER, userChangeType, subDyn, logSubAfter);
                        setLogSubData(AFTER, userChangeType, subDyn, afterEntryLogSubAfter);
                        DynamicObject teamSubDyn = teamSubColl.addNew();
                        updateSubData(subDyn, teamSubDyn);
                        change = true;
                    } else if(StringUtils.equals(userChangeType, REMOVE)) {
                        // Removal keeps the team sub-entry and only copies memberstatus and
                        // leaveteamdata from the bill onto it.
                        for (DynamicObject teamSubDyn : teamSubColl) {
                            if(teamSubDyn.getLong("id") == subDyn.getLong("orginsubid")) {
                                teamSubDyn.set("memberstatus", subDyn.get("memberstatus"));
                                teamSubDyn.set("leaveteamdata", subDyn.get("leaveteamdata"));
                                DynamicObject logSubAfter = beforeLogSubColl.addNew();
                                setLogSubData(AFTER, userChangeType, subDyn, logSubAfter);
                                DynamicObject afterEntryLogSubAfter = afterLogSubColl.addNew();
                                setLogSubData(AFTER, userChangeType, subDyn, afterEntryLogSubAfter);
                                break;
                            }
                        }
                        // The entry counts as changed even when no team sub-entry matched
                        // orginsubid.
                        change = true;
                    }
                }
                if(!change) {
                    logEntryColl.remove(logEntryBefore);
                    logEntryColl.remove(logEntryAfter);
                }
                // Only the first team entry with a matching id is processed.
                break;
            }
        }
    }

    /**
     * Fills the log header from the bill and the current user. billstatus is "C", and creator,
     * modifier and auditor are that user with the shared timestamp. changedate is written twice,
     * and the bill's changedate, written last, is the value kept.
     */
    private static void setLogHead(Date currDate, DynamicObject dataEntity, DynamicObject logObject, RequestContext rc) {
        logObject.set("billstatus", "C");
        logObject.set("billno", dataEntity.get("billno"));
        logObject.set("changebill", dataEntity);
        logObject.set("creator", rc.getCurrUserId());
        logObject.set("changedate", currDate);
        logObject.set("modifier", rc.getCurrUserId());
        logObject.set("modifytime", currDate);
        logObject.set("auditor", rc.getCurrUserId());
        logObject.set("auditdate", currDate);
        logObject.set("pmpdproject", dataEntity.get("pmpdproject"));
        logObject.set("changeuser", dataEntity.get("changeuser"));
        logObject.set("changedate", dataEntity.get("changedate"));
    }

    /**
     * Renumbers seq from 1 in collection order for each team entry and its sub rows. Example:
     * after the second of three entries is removed, the remaining two get 1 and 2.
     */
    private static void setTeamSeq(DynamicObject[] teamDyns) {
        for (DynamicObject teamDyn : teamDyns) {
            DynamicObjectCollection entityColl = teamDyn.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entityColl.size(); i++) {
                DynamicObjectCollection subColl = entityColl.get(i).getDynamicObjectCollection("subentryentity");
                for (int j = 0; j < subColl.size(); j++) {
                    subColl.get(j).set("seq", j + 1);
                }
                entityColl.get(i).set("seq", i + 1);
            }
        }
    }

    /**
     * 序列号
     * @param logDyns
     */
    private static void setLogSeq(DynamicObject[] logDyns) {
        // Applies the same 1-based renumbering as setTeamSeq to the log entries and their sub
        // rows.
        for (DynamicObject logDyn : logDyns) {
            DynamicObjectCollection entityColl = logDyn.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entityColl.size(); i++) {
                DynamicObjectCollection subColl = entityColl.get(i).getDynamicObjectCollection("subentryentity");
                for (int j = 0; j < subColl.size(); j++) {
                    subColl.get(j).set("seq", j + 1);
                }
                entityColl.get(i).set("seq", i + 1);
            }
        }
    }

    /**
     * Returns true at the first field of ProjectTeamChangeUtils.getSubFieldList whose values
     * differ under dataIsEquals, and false if all of them match.
     */
    private boolean subDataIsChange(DynamicObject origin, DynamicObject target) {
        for (String field : ProjectTeamChangeUtils.getSubFieldList()) {
            boolean isEquals = dataIsEquals(origin.get(field), target.get(field));
            if(!isEquals) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works like subDataIsChange, but over the entry field list.
     */
    private boolean entryDataIsChange(DynamicObject origin, DynamicObject target) {
        for (String field : ProjectTeamChangeUtils.getEntryFieldList()) {
            boolean isEquals = dataIsEquals(origin.get(field), target.get(field));
            if(!isEquals) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two nulls are equal and one null is not. Dates compare by time, Strings by content, and
     * DynamicObjects by their id string. Multi-select base data compares as the set of
     * fbasedataid.id values, so ids 3,5 and 5,3 are equal. Booleans compare with ==. Values of any
     * other type count as equal and never mark a change. The branch follows the type of origin, and
     * target is cast to that same type.
     */
    private boolean dataIsEquals(Object origin, Object target) {
        if(origin != null && target != null) {
            if(origin instanceof Date) {
                return ((Date) origin).compareTo((Date) target) == 0;
            } else if(origin instanceof String) {
                return StringUtils.equals((String) origin, (String) target);
            } else if(origin instanceof MulBasedataDynamicObjectCollection) {
                Set<Long> originIds = ((MulBasedataDynamicObjectCollection) origin).stream().map(x -> x.getLong("fbasedataid.id")).collect(Collectors.toSet());
                Set<Long> targetIds = ((MulBasedataDynamicObjectCollection) target).stream().map(x -> x.getLong("fbasedataid.id")).collect(Collectors.toSet());
                return originIds.equals(targetIds);
            } else if(origin instanceof DynamicObject) {
                return StringUtils.equals(((DynamicObject) origin).getString("id"), ((DynamicObject) target).getString("id"));
            } else if(origin instanceof Boolean) {
                return origin == target;
            }
            return true;
        } else {
            return (origin == null) && (target == null);
        }
    }

    /**
     * Copies the entry field list from sourceDyn into a log entry and tags it with datatype and
     * changeType. teamadministratorssys is a collection, so instead of being set as a value it is
     * cleared and rebuilt with one row per source row, each carrying only fbasedataid.
     */
    private void setLogEntryData(String datatype, String changeType, DynamicObject sourceDyn, DynamicObject logDyn) {
        logDyn.set("datatype", datatype);
        logDyn.set("changetype", changeType);
        for (String field : ProjectTeamChangeUtils.getEntryFieldList()) {
            if(StringUtils.equals("teamadministratorssys", field)) {
                DynamicObjectCollection teamAdminColl = logDyn.getDynamicObjectCollection(field);
                teamAdminColl.clear();
                for (DynamicObject dynamicObject : sourceDyn.getDynamicObjectCollection(field)) {
                    DynamicObject teamAdminDyn = teamAdminColl.addNew();
                    teamAdminDyn.set("fbasedataid", dynamicObject.get("fbasedataid"));
                }
            } else {
                logDyn.set(field, sourceDyn.get(field));
            }
        }
    }

    /**
     * Sub-row counterpart of setLogEntryData, using userdatatype and userchangetype; every field
     * is copied as a plain value.
     */
    private void setLogSubData(String datatype, String changeType, DynamicObject sourceDyn, DynamicObject logDyn) {
        logDyn.set("userdatatype", datatype);
        logDyn.set("userchangetype", changeType);
        for (String field : ProjectTeamChangeUtils.getSubFieldList()) {
            logDyn.set(field, sourceDyn.get(field));
        }
    }

    /**
     * Writes a bill entry's values onto a team entry, rebuilding teamadministratorssys as
     * setLogEntryData does. The old administrators are cleared first, so the team ends with
     * exactly the bill's list.
     */
    private void updateEntryData(DynamicObject changeDyn, DynamicObject teamDyn) {
        for (String field : ProjectTeamChangeUtils.getEntryFieldList()) {
            if(StringUtils.equals("teamadministratorssys", field)) {
                DynamicObjectCollection teamAdminColl = teamDyn.getDynamicObjectCollection(field);
                teamAdminColl.clear();
                for (DynamicObject dynamicObject : changeDyn.getDynamicObjectCollection(field)) {
                    DynamicObject teamAdminDyn = teamAdminColl.addNew();
                    teamAdminDyn.set("fbasedataid", dynamicObject.get("fbasedataid"));
                }
            } else {
                teamDyn.set(field, changeDyn.get(field));
            }
        }
    }

    /**
     * Copies the sub field list from a bill sub row onto a team sub-entry.
     */
    private void updateSubData(DynamicObject changeDyn, DynamicObject teamDyn) {
        for (String field : ProjectTeamChangeUtils.getSubFieldList()) {
            teamDyn.set(field, changeDyn.get(field));
        }
    }

}
