/*
 * Gives random-access reading and writing over a local file or a URL, using one logical position
 * for both. A source is backed by either a RandomAccessFile or, for a non-file: URL opened
 * read-only, a byte array holding the whole download. Reads on a file can go through a read
 * window. Every write first discards that window and moves the file to the logical position. close
 * drops both backings, and a read-only source opens itself again on its next read or length query.
 * The static helpers apply the same URL-or-file test to plain paths.
 */
package app.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Hashtable;

import valritor.logging.jiLogManager;

/**
 * A document, log or temporary file opened for reading or writing with random access. A path that
 * is a URL (other than file:) is read once into memory. The static methods are the file operations
 * the viewer uses on paths.
 */
public class DocumentSource {

    /**
     * A plain file path, a file: URL or any other URL; isUrl decides which backing open builds.
     */
    private String path;
    private String logName;
    private boolean writable;
    /**
     * Read-only sources are always buffered at construction, because the constructors compute
     * buffered || !write.
     */
    private boolean buffered;
    /**
     * 0 or a negative size falls back to 8192 bytes.
     */
    private int bufferSize;
    private boolean encrypted;
    private boolean active = true;

    /**
     * At most one of file and data is set while the source is open. position is the logical offset
     * for both, so the file's own pointer is moved before each access.
     */
    private RandomAccessFile file = null;
    private byte[] data = null;       // whole content of a URL source
    private long position = 0;

    // read buffer of a file source
    private byte[] buffer = null;
    /**
     * The read window holds bufferLength bytes of the file starting at bufferStart. A length of 0
     * means the window is empty.
     */
    private long bufferStart = 0;
    private int bufferLength = 0;

    /**
     * Sent as request properties when a URL is opened.
     */
    private Hashtable headers = null;

    public DocumentSource(String path, boolean write, boolean buffered, int bufferSize, String logName) throws IOException {
        this(path, write, buffered, bufferSize, false, false, logName);
    }

    /**
     * The flag is stored after the delegated constructor has already opened the source.
     */
    public DocumentSource(String path, boolean write, boolean buffered, int bufferSize, String logName, boolean encrypted) throws IOException {
        this(path, write, buffered, bufferSize, false, false, logName);
        this.encrypted = encrypted;
    }

    public DocumentSource(String path, boolean write, boolean buffered, int bufferSize, boolean local, String logName) throws IOException {
        this(path, write, buffered, bufferSize, local, false, logName);
    }

    /**
     * Reading and writing start at position 0.
     */
    public DocumentSource(String path, boolean write, boolean buffered, int bufferSize, boolean local, boolean temporary, String logName) throws IOException {
        this.path = path;
        this.logName = logName;
        this.writable = write;
        this.buffered = buffered || !write;
        this.bufferSize = bufferSize > 0 ? bufferSize : 8192;
        open();
    }

    /**
     * This form has no log name. The headers are sent only if the path is a URL opened read-only.
     */
    public DocumentSource(String path, boolean write, boolean buffered, int bufferSize, boolean local, boolean temporary, Hashtable headers) throws IOException {
        this.path = path;
        this.headers = headers;
        this.writable = write;
        this.buffered = buffered || !write;
        this.bufferSize = bufferSize > 0 ? bufferSize : 8192;
        open();
    }

    public DocumentSource(String path, boolean write, boolean buffered, int bufferSize, boolean local, boolean temporary, String logName, boolean encrypted, boolean annotate, boolean append) throws IOException {
        this(path, write, buffered, bufferSize, local, temporary, logName);
        this.encrypted = encrypted;
    }

    /**
     * A read-only URL is downloaded in full here, so the constructor blocks until the whole
     * response has arrived.
     */
    private void open() throws IOException {
        if (path == null) throw new IOException("No file name");
        if (!writable && isUrl(path)) {
            InputStream in = null;
            try {
                URLConnection c = new URL(path).openConnection();
                if (headers != null) {
                    for (java.util.Enumeration e = headers.keys(); e.hasMoreElements();) {
                        String key = (String) e.nextElement();
                        c.setRequestProperty(key, String.valueOf(headers.get(key)));
                    }
                }
                in = c.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                StreamUtil.copy(in, out, 8192);
                data = out.toByteArray();
            } finally {
                if (in != null) in.close();
            }
            return;
        }
        File f = toFile(path);
        if (writable) {
            File parent = f.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            file = new RandomAccessFile(f, "rw");
            // Truncating means a writable source always starts empty, whatever the file held
            // before.
            file.setLength(0);
        } else {
            // Throws if the path is missing or is a directory.
            if (!f.isFile()) throw new IOException("File not found: " + path);
            file = new RandomAccessFile(f, "r");
        }
    }

