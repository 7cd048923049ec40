// Stand-in for the host platform's prepare-properties event argument (the stand-in engine loads
// whole bills, so the keys only tell what a plug-in reads).
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
