// Stand-in for the host platform's distributed-transaction services: the one call the coordinator
// makes on the service class a registration names.
package kd.bos.kdtx.common;

public interface DtxService {

    void execute(CommonParam param);
}
