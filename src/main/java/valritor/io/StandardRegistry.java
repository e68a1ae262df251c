/*
 * Builds the standard descriptor table on top of ExtensionRegistry. Each JarInfo is made from a
 * name, jar file names, wildcard paths and a number. registerAll puts a fixed set of them into the
 * caller's map keyed by getId, adding the core descriptor only when includeJi is true. It ends by
 * calling ExtensionRegistry.registerExtensions for the extension ones, and any entry already under
 * the same key is replaced.
 */
package valritor.io;

import java.util.HashMap;

public class StandardRegistry extends ExtensionRegistry {
    private static final JarInfo pngDescriptor = new JarInfo("png",new String[]{"mimetra.jar"},new String[]{"mimetra/*"},null,0);
    private static final JarInfo nativePdfDescriptor = new JarInfo("native_pdf",new String[]{"garrarel.jar"},new String[]{"garrarel/*","com/peldevo/*"},null,0);
    private static final JarInfo jp2kDescriptor = new JarInfo("native_jp2k",new String[]{"drasarel.jar"},new String[]{"drasarel/*"},null,0);
    private static final JarInfo officeDescriptor=new JarInfo("office",new String[]{"galranix5.jar"},new String[]{"com/aspose/*","com/ctc/*","com/galranix/asposecells/*","com/galranix/ooxml/*","com/lowagie/text/pdf/Z*","com/renririx/ooxml/*","com/renririx/wmf/*","galranix5/*","javax/xml/*","org/codehaus/*","org/dom4j/*"},null,0);
    private static final JarInfo  javaPdfDescriptor = new JarInfo("java_pdf",new String[]{"syderix.jar"},new String[]{"com/idrsolutions/*","syderix/*","org/jpedal/*"},null,0);

    /**
     * Package-private and put into the map only when registerAll gets includeJi true.
     */
    static final JarInfo jiDescriptor = new JarInfo("ji", new String[]{"ji.jar"},new String[]{"com/objectplanet/*","com/renririx/io/*","com/renririx/opc/*","com/renririx/structuredstorage/*","com/renririx/util/*","com/renririx/xml/*","ji/*","galranix/*","lorvarix/*","v1com/*","META-INF/LICENSE"},null,0);
    public static final JarInfo filenetDescriptor =new JarInfo("filenet-annotation-security",new String[]{"viewer-security-dialog.jar","viewer-security-dialog-i18n.jar","p8SecurityDlg.jar","p8SecurityDlgResources.jar"},new String[]{"com/filenet/*"},null,2);

    /**
     * With includeJi true this method puts six descriptors itself and three more through
     * registerExtensions; with false it puts five itself.
     */
    public static void registerAll(HashMap map, boolean includeJi) {
        map.put(filenetDescriptor.getId(), filenetDescriptor);
        if (includeJi) {
            map.put(jiDescriptor.getId(), jiDescriptor);
        }
        map.put(pngDescriptor.getId(), pngDescriptor);
        map.put(nativePdfDescriptor.getId(), nativePdfDescriptor);
        map.put(officeDescriptor.getId(), officeDescriptor);
        map.put(javaPdfDescriptor.getId(), javaPdfDescriptor);
        ExtensionRegistry.registerExtensions(map);
    }
}
