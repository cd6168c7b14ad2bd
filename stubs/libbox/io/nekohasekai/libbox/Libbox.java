// Stand-in for the sing-box core binding io.nekohasekai.libbox (stubs/, see README): not the real library.
package io.nekohasekai.libbox;

import java.io.File;

public final class Libbox {
    private Libbox() {
    }

    /** Creates the base, working and temp directories, as the core does at setup. */
    public static void setup(SetupOptions options) throws Exception {
        for (String path : new String[] {options.basePath, options.workingPath, options.tempPath}) {
            if (path != null && !path.isEmpty()) new File(path).mkdirs();
        }
    }

    public static String version() {
        return "stand-in (no sing-box core)";
    }
}
