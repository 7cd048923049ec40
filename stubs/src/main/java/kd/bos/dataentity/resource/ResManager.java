// Stand-in for the host platform's resource manager: the inline text is the current locale's;
// arguments, when given, fill its %s placeholders.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
