package valritor.util;

/**
 * The version file of an installation ("ver.v1") as the code base serves it and as the local
 * cache holds it. The files are compared as they are; their decrypted text, when there is one,
 * is only shown.
 */
public class ArchiveVersion {
    /** The version file last read from the code base. */
    public static byte[] cachedVersionInfo = null;

    private byte[] serverRaw = null;
    private byte[] localRaw = null;
    private byte[] serverText = null;
    private byte[] localText = null;

    public void setRaw(boolean local, byte[] data) {
        if (local) {
            localRaw = data;
        } else {
            serverRaw = data;
        }
    }

    public byte[] getRaw(boolean local) {
        return local ? localRaw : serverRaw;
    }

    public void setDecrypted(byte[] text, boolean local) {
        if (local) {
            localText = text;
        } else {
            serverText = text;
        }
    }

    public boolean hasLocal() {
        return localRaw != null;
    }

    /**
     * True when a local version exists and the server's differs from it. An unknown server
     * version counts as no difference, so the cached one stays in use.
     */
    public boolean isDifferent() {
        if (localRaw == null) {
            return true;
        }
        if (serverRaw == null) {
            return false;
        }
        if (localText != null && serverText != null) {
            return !new String(localText).trim().equals(new String(serverText).trim());
        }
        return !java.util.Arrays.equals(localRaw, serverRaw);
    }

    /**
     * The version text, or "unknown" when it could not be read.
     *
     * @param full true to keep line breaks, false for the first line only
     */
    public String versionString(boolean local, boolean full) {
        byte[] text = local ? localText : serverText;
        if (text == null) {
            return "unknown";
        }
        String s = new String(text).trim();
        if (!full && s.indexOf('\n') >= 0) {
            s = s.substring(0, s.indexOf('\n')).trim();
        }
        return s;
    }
}