    /** A source read only that a reader over it has closed is opened again when next read. */
    private void reopen() throws IOException {
        // Writable sources are never reopened, since open would truncate the file they have
        // written.
        if (!isOpen() && !writable) open();
    }

    static boolean isUrl(String path) {
        int i = path.indexOf("://");
        return i > 1 && !path.regionMatches(true, 0, "file:", 0, 5);
    }

    static File toFile(String path) {
        if (path.regionMatches(true, 0, "file:", 0, 5)) {
            try {
                return new File(new URL(path).toURI());
            } catch (Exception e) {
                String p = path.substring(5);
                while (p.startsWith("//")) p = p.substring(1);
                return new File(p);
            }
        }
        return new File(path);
    }

    // ---- state

    public String getName() { return path; }

    public String getPath() { return path; }

    public String getLogContext() { return logName; }

    public boolean isOpen() { return file != null || data != null; }

    public boolean isCached() { return data != null; }

    public long getCachedLength() { return data == null ? 0 : data.length; }

    /**
     * May reopen a closed read-only source as a side effect.
     */
    public long getLength() throws IOException {
        reopen();
        if (data != null) return data.length;
        if (file == null) throw new IOException("Stream closed");
        return file.length();
    }

    /** Bytes from the current position to the end. */
    public long getDataLength() throws IOException { return getLength() - position; }

    public long getPosition() { return position; }

    public void setBuffered(boolean b) { buffered = b; }

    public void setWritable(boolean b) { writable = b; }

    public void setActive(boolean b) { active = b; }

    /**
     * Seeking past the end is allowed. Reads there return -1 and do not advance.
     */
    public void seek(long pos) throws IOException {
        if (pos < 0) throw new IOException("Negative seek: " + pos);
        position = pos;
    }

    public void seekToEnd() throws IOException { position = getLength(); }

    // ---- reading

    private int fill() throws IOException {
        // When position is already inside the window, nothing is read. Otherwise the window is
        // refilled from position, and at the end of the file n is -1 and the window becomes empty.
        if (position >= bufferStart && position < bufferStart + bufferLength) return bufferLength;
        if (buffer == null || buffer.length != bufferSize) buffer = new byte[bufferSize];
        file.seek(position);
        int n = file.read(buffer, 0, buffer.length);
        bufferStart = position;
        bufferLength = Math.max(n, 0);
        return n;
    }

    public int read() throws IOException {
        reopen();
        // The mask gives 0 to 255, so -1 can only mean the end.
        if (data != null) return position < data.length ? data[(int) position++] & 0xFF : -1;
        if (file == null) throw new IOException("Stream closed");
        // Unbuffered reads cost one file access per byte.
        if (!buffered) {
            file.seek(position);
            int b = file.read();
            if (b >= 0) position++;
            return b;
        }
        if (fill() <= 0) return -1;
        // fill has ensured position lies inside the window, so the index is from 0 to bufferLength
        // - 1.
        return buffer[(int) (position++ - bufferStart)] & 0xFF;
    }

    public int readUnsignedByte() throws IOException {
        int b = read();
        if (b < 0) throw new IOException("End of file");
        return b;
    }

