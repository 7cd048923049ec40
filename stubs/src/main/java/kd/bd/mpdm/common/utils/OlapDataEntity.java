// Stand-in for the outside module kd.bd.mpdm (budget-system OLAP data): the budget model and one
// cell per entry row of a bill (its dimension members and its amount).
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OlapDataEntity {

    private final String modelNumber;
    private final List<Map<String, Object>> cells = new ArrayList<>();

    public OlapDataEntity(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public List<Map<String, Object>> getCells() {
        return cells;
    }
}
