// Stand-in for the host platform's service dispatcher (price service). Compile-only shell until its issue is done.
package kd.bos.servicehelper;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        throw new UnsupportedOperationException();
    }
}
