package app.io;

/*= BitReversedStream
    An attached wrapping class for a DocumentSource to provide
    configurable byte order and bit order decodings */
public class BitReversedStream {
    private static byte[] reverseBitTable = null;
    /**
     * Synchronized so the shared table is built only once, even when several threads construct
     * streams at the same time.
     */
    private static synchronized void initTable() {
      if ( reverseBitTable == null ){
        buildBitTable();
      }
    }

    // Attached Stream
    private DocumentSource source=null;

    // Stream Mode: bit 1 = Intel byte order, bit 2 = reversed bit order
    private int mode=0;
    // Accessors
    public final int getMode() { return mode; }

    // Constructor
    public BitReversedStream(DocumentSource _source) throws Exception {
      initTable();
      if (source!=null) detach();
      source=_source;
      mode=0;
    }

    public BitReversedStream(DocumentSource _source, int _mode) throws Exception {
      initTable();
      if (source!=null) detach();
      source=_source;
      setMode(_mode);
    }
    // Detach Method
    public final void detach() { source=null; }
    // Set Mode
    public final void setMode(int _mode) throws Exception { mode=_mode; }
    // Read Byte
    public final int readByte() throws Exception { return source.read(); }
    // Read Short
    public final int readShort() throws Exception {
       int rval=0;
       // With mode bit 1 the low byte comes first. Bytes 0x34, 0x12 give 0x1234 in Intel order and
       // 0x3412 otherwise.
       if ((mode&1)>0) rval=(source.read()+(source.read()<<8));
       else rval=((source.read()<<8)+source.read());
       return rval;
    }

    // Write Short (Integer Form)
    public final void writeShort (int i) throws Exception {
       if ((mode&1)>0)  {
          // In Intel mode the value is swapped before source.writeShort, so its two bytes are
          // handed over in reverse order.
          source.writeShort(swapBytes16(i));
       } else {
          source.writeShort(i);
       }
    }


    // Write Integer
    public final void writeByte (int i) throws Exception {
       if ((mode&1)>0)  {
          source.writeInt(swapBytes32(i));
       } else {
          source.writeInt(i);
       }
    }

    // Read Short (No Swap)
    private final int readRawShort() throws Exception {
       return ((readByte()<<8)+readByte());
    }
    // Read Integer
    public final int readInt() throws Exception {
       // Reads four bytes high byte first, then swaps for Intel order. Bytes 01 02 03 04 give
       // 0x01020304, or 0x04030201 in Intel mode.
       int rval=((readRawShort()<<16)+(readRawShort()));
       if ((mode&1)>0)  rval=swapBytes32(rval);
       return rval;
    }
    // Read Block
    public final int read(byte buf[],int offset,int len) throws Exception {
        try {
          int rval = source.read(buf,offset,len);
          // Decodes only the bytes that were read. Read failures are passed to the caller.
          if ((mode&2)>0) for (int i=offset;i<offset+rval;i++) buf[i]=reverseBitTable[buf[i]&0xFF];
          return rval;
        } catch (Exception _x) { throw _x; }
    }
    public final int read(byte buf[]) throws Exception {
        try {
          int rval = source.read(buf);
          if ((mode&2)>0) for (int i=0;i<rval;i++) buf[i]=reverseBitTable[buf[i]&0xFF];
          return rval;
        } catch (Exception _x) { throw _x; }
    }
    // Write Block
    public final void write(byte buf[]) throws Exception {
        // Writes a bit-reversed copy, so the caller's buffer is left unchanged.
        if ((mode&2)>0) source.write(decode(buf));
        else source.write(buf);
    }
    public final void write(byte buf[],int offset,int len) throws Exception {
        if ((mode&2)>0) source.write(decode(buf,offset,len));
        else source.write(buf,offset,len);
    }
    // Seek
    public final void seek(long position) throws Exception {
        // Seek failures are passed to the caller.
        try { source.seek(position); }
        catch (Exception _x) { throw _x; }
    }
    // Position
    public final long position() throws Exception {
      return  source.getPosition();
    }
    // Length
    public final long length() throws Exception {
      return source.getLength();
    }
    // Destroy
    public final void finalize() {
        try {
            detach();
        } catch (Exception _x) { }
    }
    // Swap the two bytes of a 16-bit value
    public final int swapBytes16(int i) {
       // Expects a 16-bit input, e.g. 0x1234 gives 0x3412.
       return  ((i&0xFF)<<8) + (i>>8);
    }

    private final int swapBytes32(int i) {
       // Swaps each half and then exchanges the halves, so 0x12345678 gives 0x78563412.
       return (swapBytes16(i&0xffff)<<16) + swapBytes16((i>>16) & 0xffff);
    }
    // Decode In Place, from offset to the end of the buffer
    private final void decode(byte buf[],int offset) {
         for (int i=offset;i<buf.length;i++) {
             // Masking with 0xFF turns a signed byte into a table index from 0 to 255.
             buf[i]=reverseBitTable[buf[i]&0xFF];
         }
    }
    // Decode To New Buffer
    private final byte[] decode(byte buf[]) {
         byte rbuf[] = new byte[buf.length];
         for (int i=0;i<buf.length;i++) {
             rbuf[i]=reverseBitTable[buf[i]&0xFF];
         }
         return rbuf;
    }
    private final byte[] decode(byte buf[],int offset,int len) {
         byte rbuf[] = new byte[len];
         int end = offset+len;
         for (int i=offset;i<end;i++) {
             int off = buf[i]&0xFF;
             int off2 = i-offset;
             rbuf[off2]=reverseBitTable[off];
         }
         return rbuf;
    }
    // Build the bit-reversal lookup table
    private static final void buildBitTable () {
         byte arr[] = new byte[256];
         if ( arr != null ) {
            for (int i=0; i<256; i++ ){
                // Bit n moves to bit 7-n, so 0x01 gives 0x80 and 0x06 gives 0x60.
                arr[i]=(byte)(((i&1)<<7) + (((i>>1)&1)<<6) + (((i>>2)&1)<<5) + (((i>>3)&1)<<4) + (((i>>4)&1)<<3) + (((i>>5)&1)<<2) + (((i>>6)&1)<<1) + ((i>>7)&1));
            }
         }
         reverseBitTable = arr;
    }
}
