package valritor.util;

import java.lang.management.ManagementFactory;

/**
 * Identifies the running VM (process id and host), as written into lock files.
 */
public class jvm {
    public static final String getId() {
        try {
            return ManagementFactory.getRuntimeMXBean().getName();
        } catch (Throwable t) {
            return "jvm" + System.identityHashCode(jvm.class);
        }
    }
}
