// Stand-in for the host platform's distributed-transaction parameter map.
package kd.bos.kdtx.common;

import java.util.LinkedHashMap;

public class CommonParam extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
