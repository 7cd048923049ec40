// Stand-in for the host platform's resource manager: the inline text is the current locale's;
// arguments, when given, fill its {0} or %s placeholders.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return text.contains("{0}") ? MessageFormat.format(text, args) : String.format(text, args);
    }
}
