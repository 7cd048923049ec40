// Stand-in for the outside module kd.bd.mpdm (budget-system report client). The budget system is
// a few store records: the relation config (mpdm_epmrelconfig: bill entity -> epm_model), and the
// reported data (epm_budgetreport).
package kd.bd.mpdm.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stub.Store;

public class EpmBudgetReportHelper {

    private static final String[] DIMENSIONS = {"innerbillentityid", "wbsid", "materialid", "costitemid", "deptid"};

    public static DynamicObject loadRelConfig(String entityNumber) {
        DynamicObject[] configs = BusinessDataServiceHelper.load("mpdm_epmrelconfig", "id,billentity,epm",
                new QFilter[]{new QFilter("billentity", "=", entityNumber)});
        if (configs.length == 0 || configs[0].getDynamicObject("epm") == null) {
            throw new KDBizException("no budget model is configured for " + entityNumber);
        }
        return configs[0];
    }

    /** One cell per entry row: the numbers of its dimension members and its budgetamt. */
    public static OlapDataEntity buildOlapData(DynamicObject bill, boolean flag) {
        String model = loadRelConfig(bill.getDataEntityType().getName()).getDynamicObject("epm").getString("shownumber");
        OlapDataEntity data = new OlapDataEntity(model);
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            Map<String, Object> cell = new LinkedHashMap<>();
            for (String dimension : DIMENSIONS) {
                DynamicObject member = row.getDynamicObject(dimension);
                cell.put(dimension, member == null ? null : member.getString("number"));
            }
            cell.put("budgetamt", row.getBigDecimal("budgetamt"));
            data.getCells().add(cell);
        }
        return data;
    }

    public static void report(DynamicObject bill) {
        OlapDataEntity data = buildOlapData(bill, true);
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("id", Store.nextId());
        report.put("model", data.getModelNumber());
        report.put("billentity", bill.getDataEntityType().getName());
        report.put("billid", bill.getPkValue());
        report.put("billno", bill.getString("billno"));
        report.put("cells", data.getCells());
        Store.put("epm_budgetreport", report);
    }
}
