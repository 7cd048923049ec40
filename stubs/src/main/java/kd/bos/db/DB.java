// Stand-in for the host platform's raw SQL access. Compile-only shell until its issue is done.
package kd.bos.db;

import java.util.List;

public class DB {

    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        throw new UnsupportedOperationException();
    }
}
