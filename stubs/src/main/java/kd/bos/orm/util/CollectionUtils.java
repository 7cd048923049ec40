// Stand-in for the host platform's collection helpers (kd.bos.orm.util): the same helpers as
// kd.bos.util.CollectionUtils.
package kd.bos.orm.util;

public class CollectionUtils extends kd.bos.util.CollectionUtils {
}
