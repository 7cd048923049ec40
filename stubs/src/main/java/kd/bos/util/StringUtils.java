// Stand-in for the host platform's string helpers (kd.bos.util): the same helpers as
// kd.bos.dataentity.utils.StringUtils.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
