// Stand-in for the host platform's request context: the current user (the runner's --user);
// the user name comes from the bos_user record.
package kd.bos.context;

import java.util.Map;

import stub.Store;

public class RequestContext {

    private static RequestContext current = new RequestContext(1L);

    private final long userId;

    public RequestContext(long userId) {
        this.userId = userId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public String getUserName() {
        Map<String, Object> user = Store.find("bos_user", userId);
        return user == null ? null : (String) user.get("name");
    }
}
