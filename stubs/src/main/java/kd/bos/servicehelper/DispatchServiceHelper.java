// Stand-in for the host platform's service dispatcher. Only the price service (QuoteService) is
// served, as a small service over msbd_quoteprice store records
// {entitytype, org, matchfield, matchvalue, pricefield, price[, iscover]}:
// queryMapKeyIgnoreExp answers per org which bill fields it matches on and which it prices
// (org 0: any record of the entity type), quoteByMapIgnoreExpWithParam answers per org
// {"<billId>$$<field>": price} for every bill whose match field holds the record's value.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stub.Store;

public class DispatchServiceHelper {

    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        // cloudId and appId are ignored and every service but QuoteService throws, whereas the
        // platform dispatches the call to whichever registered service the ids name.
        if (!"QuoteService".equals(serviceName)) {
            throw new UnsupportedOperationException("service " + serviceName + " is not available");
        }
        String entityType = (String) params[1];
        switch (methodName) {
            case "queryMapKeyIgnoreExp":
                return queryMapKey((Long[]) params[0], entityType);
            case "quoteByMapIgnoreExpWithParam":
                return quote((Map<Long, List<Map<String, Object>>>) params[0], entityType);
            default:
                throw new UnsupportedOperationException("QuoteService." + methodName + " is not available");
        }
    }

    private static List<Map<String, Object>> prices(String entityType, Long orgId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : Store.table("msbd_quoteprice")) {
            if (entityType.equals(row.get("entitytype")) && (orgId == 0L || Store.sameKey(orgId, row.get("org")))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static Map<Long, Map<String, Object>> queryMapKey(Long[] orgIds, String entityType) {
        Map<Long, Map<String, Object>> answer = new HashMap<>();
        for (Long orgId : orgIds) {
            List<Map<String, Object>> rows = prices(entityType, orgId);
            Map<String, Object> key = new HashMap<>();
            key.put("success", !rows.isEmpty());
            Set<String> header = new LinkedHashSet<>();
            header.add("id");
            Set<String> result = new LinkedHashSet<>();
            for (Map<String, Object> row : rows) {
                header.add((String) row.get("matchfield"));
                result.add((String) row.get("pricefield"));
            }
            key.put("header", new ArrayList<>(header));
            key.put("result", new ArrayList<>(result));
            answer.put(orgId, key);
        }
        return answer;
    }

    private static Map<Long, Map<String, Object>> quote(Map<Long, List<Map<String, Object>>> propertiesMap,
                                                        String entityType) {
        Map<Long, Map<String, Object>> answer = new HashMap<>();
        for (Map.Entry<Long, List<Map<String, Object>>> org : propertiesMap.entrySet()) {
            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            for (Map<String, Object> bill : org.getValue()) {
                for (Map<String, Object> row : prices(entityType, org.getKey())) {
                    if (Store.sameKey(bill.get(row.get("matchfield")), row.get("matchvalue"))) {
                        result.put(bill.get("id") + "$$" + row.get("pricefield"), row.get("price"));
                        if (row.get("iscover") != null) {
                            result.put(bill.get("id") + "$$iscover", row.get("iscover"));
                        }
                    }
                }
            }
            answer.put(org.getKey(), result);
        }
        return answer;
    }
}
