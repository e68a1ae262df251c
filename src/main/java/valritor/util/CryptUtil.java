package valritor.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import valritor.logging.jiLogManager;

/**
 * Reads the installer's encrypted files (licence, version file, .v1 archives and messages).
 * Their decoder is not part of this code: nothing is decrypted, every call answers null and an
 * encrypted archive written through CipherOutputStream comes out empty.
 */
public class CryptUtil {

    public static final byte[] decrypt(byte[] data, String name, Object key, String logPrefix) throws IOException {
        if (data != null && jiLogManager.isTrace(21)) {
            jiLogManager.logText(logPrefix, "Encrypted data not readable: " + name);
        }
        return null;
    }

    public static final byte[] decryptLicense(byte[] data, Object key, String logPrefix) {
        return null;
    }

    /**
     * Takes an encrypted archive as it is downloaded and writes nothing of it.
     */
    public static class CipherOutputStream extends FilterOutputStream {
        public CipherOutputStream(OutputStream out, String encryptedName, String plainName) {
            super(out);
        }

        public void write(int b) throws IOException {
        }

        public void write(byte[] b, int off, int len) throws IOException {
        }
    }
}
