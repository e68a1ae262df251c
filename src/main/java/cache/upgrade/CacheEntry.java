/*
 * Reads and writes the fixed binary header at the start of a cache index file and finds the index
 * file that matches a URL. Each constructed entry reads its own header at once. The header may use
 * the legacy 602 layout or the fixed 128-byte layout of versions 603 to 605. Lookup hashes the URL
 * (without its query) into a hex key, picks a numbered sub-directory from the key's low bits, and
 * opens each ".idx" file there whose name starts with the key. It returns the first entry that is
 * valid, usable and has the same URL and extra key. Invalidating an entry marks it incomplete and
 * rewrites only the fixed header in place.
 */
package cache.upgrade;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;

/**
 * One index file: header fields are loaded in the constructor and kept in memory until saveHeader
 * writes them back.
 */
public class CacheEntry {
    private File cacheFile = null;
    private File tempFile = null;
    /**
     * Starts at 1, so an entry whose index file does not exist is never usable.
     */
    private int busy = 1;
    private int incomplete = 0;
    private int forceUpdate = 0;
    private int noHref = 0;
    /**
     * Stays -1 and valid stays false when the index file is missing, because readHeader then reads
     * nothing.
     */
    private int cacheVersion = -1;
    private boolean valid = false;
    private int contentLength = 0;
    private int mode = 0;
    private long lastModified = 0;
    private long expirationDate = 0;
    private String version = null;
    private String url = "";
    private String namespaceId = "";
    private String path = null;
    private String extraKey = null;
    private long lastChecked = 0;
    private long lastValidated = 0;
    private boolean stored = false;
    private long fileTime = 0;
    private long updateTime = 0;

    private byte flagsByte = 0;
    private boolean signed = false;
    private boolean trusted = false;
    private boolean deleted = false;

    private int headerLength = 0;
    private int headerOffset = 0;
    private int blockSize = 0;
    private int statusCode = 0;
    private int retryCount = 0;
    private int fileSize = 0;
    private int entryCount = 0;
    private int checksum = 0;
    private int lastError = 0;
    private PrintStream log;

    //constant
    private static String indexExtension = ".idx";
    /**
     * Size of the fixed header block in bytes. serializeHeader fills 102 of them and pads the rest
     * with zeros, so the header strings always start at offset 128.
     */
    private final static int HEADER_DATASIZE_1 = 128;

    /**
     * Any read failure in the constructor ends here: the trace is logged and the entry is marked
     * incomplete on disk.
     */
    private void onError(Throwable t) {
        logError(t);
        invalidate();
    }

    /**
     * Sets incomplete to 1 and persists it, so later lookups skip this entry through isUsable. A
     * failed write is only logged, leaving the flag set in memory only.
     */
    public void invalidate() {

        log("Invalidating entry url="+url+" file="+cacheFile.getAbsolutePath());
        setIncomplete(1);
        try {
            saveHeader();
        } catch (IOException e) {
            logError(e);
        }

    }

    private void logError(Throwable t) {       
        t.printStackTrace(log);
    }

