// Stand-in for the outside module kd.bd.mpdm (base-data references). Compile-only shell until its issue is done.
package kd.bd.mpdm.common.helper;

import java.util.Map;
import java.util.Set;

public class BaseDataRefBillNoHelper {

    public static Map<Object, Set<String>> findReferencingEntityNames(String entityNumber, Set<Object> ids) {
        throw new UnsupportedOperationException();
    }
}
