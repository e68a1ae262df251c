/*
 * Holds three fixed JarInfo descriptors, each built from a name, jar file names, wildcard paths
 * and a number. registerExtensions puts them into the caller's map keyed by each one's getId(),
 * replacing any entry already under that key.
 */
package valritor.io;

import java.util.HashMap;

public class ExtensionRegistry {
    private static final JarInfo freehepDescriptor=new JarInfo("freehep",new String[]{"galranix-ext1.jar"},new String[]{"org/freehep/*"},null,1);
    private static final JarInfo jfreechartDescriptor = new JarInfo("jfreechart", new String[]{"galranix-ext2.jar"},new String[]{"com/keypoint/PngEncoder","org/jfree/*"},null,1);
    private static final JarInfo bouncyCastleDescriptor = new JarInfo("bouncycastle", new String[]{"galranix-ext4.jar"},new String[]{"org/bouncycastle/*"},null,0);

    public static void registerExtensions(HashMap map) {
        map.put(freehepDescriptor.getId(), freehepDescriptor);
        map.put(jfreechartDescriptor.getId(), jfreechartDescriptor);
        map.put(bouncyCastleDescriptor.getId(), bouncyCastleDescriptor);
    }
}