    /**
     * Expects a path ending in the four-character ".idx" extension. For "idx/11/1a2b-.idx" the
     * data path is "idx/11/1a2b-" and the temp file is "idx/11/1a2b--temp".
     */
    public CacheEntry(File f, PrintStream log){
        this.log = log;
        String p = f.getPath();
        String path = p.substring(0,p.length()-4);
        this.path = path;

        cacheFile = f;
        tempFile = new File(path+"-temp");

        // Runs the header read with the caller's privileges suspended. Any Throwable, not only
        // IOException, is routed to onError instead of escaping the constructor.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                try {
                    runReadHeader(CacheEntry.this);
                } catch (Throwable t) {
                    handleErrorFor(CacheEntry.this, t);
                }
                return null;
            }
        });
    }


    public File getCacheFile() {
        return cacheFile;
    }
    public String getPath() {
        return this.path;
    }

    /**
     * Mode "r" fails if the file is missing. Mode "rw", as used by saveHeader, creates the file if
     * it does not exist.
     */
    private RandomAccessFile openFile(String m, boolean writeChk) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(cacheFile, m);        
        return raf;
    }


    /**
     * The 602 layout has no padding: after busy, incomplete and version come forceUpdate, noHref,
     * mode, the length, two longs and three UTF strings, all read in sequence from offset 0.
     */
    private void readLegacyHeader() {
        RandomAccessFile raf = null;
        try {
            if (cacheFile.exists()) {
                raf = openFile("r", false);
                busy = raf.read();
                setIncomplete(raf.read());
                setCacheVersion(raf.readInt());

                // A legacy entry that is busy or incomplete, or not actually version 602, is
                // invalidated here. That writes to its file while a lookup is only examining it.
                if (getCacheVersion() != 602 || !isUsable()) {
                    raf.close();
                    raf = null;
                    invalidate();
                    return;
                }

                forceUpdate = raf.read();
                noHref = raf.read();
                mode = raf.read();
                contentLength = raf.readInt();
                lastModified = raf.readLong();
                expirationDate = raf.readLong();
                setVersion(raf.readUTF());
                url = raf.readUTF();
                namespaceId = raf.readUTF();

                // The data file sits beside the index file under the same path minus ".idx". If it
                // is gone, the index is stale and gets invalidated.
                File f = new File(path);
                if (!f.exists()) {
                    raf.close();
                    raf = null;
                    invalidate();
                    return;
                }
            }
        } catch (IOException t) {
            if (raf != null) {
                try {
                    raf.close();
                    raf = null;
                } catch (IOException e1) {
                    logError(e1);
                }
            }
            // The file is closed first, so the write done by invalidate inside onError does not
            // overlap an open read handle.
            onError(t);
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException e1) {
                logError(e1);
            }
        }
    }

    /**
     * Reads up to 128 bytes once and decodes the first six bytes (busy, incomplete, version) to
     * choose a layout. Only 602 through 605 set valid to true; any other version leaves valid
     * false.
     */
    private void readHeader(){
        RandomAccessFile raf = null;
        try {                        
            if (this.cacheFile.exists()) {
                raf = openFile("r", false);
                byte[] header = new byte[HEADER_DATASIZE_1];
                // The rest of the header is parsed from this in-memory copy. The file pointer is
                // left just past the block, where readHeaderBody expects the strings.
                int read = raf.read(header);
                DataInputStream headerstream = new DataInputStream(new ByteArrayInputStream(header, 0, read));

                busy = headerstream.readByte();
                setIncomplete(headerstream.readByte());
                setCacheVersion(headerstream.readInt());

                switch (getCacheVersion()) {
                    case 602: {
                        /* legacy header format */
                        readLegacyHeader();
                        setValid(true);
                    }
                    break;
                    case 605:
                    case 604:
                    case 603: {
                        /* known versions with the fixed-size header */
                        readHeaderBody(raf, headerstream);
                        setValid(true);
                    }
                    break;
                    default: {
                        // matchEntry reports such entries as having an unrecognised version and
                        // skips them.
                        setValid(false);
                    }
                }
            }
        } catch (IOException t) {
            // Unlike onError, this only flags the entry incomplete in memory and writes nothing to
            // disk.
            setIncomplete(1);
            logError(t);
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException e1) {
                logError(e1);
            }
        }
    }

    /**
     * Decodes the fixed fields in exactly the order serializeHeader writes them. Then, if
     * headerLength is positive, it reads that many bytes from the file position after the 128-byte
     * block, holding four UTF strings.
     */
    private void readHeaderBody(RandomAccessFile raf, DataInputStream headerstream) throws IOException{

        forceUpdate = headerstream.readByte();
        noHref = headerstream.readByte();
        mode = headerstream.readByte();
        contentLength = headerstream.readInt();
        lastModified = headerstream.readLong();
        expirationDate = headerstream.readLong();
        
        // A missing data file or an already incomplete header stops decoding here. URL, namespace
        // and extra key keep their defaults, and isUsable returns false for this entry.
        File f = new File(path);
        if (!f.exists()) {
            setIncomplete(1);
        }
        // Closing here is harmless: readHeader's finally block closes the same handle again.
        if (getIncomplete() == 1) {
            raf.close();
            return;
        }

        lastChecked = headerstream.readLong();
        stored = headerstream.readByte() == 1;
        headerLength = headerstream.readInt();

        headerOffset = headerstream.readInt();
        blockSize = headerstream.readInt();
        entryCount = headerstream.readInt();
        fileTime = headerstream.readLong();
        lastValidated = headerstream.readLong();
        flagsByte = headerstream.readByte();
        checksum = headerstream.readInt();
        fileSize = headerstream.readInt();
        signed = headerstream.readByte() == 1;
        trusted = headerstream.readByte() == 1;
        statusCode = headerstream.readInt();
        retryCount = headerstream.readInt();
        deleted = headerstream.readByte() == 1;
        updateTime = headerstream.readLong();
        lastError = headerstream.readInt();

        headerstream.close();


        // headerLength is the byte count of the string block, not of the fixed header. Zero means
        // no strings were stored.
        if (headerLength > 0) {
            // read strings
            byte[] headerStringData = new byte[headerLength];
            // Reads from the current file pointer, which is 128 after readHeader's read of a full
            // header block.
            raf.read(headerStringData);
            DataInputStream headerstringstream =
                    new DataInputStream(new ByteArrayInputStream(headerStringData));
            setVersion(headerstringstream.readUTF());
            url = headerstringstream.readUTF();
            namespaceId = headerstringstream.readUTF();
            extraKey = headerstringstream.readUTF();
        }      
        
    }

    /**
     * Both flags must be 0. A legacy header read by raf.read() can also show -1 at end of file,
     * which likewise counts as unusable.
     */
    private boolean isUsable() {
        return busy==0 && getIncomplete()==0;
    }

    public String getUrl() {
        return this.url;
    }


    /**
     * Null and the empty string are both stored as null, so toString prints "null" for either.
     */
    void setVersion(String version){
        if (version==null || version.equals("")) {

            this.version = null;
        } else {
            this.version = version;
        }
    }


    /**
     * Writes the in-memory fixed header over the first 128 bytes of the index file. An IOException
     * thrown inside the privileged block is unwrapped and rethrown; other checked exceptions are
     * only logged.
     */
    public void saveHeader() throws IOException {
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction() {

                public Object run() throws IOException {
                    RandomAccessFile raf = null;   
                    try {
                        raf = openFileFor(CacheEntry.this, "rw", false);
                        writeHeaderFor(CacheEntry.this, raf);
                    } finally {
                        if (raf != null) {
                            raf.close();
                        }
                    }
                    return null;
                }            });
        } catch (PrivilegedActionException pae) {
            logError(pae); 
            if (pae.getException() instanceof IOException) {
                throw (IOException) pae.getException();
            }
        }
    }

    /**
     * Only bytes 0 to 127 are replaced. The string block and anything after it stay as they are on
     * disk.
     */
    private void writeHeader(RandomAccessFile raf) throws IOException{
        log("Updating header");
        if (raf!=null) {
            log("Updating header: seek 0");
            raf.seek(0);
            byte[] newHeader = serializeHeader();
            raf.write(newHeader);
            log("Updating header: pos after header write="+raf.getFilePointer());
            
         }
    }
    /**
     * Writes the fields in the 603–605 layout, 102 bytes, then zero-pads to exactly 128. Adding
     * fields beyond 128 bytes would push into the string block that readHeaderBody expects at
     * offset 128.
     */
    private byte[] serializeHeader() throws IOException{
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream(HEADER_DATASIZE_1);
        DataOutputStream writeTo = new DataOutputStream(dataStream);
        writeTo.writeByte(busy);
        writeTo.writeByte(getIncomplete());
        writeTo.writeInt(getCacheVersion());

        writeTo.writeByte(forceUpdate);
        writeTo.writeByte(noHref);
        writeTo.writeByte(mode);
        writeTo.writeInt(contentLength);
        writeTo.writeLong(lastModified);
        writeTo.writeLong(expirationDate);
        writeTo.writeLong(lastChecked);
        writeTo.writeByte(stored ? 1 : 0);

        writeTo.writeInt(headerLength);
        writeTo.writeInt(headerOffset);
        writeTo.writeInt(blockSize);
        writeTo.writeInt(entryCount);
        writeTo.writeLong(fileTime);
        writeTo.writeLong(lastValidated);
        writeTo.writeByte(flagsByte);
        writeTo.writeInt(checksum);
        writeTo.writeInt(fileSize);
        writeTo.writeByte(signed ? 1 : 0);
        writeTo.writeByte(trusted ? 1 : 0);
        writeTo.writeInt(statusCode);
        writeTo.writeInt(retryCount);
        writeTo.writeByte(deleted ? 1 : 0);
        writeTo.writeLong(updateTime);
        writeTo.writeInt(lastError);

        writeTo.flush();
        // The check keeps a header that has grown to or past 128 bytes unpadded instead of trying
        // to build a negative-length array.
        if (dataStream.size() < HEADER_DATASIZE_1) {
            // pad header to a determinate size
            byte[] stuffing = new byte[HEADER_DATASIZE_1 - dataStream.size()];
            writeTo.write(stuffing);
        }

        writeTo.close();
        return dataStream.toByteArray();
    }

    private void log(String msg){
        if (log!=null) {
            printLine(log, msg);
        }
    }

    /**
     * Static so that the static lookup helpers can log through the same null-tolerant path.
     */
    private static void printLine(PrintStream log, String msg) {
        if (log!=null)
            log.println(msg);
    }

    /**
     * Lists only the fields shared by both layouts. lastModified is shown raw and as a Date in
     * milliseconds since the epoch.
     */
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("URL: "+url+"\n");
        b.append("incomplete: "+getIncomplete()+"\n");
        b.append("busy: "+busy+"\n");
        b.append("cache version: "+getCacheVersion()+"\n");
        b.append("force update: "+forceUpdate+"\n");
        b.append("no href: "+noHref+"\n");
        b.append("contentLength: "+this.contentLength+"\n");
        b.append("lastModified: "+this.lastModified+" ["+new Date(lastModified).toString()+"]"+"\n");
        b.append("expirationDate: "+this.expirationDate+"\n");
        b.append("version: "+version+"\n");
        b.append("NamespaceID: "+namespaceId+"\n");

        return b.toString();
    }

    /**
     * Returns null when the bucket directory does not exist or cannot be listed, which matchEntry
     * reports as no files.
     */
    private static File[] listBucketFiles (final File indexDir, URL url, int subdirs, PrintStream log) {
        final String key = urlKey(url);
        printLine(log, "Determined key as "+key);
        // The bucket directory is named by the decimal index, for example indexDir/11 for key
        // "1a2b-" with 16 subdirs.
        int ct = subdirIndex(key, subdirs);
        final File dir = new File(indexDir.getPath() + File.separator + ct);
        printLine(log, "Determined bucket dir as "+dir);
        return (File[]) AccessController.doPrivileged(new PrivilegedAction(){
            public Object run () {
                // The key ends in "-", so prefix matching on "1a2b-" does not also pick up files
                // for key "1a2b3-".
                File[] files = dir.listFiles(new FilenameFilter() {
                    public boolean accept(File dirf, String name) {
                        return name.startsWith(key) && name.endsWith(indexExtension);
                    }
                });
                return files;
            }
        });
    }

    /**
     * Used to position of CacheEntry index files into sub-dirs
     * ensures at most subdirCountMax sub-dirs
     *
     * @param key url key (hashcode)
     * @param subdirCountMax power of 2
     * @return index of the sub-dir for the key
     */
    public static int subdirIndex(String key, int subdirCountMax) {
        // Drops the trailing "-" and parses the rest as hex. For "1a2b-", 0x1a2b is 6699, and with
        // subdirCountMax 16 the mask 15 gives 11.
        String substr = key.substring(0,key.length() - 1);
        int i = Integer.valueOf(substr,16).intValue();
        // The mask only bounds the result when subdirCountMax is a power of two, as the javadoc
        // requires.
        return i & (subdirCountMax-1);
    }

    /**
     * Builds the key as the mixed hash of the URL without its query, in lowercase hex, followed by
     * "-". URLs differing only in their query share a key and a bucket.
     */
    protected static String urlKey(URL url) {
        int code = hashKey(stripQuery(url));
        if (code < 0)
            code = code - Integer.MIN_VALUE;

        String c = Integer.toString(code, 16);

        return c + "-";
    }

    private static String stripQuery(URL url) {
        String s = url.toString();
        int i = s.indexOf('?');
        return ( i > -1 )? s.substring(0, i):s;
    }

    /**
     * A null indexDir means there is no cache to search. Otherwise every candidate file in the
     * bucket is opened and its header read until a match is found.
     */
    public static CacheEntry lookup(URL url, String extKey, File indexDir, int subdirCount, PrintStream log) {

        if (indexDir == null) {
            return null;
        }

        printLine(log, "Using subdir count of " + subdirCount);
        CacheEntry e = matchEntry(listBucketFiles(indexDir, url, subdirCount, log), url, extKey, log);
        return e;
    }

    private static CacheEntry matchEntry(File[] files, URL url, String extKey, PrintStream log) {
        CacheEntry result = null;
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                printLine(log, "Examining file: " + files[i]);
                // Constructing an entry reads its header immediately. An unusable legacy entry may
                // be invalidated on disk during this scan.
                CacheEntry e = new CacheEntry(files[i], log);

                if (e.isValid()) {
                    if (e.isUsable()) {
                        printLine(log,"Got URL: "+e.getUrl());
                        // The stored URL keeps its query, so the full URL must match even though
                        // the bucket key ignores the query.
                        if (e.getUrl().equals(url.toString()) && sameExtraKey(e.extraKey, extKey)) {
                            printLine(log,"Got HIT");
                            return e;
                        }
                        

                    } else {
                        printLine(log,"Ignoring - already incomplete");
                    }
                } else {
                    printLine(log, "Unable to process " + files[i] + " due to unrecognised version: " + e.getCacheVersion());
                }
            }
        } else {
            printLine(log,"No files to examine");
        }
        return result;
    }

    /**
     * A stored null counts as "". So stored null matches wanted "" or null, but not "x".
     */
    private static boolean sameExtraKey(String stored, String wanted) {
        // A null extKey asks for the URL's entry whatever its extra key.
        return wanted == null || wanted.equals((stored == null) ? "" : stored);
    }

    /* 32 bit integer hash mix */
    protected static int hashKey(String str) {
        // Further mixes String.hashCode with shifts, adds and xors. The result may be negative,
        // which urlKey handles.
        int i = str.toString().hashCode();
        i += ~(i << 9);
        i ^= (i >>> 14); /* >>>(a logical shift) */
        i += (i << 4);
        i ^= (i >>> 10);
        return i;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public int getIncomplete() {
        return incomplete;
    }

    public void setIncomplete(int incomplete) {
        this.incomplete = incomplete;
    }

    public int getCacheVersion() {
        return cacheVersion;
    }

    public void setCacheVersion(int cacheVersion) {
        this.cacheVersion = cacheVersion;
    }

    /**
     * These static helpers forward to private instance methods of the given entry. The privileged
     * anonymous classes above call through them.
     */
    static void runReadHeader(CacheEntry aThis) {
        aThis.readHeader();
    }

    static void handleErrorFor(CacheEntry aThis, Throwable t) {
        aThis.onError(t);
    }

    static RandomAccessFile openFileFor(CacheEntry aThis, String m, boolean writeChk) throws IOException {
        return aThis.openFile(m, writeChk);
    }

    static void writeHeaderFor(CacheEntry aThis, RandomAccessFile raf) throws IOException {
        aThis.writeHeader(raf);
    }

    /**
     * Used as the file-name suffix filter in listBucketFiles, and matches the four characters the
     * constructor removes to get the data path.
     */
    static String getIndexExtension() {
        return indexExtension;
    }
}
