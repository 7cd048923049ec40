// Stand-in for the outside module kd.bd.mpdm (distributed transactions). Compile-only shell until its issue is done.
package kd.bd.mpdm.common.dtx;

import java.util.List;

import kd.bos.kdtx.common.CommonParam;

public class KDTXUtils {

    public static void executeEC(String entity, String scene, String cloud, String app, String dbRoute, String service,
                                 String entityName, List<String> billNos, CommonParam param, String bizId, boolean async) {
        throw new UnsupportedOperationException();
    }
}
