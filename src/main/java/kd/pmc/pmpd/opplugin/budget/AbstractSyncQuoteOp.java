/*
 * Fills price fields on bills just before the operation transaction by calling the external
 * QuoteService in two passes. While fields are being prepared, the quoteop settings in entity
 * metadata supply the organization field and the price positions. A probe first pass then tells
 * which header, entry and result paths must be loaded. Before the transaction, bills are grouped
 * by organization id and a first pass returns a field-key map per organization. autoQuote then
 * sends each group's field values in a second pass and writes the returned prices onto the bills.
 * The configuration is read again on every event, and any organization whose call fails or returns
 * nothing is skipped with only a log line.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.pmc.pmpd.common.budget.AmountCalcModel;

/**
 * Base operation plugin that fetches unit prices through QuoteService before the operation transaction.
 *
 * <p>Configuration source: the quoteop operation parameter in entity metadata.</p>
 *
 * <p>Subclasses may override {@link #getAmountCalcModel()} to recalculate amounts after quoting.</p>
 */
public abstract class AbstractSyncQuoteOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(AbstractSyncQuoteOp.class);

    /**
     * Regex for a literal dot: String.split takes a pattern, and an unescaped dot would match
     * every character.
     */
    protected static final String FIELD_SPLIT_REGEX = "\\.";

    /** Default org path, used when quoteop param has no orgsign configured. */
    protected static final String DEFAULT_ORG_FIELD = "createorg";

    /** Default quote position key. */
    protected static final String DEFAULT_QUOTE_POSITION = "headposition";

    // ------------------------------------------------------------------
    // onPreparePropertys: auto-load fields needed for quoting
    // ------------------------------------------------------------------

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Add org field (read from quoteop metadata config)
        Map<String, String> config = readQuoteOpConfig();
        // Reduced to the first path segment, the same way beforeExecuteOperationTransaction does
        // it, so the key loaded here is the key read there; with no orgsign configured it is
        // createorg.
        String orgField = parseOrgField(config.get("orgsign"));
        e.getFieldKeys().add(orgField);

        // Auto-load quote-related fields
        autoLoadQuoteFields(e);
    }

    // ------------------------------------------------------------------
    // beforeExecuteOperationTransaction: auto-fetch prices
    // ------------------------------------------------------------------

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Nothing to quote; the service is never called for an empty batch.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        String entityType = billEntityType.getName();

        // Step 1: read quoteop configuration from entity metadata
        Map<String, String> config = readQuoteOpConfig();
        String orgField = parseOrgField(config.get("orgsign"));
        String[] positions = parsePricePositions(config.get("priceposition"));
        // parsePricePositions always returns two elements, so both indexes are valid; with no
        // configuration they are headposition and an empty string.
        String defaultPosition = positions[0];
        String otherPosition = positions[1];

        // Step 2: group bills by org
        Map<Long, List<DynamicObject>> orgToBills = new HashMap<>(dataEntities.length);
        Set<Long> orgIds = new HashSet<>(dataEntities.length);
        for (DynamicObject bill : dataEntities) {
            // Uses the same first-segment key that onPreparePropertys added to the loaded fields.
            DynamicObject orgObj = bill.getDynamicObject(orgField);
            if (orgObj == null) {
                logger.info("AbstractSyncQuoteOp: 单据[id={}]业务组织为空，跳过取价", bill.getPkValue());
                continue;
            }
            Long orgId = orgObj.getLong("id");
            // Bills with a null or non-positive org id are dropped without a log line and keep
            // whatever prices they already have.
            if (orgId == null || orgId <= 0L) {
                continue;
            }
            orgIds.add(orgId);
            // Bills of one org share one second-pass call; a HashMap gives no particular order
            // between orgs.
            orgToBills.computeIfAbsent(orgId, k -> new ArrayList<DynamicObject>()).add(bill);
        }

        // Every bill lacked a usable org, so neither handshake is made.
        if (orgIds.isEmpty()) {
            return;
        }

        // Step 3: build quoteParam
        Map<String, Object> quoteParam = new HashMap<String, Object>(8);
        // The same map is sent to both passes, and autoQuote falls back to its
        // appoint_default_priceposition when the service gives no position.
        quoteParam.put("auto", "1");
        quoteParam.put("appoint_default_priceposition", defaultPosition);
        quoteParam.put("appoint_other_priceposition", otherPosition);

        // Step 4: first-pass handshake to get tempKey
        @SuppressWarnings("unchecked")
        Map<Long, Map<String, Object>> priceMapKey = (Map<Long, Map<String, Object>>) DispatchServiceHelper
                .invokeBizService("mpscmm", "msbd", "QuoteService",
                        "queryMapKeyIgnoreExp", new Object[] {orgIds.toArray(new Long[0]), entityType, quoteParam});
        if (priceMapKey == null || priceMapKey.isEmpty()) {
            logger.info("AbstractSyncQuoteOp: 第一次握手返回空结果，无可用取价方案");
            return;
        }

        // Step 5: filter out invalid tempKey entries
        List<Long> removeKeys = new ArrayList<>(priceMapKey.size());
        // Failed keys are collected first and removed afterwards, because removing from a HashMap
        // inside its own forEach throws ConcurrentModificationException; a missing success counts
        // as a failure just like FALSE.
        priceMapKey.forEach((orgId, value) -> {
            if (value.get("success") == null || Boolean.FALSE.equals(value.get("success"))) {
                removeKeys.add(orgId);
            }
        });
        removeKeys.forEach(rk -> priceMapKey.remove(rk));
        if (priceMapKey.isEmpty()) {
            logger.info("AbstractSyncQuoteOp: 所有组织取价方案异常，跳过取价");
            return;
        }

        // Step 6: for each org with valid tempKey, execute quote
        for (Map.Entry<Long, List<DynamicObject>> entry : orgToBills.entrySet()) {
            Long orgId = entry.getKey();
            List<DynamicObject> bills = entry.getValue();

            // An org whose first-pass entry was absent or removed as failed is not quoted at all.
            Map<String, Object> tempKey = priceMapKey.get(orgId);
            if (tempKey == null) {
                continue;
            }

            autoQuote(orgId, bills.toArray(new DynamicObject[0]), entityType, tempKey, quoteParam);
        }
    }

    // ------------------------------------------------------------------
    // autoQuote: execute actual quote after getting tempKey
    // ------------------------------------------------------------------

    /**
     * Execute quote for one organization's bills.
     * Subclasses can override to add custom filtering or post-processing.
     */
    @SuppressWarnings("unchecked")
    protected void autoQuote(Long orgId, DynamicObject[] bills, String entityType,
                              Map<String, Object> tempKey, Map<String, Object> quoteParam) {
        // The position named by the service wins over the configured default; if both are empty
        // this org is skipped.
        String defaultPosition = confirmDefaultPosition(tempKey, quoteParam);
        if (StringUtils.isEmpty(defaultPosition)) {
            logger.info("AbstractSyncQuoteOp: orgId={}, 取价位置为空，跳过取价", orgId);
            return;
        }

        // Build PK -> bill mapping and properties map
        Map<Long, DynamicObject> pkToBill = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            // Must run before the id is read: a new bill with no id gets a global id, so every
            // bill has a distinct key in pkToBill, which bindPriceToBills uses to find a bill from
            // the id before the $$ separator.
            genPKValue(bill);
            Long billPk = bill.getLong("id");
            pkToBill.put(billPk, bill);
        }

        // Parse quoteMapKey fields
        Map<String, Object> quoteFields = parseQuoteMapKeyFields(tempKey);
        // These lists come from parseQuoteMapKeyFields, which never leaves them null, so later
        // loops need no null checks.
        List<String> priceFieldNames = (List<String>) quoteFields.get("priceFieldNames");
        List<String> headKeys = (List<String>) quoteFields.get("headKeys");
        List<String> entryKeys = (List<String>) quoteFields.get("entryKeys");

        // Build propertiesMap for QuoteService
        Map<Long, List<DynamicObject>> billMap = new HashMap<>(1);
        billMap.put(orgId, Arrays.asList(bills));
        // The map holds only this org's entry, one property map per bill in the order of the bills
        // array.
        Map<Long, List<Map<String, Object>>> propertiesMap = buildPropertiesMap(headKeys, entryKeys, billMap, entityType);

        // Second-pass handshake to get actual prices
        Map<Long, Map<String, Object>> priceMapObj = (Map<Long, Map<String, Object>>) DispatchServiceHelper
                .invokeBizService("mpscmm", "msbd", "QuoteService",
                        "quoteByMapIgnoreExpWithParam",
                        new Object[] {propertiesMap, entityType, quoteParam});
        // A null result ends this org only; other orgs in the caller's loop are still quoted.
        if (priceMapObj == null) {
            logger.info("AbstractSyncQuoteOp: orgId={}, 第二次握手返回空结果", orgId);
            return;
        }

        // Filter invalid results
        List<Long> removeResultKeys = new ArrayList<>(priceMapObj.size());
        // Same success filter as the first pass, collected before removal for the same iteration
        // reason.
        priceMapObj.forEach((k, v) -> {
            if (v.get("success") == null || Boolean.FALSE.equals(v.get("success"))) {
                removeResultKeys.add(k);
            }
        });
        removeResultKeys.forEach(rk -> priceMapObj.remove(rk));

        // Only this org's entry is used, even if the service answered for others.
        Map<String, Object> priceResult = priceMapObj.get(orgId);
        if (priceResult == null) {
            logger.info("AbstractSyncQuoteOp: orgId={}, 无取价结果", orgId);
            return;
        }

        // Extract position-specific map
        Map<String, Object> priceMap = getQuoteResultByPosition(priceResult, defaultPosition);
        // Reached only when the position key exists and its value is null, since otherwise
        // getQuoteResultByPosition returns the whole result map.
        if (priceMap == null) {
            return;
        }

        // Amount recalculation happens inside bindPriceToBills, so it always follows the price
        // writes.
        bindPriceToBills(entityType, pkToBill, priceFieldNames, priceMap);
        logger.info("AbstractSyncQuoteOp: orgId={}, 自动取价完成", orgId);
    }

    /**
     * Example: if tempKey has priceposition eposition and quoteParam has headposition, the result
     * is eposition; if tempKey has none, it is headposition; if both are empty, it is the empty
     * string.
     */
    protected String confirmDefaultPosition(Map<String, Object> tempKey, Map<String, Object> quoteParam) {
        String defaultPosition = "";
        if (tempKey != null && StringUtils.isNotEmpty((String) tempKey.get("priceposition"))) {
            defaultPosition = (String) tempKey.get("priceposition");
        }
        if (StringUtils.isEmpty(defaultPosition) && quoteParam != null
            && StringUtils.isNotEmpty((String) quoteParam.get("appoint_default_priceposition"))) {
            defaultPosition = (String) quoteParam.get("appoint_default_priceposition");
        }
        return defaultPosition;
    }

    // ------------------------------------------------------------------
    // Parse quoteMapKey fields
    // ------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    protected Map<String, Object> parseQuoteMapKeyFields(Map<String, Object> tempKey) {
        // Each missing list in tempKey becomes an empty list, so callers can iterate all three
        // without null checks.
        Map<String, Object> result = new HashMap<>(8);
        List<String> headKeys = tempKey.get("header") != null
            ? (List<String>) tempKey.get("header") : new ArrayList<>();
        List<String> entryKeys = tempKey.get("entry") != null
            ? (List<String>) tempKey.get("entry") : new ArrayList<>();
        List<String> resultFields = tempKey.get("result") != null
            ? (List<String>) tempKey.get("result") : new ArrayList<>();
        List<String> allResultFields = tempKey.get("allresult") != null
            ? (List<String>) tempKey.get("allresult") : new ArrayList<>();
        // Result and allresult paths are treated alike; both only yield field names to write back.
        resultFields.addAll(allResultFields);

        // price field names = last segment of each result path
        Set<String> priceFieldNameSet = new LinkedHashSet<>(resultFields.size());
        // A LinkedHashSet keeps the first-seen order and drops duplicates, so "entry.price" and
        // "head.price" give the single name price.
        for (String resultField : resultFields) {
            String[] parts = resultField.split(FIELD_SPLIT_REGEX);
            if (parts.length > 0) {
                priceFieldNameSet.add(parts[parts.length - 1]);
            }
        }

        List<String> priceFieldNames = new ArrayList<>(priceFieldNameSet);
        result.put("headKeys", headKeys);
        result.put("entryKeys", entryKeys);
        result.put("priceFieldNames", priceFieldNames);
        return result;
    }

    // ------------------------------------------------------------------
    // Auto-load fields: add quote-related fields
    // ------------------------------------------------------------------

    /**
     * Parse tempKey fields and add to PreparePropertysEventArgs so they get prefetched.
     * This is essential so that the prepared DataSet contains the fields needed by
     * queryMapKeyIgnoreExp / quoteByMapIgnoreExpWithParam.
     */
    protected void autoLoadQuoteFields(PreparePropertysEventArgs e) {
        // Runs during field preparation, before any bill exists, so it has no org ids to send.
        String entityType = billEntityType.getName();

        // Build minimal quoteParam to get tempKey (handshake #1)
        Map<String, Object> quoteParam = new HashMap<String, Object>(8);
        quoteParam.put("auto", "1");

        Map<String, String> config = readQuoteOpConfig();
        String[] positions = parsePricePositions(config.get("priceposition"));
        quoteParam.put("appoint_default_priceposition", positions[0]);
        quoteParam.put("appoint_other_priceposition", positions[1]);

        // Any failure here is only logged and preparation continues without the quote fields, so
        // quoting may later read unloaded fields.
        try {
            // A probe with the single org id 0, used only to learn which field paths the service
            // expects.
            @SuppressWarnings("unchecked")
            Map<Long, Map<String, Object>> priceMapKey = (Map<Long, Map<String, Object>>) DispatchServiceHelper
                    .invokeBizService("mpscmm", "msbd", "QuoteService",
                            "queryMapKeyIgnoreExp", new Object[] {new Long[] {0L}, entityType, quoteParam});
            if (priceMapKey == null || priceMapKey.isEmpty()) {
                return;
            }

            // Get first valid tempKey
            Map<String, Object> tempKey = null;
            // Only an exact Boolean TRUE is accepted here, which is stricter than the pass before
            // the transaction, where any non-null value other than FALSE passes.
            for (Map<String, Object> value : priceMapKey.values()) {
                if (Boolean.TRUE.equals(value.get("success"))) {
                    tempKey = value;
                    break;
                }
            }
            if (tempKey == null) {
                return;
            }

            // Parse fields from tempKey and add to prepare properties
            Map<String, Object> quoteFields = parseQuoteMapKeyFields(tempKey);
            @SuppressWarnings("unchecked")
            List<String> headKeys = (List<String>) quoteFields.get("headKeys");
            @SuppressWarnings("unchecked")
            List<String> entryKeys = (List<String>) quoteFields.get("entryKeys");
            @SuppressWarnings("unchecked")
            List<String> priceFieldNames = (List<String>) quoteFields.get("priceFieldNames");

            // Extract the field each path starts from (first segment), e.g. "org.id" -> "org"
            for (String key : headKeys) {
                // The field the path walks from is loaded, so getValue can follow a nested path
                // from it.
                String fieldName = extractFieldName(key);
                if (StringUtils.isNotEmpty(fieldName)) {
                    e.getFieldKeys().add(fieldName);
                }
            }
            // Entry paths are reduced and loaded the same way as header paths.
            for (String key : entryKeys) {
                String fieldName = extractFieldName(key);
                if (StringUtils.isNotEmpty(fieldName)) {
                    e.getFieldKeys().add(fieldName);
                }
            }
            // priceFieldNames: already leaf names, added directly
            for (String fieldName : priceFieldNames) {
                if (StringUtils.isNotEmpty(fieldName)) {
                    e.getFieldKeys().add(fieldName);
                }
            }
        } catch (Exception ex) {
            // The exception is passed to the logger as the last argument, after the entityType
            // placeholder value.
            logger.info("AbstractSyncQuoteOp: 自动加载取价字段异常, entityType={}", entityType, ex);
        }
    }

    /**
     * Extract the field name a path expression starts from (first path segment).
     * e.g. "org.id" -> "org", "billno" -> "billno"
     */
    protected String extractFieldName(String fieldPath) {
        // Callers skip a null result, so an empty path adds nothing.
        if (StringUtils.isEmpty(fieldPath)) {
            return null;
        }
        // split drops trailing empty strings, so "org." gives "org", and "." gives an empty array
        // and therefore null.
        String[] parts = fieldPath.split(FIELD_SPLIT_REGEX);
        if (parts.length > 0) {
            return parts[0];
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Build propertiesMap: extract field values from bills
    // ------------------------------------------------------------------

    protected Map<Long, List<Map<String, Object>>> buildPropertiesMap(List<String> headKeys, List<String> entryKeys,
                                                                       Map<Long, List<DynamicObject>> billMap, String entityType) {
        // Keyed by org id with one list per org; autoQuote passes a single org, so the map has one
        // entry.
        Map<Long, List<Map<String, Object>>> propertiesMap = new HashMap<>(2);
        for (Map.Entry<Long, List<DynamicObject>> orgEntry : billMap.entrySet()) {
            Long orgId = orgEntry.getKey();
            List<DynamicObject> bills = orgEntry.getValue();
            List<Map<String, Object>> parasList = new ArrayList<>(bills.size());
            for (DynamicObject bill : bills) {
                // One flat map per bill, keyed by the full path string exactly as the service sent
                // it.
                Map<String, Object> headMap = new HashMap<>(headKeys.size());
                for (String key : headKeys) {
                    // The whole dot path is walked from the bill, e.g. "org.id" reads the bill's
                    // org object and then its id.
                    headMap.put(key, getValue(key.split(FIELD_SPLIT_REGEX), 0, bill));
                }
                if (!entryKeys.isEmpty()) {
                    for (String key : entryKeys) {
                        // Entry paths are also resolved from the bill head and go into the same
                        // map, so a path that names an entry collection does not reach a row
                        // field.
                        headMap.put(key, getValue(key.split(FIELD_SPLIT_REGEX), 0, bill));
                    }
                }
                parasList.add(headMap);
            }
            propertiesMap.put(orgId, parasList);
        }
        return propertiesMap;
    }

    /**
     * Recursive walk along the path. Each step before the last moves into the named DynamicObject,
     * and the last step returns the raw value, or the primary key when that value is itself a
     * DynamicObject.
     */
    protected static Object getValue(String[] dividePropertys, int startIndex, DynamicObject source) {
        if (startIndex < dividePropertys.length) {
            try {
                // Last segment: for a base-data reference the primary key is sent instead of the
                // object.
                if (startIndex == dividePropertys.length - 1) {
                    Object value = source.get(dividePropertys[startIndex]);
                    if (value instanceof DynamicObject) {
                        return ((DynamicObject) value).getPkValue();
                    }
                    return value;
                }
                // If this reference is null, the next call throws on the null source and its catch
                // returns null, so a broken chain yields null instead of an exception.
                source = source.getDynamicObject(dividePropertys[startIndex]);
                return getValue(dividePropertys, ++startIndex, source);
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Helper methods
    // ------------------------------------------------------------------

    /**
     * Extract result map for the given quote position.
     * Returns the nested map keyed by the position if present, otherwise the map itself.
     */
    protected Map<String, Object> getQuoteResultByPosition(Map<String, Object> priceMapObj, String quotePosition) {
        // The unchecked cast assumes the value under the position key is a map; if the key is
        // absent, the whole result is treated as a flat price map.
        if (priceMapObj.containsKey(quotePosition)) {
            return (Map<String, Object>) priceMapObj.get(quotePosition);
        }
        return priceMapObj;
    }

    /**
     * Returns false as soon as any price field holds a non-zero BigDecimal; null, zero and
     * non-BigDecimal values all count as empty, and an empty name list gives true.
     */
    protected boolean isNeedQuote(DynamicObject bill, List<String> priceFieldNames) {
        for (String fieldName : priceFieldNames) {
            Object value = bill.get(fieldName);
            if (value instanceof BigDecimal && ((BigDecimal) value).compareTo(BigDecimal.ZERO) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bind quote results to bills.
     * Uses {@code "$$"} as separator between billId and priceFieldName in the result map key.
     */
    protected void bindPriceToBills(String entityType, Map<Long, DynamicObject> pkToBill,
                                     List<String> priceFieldNames, Map<String, Object> priceMap) {
        // The entity's field metadata decides below whether a result key names a real field and
        // whether it is a base-data reference.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityType);
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        // Decided for every bill before any price is written, so the bill's first written price
        // does not keep its other price fields from being set.
        Map<Long, Boolean> needQuote = new HashMap<>(pkToBill.size());
        pkToBill.forEach((pk, bill) -> needQuote.put(pk, isNeedQuote(bill, priceFieldNames)));
        priceMap.forEach((k, v) -> {
            // Example: "1024$$price" splits into bill id 1024 and field price; keys without
            // exactly one $$ separator are ignored.
            String[] fields = k.split("\\$\\$");
            if (fields.length == 2) {
                Long billId = Long.valueOf(fields[0]);
                String resultField = fields[1];
                // The iscover entry is only a flag read for other keys of the same bill, never
                // written to the bill.
                if ("iscover".equals(resultField)) {
                    return;
                }
                IDataEntityProperty fieldProperty = allFields.get(resultField);
                // Result fields that the bill entity does not declare are skipped, so unknown
                // names never reach set.
                if (fieldProperty == null) {
                    return;
                }
                // composite key for iscover lookup: billId$$iscover
                String iscoverKey = fields[0] + "$$" + "iscover";
                Object iscoverValue = priceMap.get(iscoverKey);

                DynamicObject targetBill = pkToBill.get(billId);
                if (targetBill == null) {
                    return;
                }
                // Determine if we should set the price
                boolean shouldSet = false;
                // When iscover is B, the price is written even over existing non-zero prices.
                if (iscoverValue != null && "B".equals(iscoverValue.toString())) {
                    shouldSet = true;
                } else if (needQuote.get(billId)) {
                    shouldSet = true;
                }
                if (!shouldSet) {
                    return;
                }
                // Handle basedata field: convert zero id to null
                Object priceValue = v;
                // A zero id for a base-data field becomes null, so the reference is cleared rather
                // than pointed at id 0.
                if (fieldProperty instanceof BasedataProp && priceValue != null) {
                    if (Long.valueOf(0L).equals(priceValue) || "0".equals(priceValue.toString())) {
                        priceValue = null;
                    }
                }
                // A plain zero value is never written, so an existing non-base-data value is kept.
                if (priceValue != null && "0".equals(priceValue.toString()) && !(fieldProperty instanceof BasedataProp)) {
                    return;
                }
                targetBill.set(resultField, priceValue);
            }
        });
        // Recalculate amount after quote prices are set
        AmountCalcModel calcModel = getAmountCalcModel();
        // Runs once for every bill of this org, including bills that received no new price.
        if (calcModel != null) {
            for (DynamicObject bill : pkToBill.values()) {
                // A null amount leaves the amount field unchanged.
                BigDecimal amount = calcModel.calculate(bill);
                if (amount != null) {
                    bill.set(calcModel.getAmountField(), amount);
                }
            }
        }
    }

    /**
     * Provide an amount calculation model for this bill type.
     * Default implementation returns null (no auto-calculation after quote).
     */
    protected AmountCalcModel getAmountCalcModel() {
        // Subclasses return a model to recalculate amounts; null skips recalculation.
        return null;
    }

    protected void genPKValue(DynamicObject obj) {
        // Both a null key and a Long zero count as unsaved, and only these get a new global id.
        if (obj.getPkValue() == null || Long.valueOf(0L).equals(obj.getPkValue())) {
            obj.set("id", DBServiceHelper.genGlobalLongId());
        }
    }

    // ------------------------------------------------------------------
    // Read quoteop configuration from entity metadata
    // ------------------------------------------------------------------

    /**
     * Read quoteop configuration from entity metadata operation parameter
     * (EntityMetadataCache.getDataEntityOperate).
     *
     * @return map containing keys:
     *         "orgsign"       -> org field path (e.g. "createorg", "org.id")
     *         "priceposition" -> quote positions (e.g. "hposition,eposition" or "")
     */
    protected Map<String, String> readQuoteOpConfig() {
        // Returned even on failure, possibly empty; missing keys read as null, which parseOrgField
        // and parsePricePositions turn into their defaults.
        Map<String, String> config = new HashMap<>(4);
        try {
            String formId = billEntityType.getName();
            // Reads the metadata of the operation registered under the quoteop key for this
            // entity.
            Map<String, Object> operateMap = EntityMetadataCache.getDataEntityOperate(formId, "quoteop");
            if (operateMap == null) {
                return config;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> paramMap = (Map<String, Object>) operateMap.get("parameter");
            if (paramMap == null) {
                return config;
            }
            // The setting is a JSON string nested two parameter levels deep and must be
            // deserialized before use.
            String paramValue = (String) paramMap.get("parameter");
            if (StringUtils.isEmpty(paramValue)) {
                return config;
            }
            // Expected shape: a JSON object whose settingparam object holds orgsign and
            // priceposition strings.
            Map<String, Object> mapParam = SerializationUtils.fromJsonString(paramValue, Map.class);
            if (mapParam == null) {
                return config;
            }
            Map<String, Object> settingParam = (Map<String, Object>) mapParam.get("settingparam");
            if (settingParam == null) {
                return config;
            }
            // A non-string value here throws ClassCastException, which the catch below logs,
            // leaving the config partially filled.
            config.put("orgsign", (String) settingParam.get("orgsign"));
            config.put("priceposition", (String) settingParam.get("priceposition"));
        } catch (Exception ex) {
            logger.info("AbstractSyncQuoteOp: 读取quoteop操作配置异常", ex);
        }
        return config;
    }

    /**
     * Parse orgsign path to the org field it starts from (first segment). Default "createorg".
     * e.g. "org.id" -> "org", "createorg" -> "createorg", "" or null -> "createorg"
     */
    protected String parseOrgField(String orgsign) {
        if (StringUtils.isEmpty(orgsign)) {
            return DEFAULT_ORG_FIELD;
        }
        String[] parts = orgsign.split(FIELD_SPLIT_REGEX);
        // Example: "org.id" gives "org", and "createorg" gives "createorg" unchanged.
        return parts[0];
    }

    /**
     * Parse priceposition string into [defaultPosition, otherPositions].
     * priceposition format: "position1,position2,..." or "" or null
     * @return String[2]: [0] = first position, [1] = rest comma-separated
     */
    protected String[] parsePricePositions(String priceposition) {
        if (StringUtils.isEmpty(priceposition)) {
            return new String[]{DEFAULT_QUOTE_POSITION, ""};
        }
        // Empty parts are dropped, so "a,,b,c" gives a as the default position and "b,c" as the
        // others.
        String[] parts = priceposition.split(",");
        List<String> validParts = new ArrayList<String>();
        for (String part : parts) {
            if (StringUtils.isNotEmpty(part)) {
                validParts.add(part);
            }
        }
        // A value made only of commas, such as ",,", falls back to headposition like an empty
        // setting.
        if (validParts.isEmpty()) {
            return new String[]{DEFAULT_QUOTE_POSITION, ""};
        }
        String defaultPos = validParts.get(0);
        StringBuilder otherPos = new StringBuilder();
        // The remaining positions are joined with single commas; a single position gives an empty
        // string for the others.
        for (int i = 1; i < validParts.size(); i++) {
            if (otherPos.length() > 0) {
                otherPos.append(",");
            }
            otherPos.append(validParts.get(i));
        }
        return new String[]{defaultPos, otherPos.toString()};
    }
}
