package valritor.util;

/**
 * Facts about the Java VM the viewer runs in.
 */
public class VmInfo {
    public static final boolean isMicrosoftVm() {
        String vendor = System.getProperty("java.vendor");
        return vendor != null && vendor.toLowerCase().indexOf("microsoft") >= 0;
    }
}
