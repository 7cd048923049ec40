// Stand-in for the outside module kd.bd.mpdm (distributed transactions). A registration is recorded
// as a kdtx_task store record; the coordinator's part is then done in its plainest form: the named
// service class is created and run with the param at once, in the same process and transaction.
package kd.bd.mpdm.common.dtx;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.DtxService;
import stub.Store;

public class KDTXUtils {

    public static void executeEC(String entity, String scene, String cloud, String app, String dbRoute, String service,
                                 String entityName, List<String> billNos, CommonParam param, String bizId, boolean async) {
        Map<String, Object> task = new LinkedHashMap<>();
        task.put("id", Store.nextId());
        task.put("scene", scene);
        task.put("service", service);
        task.put("entity", entityName);
        task.put("billnos", billNos);
        task.put("param", new LinkedHashMap<>(param));
        task.put("bizid", bizId);
        Store.put("kdtx_task", task);
        DtxService handler;
        try {
            handler = (DtxService) Class.forName(service).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new KDBizException("distributed-transaction service " + service + " cannot be created: " + ex);
        }
        handler.execute(param);
    }
}
