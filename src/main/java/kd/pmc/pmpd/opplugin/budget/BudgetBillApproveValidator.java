/*
 * Blocks approval of budget bills whose scope entries are not all finished. validate first
 * collects the primary keys of the bills being approved and runs a single query against
 * pmpd_budgetbill for their scope entry rows. It groups the results by bill id and entry seq into
 * ScopeRowInfo holders. It then checks each bill's rows and adds one error per bill listing every
 * unfinished budget type. Status is read from stored data rather than from the in-memory entity,
 * so only what has been saved counts.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预算总表 - 审核阶段校验器
 *
 * <p>核心规则：
 * <ol>
 *   <li>关联预算单据必须全部完成（scopebudgetstatus = "C"）：
 *       任何一条 "未完成" 的关联记录存在，都不允许审核</li>
 * </ol>
 *
 * <p>通过 {@link QueryServiceHelper} 直接批量查 {@code pmpd_budgetbill.scopeentryentity}
 * 子实体，一次性拿到所有相关状态。
 */
public class BudgetBillApproveValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(BudgetBillApproveValidator.class);

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = new HashSet<>(super.preparePropertys());
        fields.add("scopeentryentity.scopebudgeteneityid");
        fields.add("scopeentryentity.scopesubbillno");
        fields.add("budgetphase");
        return fields;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        String scopeEntity = "scopeentryentity";

        // 1. 收集待审核本单 ID
        Set<Object> billPks = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity extDataEntity : dataEntities) {
            Object pkValue = extDataEntity.getDataEntity().getPkValue();
            if (pkValue != null) {
                // Keys are normalized to Long because the query reads id with getLong. A key
                // stored under another type would never match the lookup in the checking loop.
                billPks.add(pkValue instanceof Long ? pkValue : Long.valueOf(String.valueOf(pkValue)));
            }
        }
        // Bills without a primary key are not collected. If no bill has one, nothing is queried or
        // checked.
        if (billPks.isEmpty()) {
            return;
        }

        // 2. 批量直查 DB：billId -> (seq -> ScopeRowInfo)
        Map<Object, Map<Integer, ScopeRowInfo>> billToSeqInfo = new HashMap<>(billPks.size());
        try {
            // The query flattens the entry, so each returned row is one scope entry together with
            // its parent id; a bill with three scope entries yields three rows.
            String queryFields = "id," + scopeEntity + ".seq,"
                    + scopeEntity + ".scopebudgetstatus,"
                    + scopeEntity + ".scopebudgeteneityid.name,"
                    + scopeEntity + ".scopebudgeteneityid.number,"
                    + scopeEntity + ".scopesubbillno";
            DynamicObjectCollection dbRows = QueryServiceHelper.query("pmpd_budgetbill", queryFields,
                    new QFilter[]{new QFilter("id", "in", billPks.toArray())});
            if (dbRows != null) {
                for (DynamicObject dbRow : dbRows) {
                    // Rows are keyed by seq within a bill, so a later row with the same seq
                    // replaces an earlier one.
                    final Object billPk = dbRow.getLong("id");
                    final int seq = dbRow.getInt(scopeEntity + ".seq");
                    billToSeqInfo
                            .computeIfAbsent(billPk, k -> new HashMap<>(8))
                            .put(seq, new ScopeRowInfo(
                                    dbRow.getString(scopeEntity + ".scopebudgetstatus"),
                                    dbRow.getString(scopeEntity + ".scopebudgeteneityid.name"),
                                    dbRow.getString(scopeEntity + ".scopebudgeteneityid.number"),
                                    dbRow.getString(scopeEntity + ".scopesubbillno")
                            ));
                }
            }
        } catch (Exception ex) {
            // 异常时中止校验，不放行审核
            LOG.error("BudgetBillApproveValidator: failed to query db scope status", ex);
            throw ex;
        }

        // 3. 逐单校验
        for (ExtendedDataEntity extDataEntity : dataEntities) {
            final Object pkValue = extDataEntity.getDataEntity().getPkValue();
            final Long billPkLong = pkValue instanceof Long ? (Long) pkValue : Long.valueOf(String.valueOf(pkValue));
            // A bill that has no scope rows in the result is skipped and passes this check.
            final Map<Integer, ScopeRowInfo> seqInfoMap = billToSeqInfo.get(billPkLong);

            if (seqInfoMap == null || seqInfoMap.isEmpty()) {
                continue;
            }

            // 逐行收集未完成的预算类型名称
            final List<String> uncompletedDisplayNames = new ArrayList<>(4);
            for (ScopeRowInfo info : seqInfoMap.values()) {
                // Rows with no budget type number are ignored, so an empty entry line never blocks
                // approval.
                if (StringUtils.isBlank(info.typeNumber)) {
                    continue;
                }
                // 仅状态为 "C"（已完成）的记录视为完成，其余状态都视为未完成，不允许审核。
                if ("C".equals(info.budgetStatus)) {
                    continue;
                }
                // The display text falls back from the type name to the type number and appends
                // the sub bill number in brackets; for example, type name A with sub bill 001
                // shows as A[001].
                String displayName = StringUtils.isNotBlank(info.typeName) ? info.typeName : info.typeNumber;
                if (StringUtils.isNotBlank(info.subBillNo)) {
                    displayName = displayName + "[" + info.subBillNo + "]";
                }
                uncompletedDisplayNames.add(displayName);
            }

            // All unfinished types of one bill are joined with commas into one message. Their
            // order follows HashMap iteration over seq, which need not match entry order.
            if (!uncompletedDisplayNames.isEmpty()) {
                addErrorMessage(extDataEntity,
                        String.format(ResManager.loadKDString("%1$s未完成，不允许审核。", "BudgetBillApproveValidator_0", "mmc-pmpd-opplugin"), String.join(",", uncompletedDisplayNames)));
            }
        }
    }

    /** 内部简单数据结构：分录关键字段 */
    private static final class ScopeRowInfo {
        /**
         * Immutable holder for one scope entry's status, type name, type number and sub bill
         * number as returned by the query.
         */
        final String budgetStatus;
        final String typeName;
        final String typeNumber;
        final String subBillNo;

        ScopeRowInfo(String budgetStatus, String typeName, String typeNumber, String subBillNo) {
            this.budgetStatus = budgetStatus;
            this.typeName = typeName;
            this.typeNumber = typeNumber;
            this.subBillNo = subBillNo;
        }
    }

}