    public int readInt() throws IOException {
        // Big-endian: bytes 01 02 03 04 give 0x01020304. A missing byte throws instead of
        // returning a short value.
        return (readUnsignedByte() << 24) | (readUnsignedByte() << 16) | (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public int read(byte[] b) throws IOException { return read(b, 0, b.length); }

    /**
     * A single call never returns fewer bytes than asked unless the data or file ends.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        reopen();
        if (data != null) {
            if (position >= data.length) return -1;
            int n = (int) Math.min(len, data.length - position);
            System.arraycopy(data, (int) position, b, off, n);
            position += n;
            return n;
        }
        if (file == null) throw new IOException("Stream closed");
        // Reads until len bytes or the end of the file, as the decoders expect of one call.
        int done = 0;
        // Bytes already in the window are used first. The rest are read straight from the file
        // without refilling the window.
        if (position >= bufferStart && position < bufferStart + bufferLength) {
            done = (int) Math.min(len, bufferStart + bufferLength - position);
            System.arraycopy(buffer, (int) (position - bufferStart), b, off, done);
            position += done;
        }
        if (done < len) {
            file.seek(position);
            while (done < len) {
                int n = file.read(b, off + done, len - done);
                if (n <= 0) break;
                position += n;
                done += n;
            }
        }
        // -1 only when nothing at all was read, that is, at the end.
        return done == 0 ? -1 : done;
    }

    public void readFully(byte[] b) throws IOException {
        int done = 0;
        while (done < b.length) {
            int n = read(b, done, b.length - done);
            if (n < 0) throw new IOException("End of file");
            done += n;
        }
    }

    /** Reads ints written by write(int[]); returns the number of ints read. */
    public int read(int[] values) throws IOException {
        int i = 0;
        for (; i < values.length; i++) {
            int a = read();
            if (a < 0) break;
            values[i] = (a << 24) | (readUnsignedByte() << 16) | (readUnsignedByte() << 8) | readUnsignedByte();
        }
        return i == 0 && values.length > 0 ? -1 : i;
    }

    /**
     * Only moves the position, with no bound. Reading past the end then returns -1.
     */
    public void skip(int n) throws IOException { position += n; }

    /** Reads one line ended by LF, CR or CRLF, in ISO-8859-1; null at the end. */
    public String readLine() throws IOException { return readLine(Integer.MAX_VALUE); }

    /** As readLine, but a line is cut after max bytes. */
    public String readLine(int max) throws IOException {
        // Each byte becomes one char, which is the ISO-8859-1 decoding.
        StringBuffer sb = new StringBuffer();
        int c = read();
        if (c < 0) return null;
        while (c >= 0 && c != '\n' && c != '\r') {
            sb.append((char) c);
            // A line cut at max leaves its terminator unread, so the next call continues the same
            // line.
            if (sb.length() >= max) return sb.toString();
            c = read();
        }
        // After CR the next byte is checked. If it is not LF, position steps back so that byte is
        // read next. At the end nothing was consumed, so there is no step back.
        if (c == '\r') {
            int n = read();
            if (n != '\n' && n >= 0) position--;
        }
        return sb.toString();
    }

    public String readFirstLine() throws IOException {
        // An empty file gives "" rather than null.
        seek(0);
        String s = readLine();
        return s == null ? "" : s;
    }

    public String readNextLine() throws IOException {
        String s = readLine();
        if (s == null) throw new IOException("End of file");
        return s;
    }

    // ---- writing

    private void checkWrite() throws IOException {
        // The window is dropped because a write may change bytes it holds. A URL-backed source has
        // no file, so writing to it throws here.
        if (file == null) throw new IOException("Stream closed");
        bufferLength = 0;
        file.seek(position);
    }

    public void write(byte[] b) throws IOException { write(b, 0, b.length); }

    public void write(byte[] b, int off, int len) throws IOException {
        checkWrite();
        file.write(b, off, len);
        position += len;
    }

    public void writeByte(byte b) throws IOException {
        checkWrite();
        file.write(b);
        position++;
    }

    public void writeShort(int v) throws IOException {
        checkWrite();
        file.writeShort(v);
        position += 2;
    }

    public void writeInt(int v) throws IOException {
        checkWrite();
        file.writeInt(v);
        position += 4;
    }

    public void write(int[] values) throws IOException { write(values, 0, values.length); }

    public void write(int[] values, int off, int len) throws IOException {
        // Four big-endian bytes per int, the layout read(int[]) expects, sent in a single write.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(len * 4);
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = off; i < off + len; i++) out.writeInt(values[i]);
        write(bytes.toByteArray());
    }

    public void flush() throws IOException {
        // Forces written bytes to the storage device. Read-only sources do nothing here.
        if (file != null && writable) file.getFD().sync();
    }

    // ---- closing

    public void close() throws IOException {
        // file is cleared before it is closed, so isOpen is false even if the close throws. The
        // emptied window keeps stale bytes from being served after a reopen.
        bufferLength = 0;
        data = null;
        if (file != null) {
            RandomAccessFile f = file;
            file = null;
            f.close();
        }
    }

    /** Closes and deletes the file behind this source. */
    public void discard() throws IOException {
        close();
        // URLs are never deleted, only closed.
        if (path != null && !isUrl(path)) toFile(path).delete();
    }

    // ---- file operations on paths

    public static boolean exists(String path, String logName) {
        if (path == null) return false;
        // For a URL, exists really opens a connection.
        if (isUrl(path)) return canOpen(path, logName);
        return toFile(path).exists();
    }

    public static boolean isFile(String path, String logName) {
        return path != null && !isUrl(path) && toFile(path).isFile();
    }

    public static boolean isDirectory(String path, String logName) {
        return path != null && !isUrl(path) && toFile(path).isDirectory();
    }

    /**
     * A URL counts as openable when its stream opens and closes without an exception. Failures are
     * logged only under filter tracing.
     */
    public static boolean canOpen(String path, String logName) {
        if (path == null) return false;
        if (!isUrl(path)) return toFile(path).canRead();
        try {
            URLConnection c = new URL(path).openConnection();
            c.getInputStream().close();
            return true;
        } catch (Exception e) {
            if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) jiLogManager.logText(logName, "Cannot open " + path + ": " + e);
            return false;
        }
    }

    public static long getFileLength(String path, String logName) {
        // Follows File.length, giving 0 for a path that does not exist. A null path also gives 0.
        return path == null ? 0 : toFile(path).length();
    }

    /** The absolute form of a path; a URL stays as it is. */
    public static String resolvePath(String path, String logName) {
        if (path == null || isUrl(path)) return path;
        return toFile(path).getAbsolutePath();
    }

    /** A path with the separators of this platform. */
    public static String toNativePath(String path) {
        // Both kinds of slash become the platform separator, so mixed paths work.
        return path == null ? null : path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    /** A stable id of the resource at a path, the same for every spelling of the path. */
    public static String resolveId(String path, String logName) {
        if (path == null) return null;
        if (isUrl(path)) return path;
        try {
            return toFile(path).getCanonicalPath();
        } catch (IOException e) {
            return toFile(path).getAbsolutePath();
        }
    }

    public static boolean delete(String path, String logName) {
        return path != null && !isUrl(path) && toFile(path).delete();
    }

    /** With test set the file is only checked for being deletable. */
    public static boolean delete(String path, String logName, boolean test) {
        // In test mode nothing is deleted. The result is true when the file exists and its parent
        // directory is writable.
        if (!test) return delete(path, logName);
        File f = toFile(path);
        return f.exists() && f.getAbsoluteFile().getParentFile().canWrite();
    }

    public static void copyFile(String from, String to, String logName, boolean overwrite) throws IOException {
        File target = toFile(to);
        // An existing target is left as it is, and the method returns silently unless overwrite is
        // set.
        if (target.exists() && !overwrite) return;
        // The input is opened before the output. Both are closed in finally blocks, the output
        // first.
        InputStream in = isUrl(from) ? new URL(from).openStream() : new FileInputStream(toFile(from));
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                StreamUtil.copy(in, out, 8192);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static void copy(String from, String to, Object owner, String logName) throws IOException {
        copyFile(from, to, logName, true);
    }

    /** Turns a file: URL or a URL-encoded path into a plain path. */
    public static String forPath(String value, String encoding) throws Exception {
        // A file: URL becomes its path. Anything else is URL-decoded with UTF-8 by default, so
        // "a%20b" and "a+b" both become "a b".
        if (value.regionMatches(true, 0, "file:", 0, 5)) return toFile(value).getPath();
        return URLDecoder.decode(value, encoding == null ? "UTF-8" : encoding);
    }

    /**
     * Returns the input unchanged if decoding fails.
     */
    public static String decode(String in, String logName, String encoding) {
        try {
            return URLDecoder.decode(in, encoding == null ? "UTF-8" : encoding);
        } catch (Exception e) {
            return in;
        }
    }

    /** A short description of a file: its name, size and date. */
    public static String getInfo(String path, String logName) {
        if (path == null) return null;
        if (isUrl(path)) return path;
        File f = toFile(path);
        // The date is printed with Date.toString in the default time zone. A missing file shows 0
        // bytes and the epoch.
        return f.getName() + " (" + f.length() + " bytes, " + new java.util.Date(f.lastModified()) + ")";
    }
}
