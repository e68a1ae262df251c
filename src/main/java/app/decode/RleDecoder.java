/*
 * Expands run-length coded image bytes and delivers them either to an output stream or to the
 * target ImageSource. It follows the PackBits scheme: a control byte of 0 to 127 means copy that
 * many plus one literal bytes, and -1 to -127 means repeat the next byte that many negated plus
 * one times. begin must run before decodeImage, because it resets the counters, creates the reused
 * progress event and fixes the progress total. decodeImage reads compressed chunks, expands runs
 * into outBuffer and flushes full buffers. Its finally block inverts, flushes or packs pixels into
 * ARGB integers, depending on bit depth. abort can stop the loop between bytes, and release drops
 * the buffers afterwards.
 */
package app.decode;

import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.image.ImageSource;
import app.image.PageImage;
import app.io.DocumentSource;
import app.util.ArrayUtil;
import app.util.Config;
import app.util.DocumentSettings;
import ji.v1event.ActivationListener;
import ji.v1event.Event;

import valritor.logging.jiLogManager;

/**
 RleDecoder class decompresses run-length encoded image data and passes
 the decoded bytes to an ImageSource or an output stream.
*/
public class RleDecoder
{
    private int runPos = 0;
    private int bufferSize = 2048;
    private int consumed = 0;
    private int offset = 0;
    private ActivationListener listener = null;
    /**
     * Holds the stop flag through get and set; abort sets it and begin clears it, and the decode
     * loop checks it once per control byte.
     */
    private ArrayUtil abortFlag = new ArrayUtil( DocumentSettings.supportsEditing() );
    /**
     * Receives decoded bytes. It is either a buffer allocated per call or the pixel array returned
     * by the target image, which is then filled in place.
     */
    private byte[] outBuffer = null;
    /**
     * Output count at which outBuffer is handed on and reset to zero.
     */
    private int bufferLimit = 0;
    private short[] shortBuffer = null;
    private int outPos = 0;
    private byte currentByte = 0;
    private int runIndex = 0;
    private byte repeatByte = 0;
    /**
     * Upper bound on decoded output bytes; the main loop and both run loops stop once outPos
     * reaches it.
     */
    private int totalBytes = 0;
    /**
     * Progress is reported each time progressCountdown, decremented per output byte, falls to zero
     * or below; it is then refilled with progressStep.
     */
    private int progressStep = 0;
    private int progressCountdown = 0;
    private Event progressMessage = null;
    /**
     * Estimated decoded size for percentages; remaining drops by one step per progress event.
     */
    private int totalSize = 0;
    private int remaining = 0;

   /**
    Sets the flag that stops the decoding loop.
   */
    public final void abort()
    {
        // abort has no effect unless Config enables it.
        if( Config.isAbortEnabled() ) abortFlag.set( true );
    }

   /**
    Pre-processing.

    @param listener The progress event listener.
    @param c PageImage context. The decoder uses this class only
    for getting parameters of the decoded image.
    @param g The target image (not used here).
    */
    public final void begin(
        ActivationListener listener,
        PageImage c,
        ImageSource g ) throws Exception {
        // Cleared here so that an abort from an earlier image does not stop this one.
        abortFlag.set( false );
        this.runPos = 0;
        this.offset = 0;
        this.consumed = 0;
        this.outPos = 0;
        this.listener = listener;
        if( listener != null ) {
            // Estimated byte count per depth, for example 1 bit, width 100, height 10 gives (100
            // >> 3) * 10 = 120. A depth not listed keeps the previous totalSize.
            if( c.bitsPerPixel < 2 )
                totalSize = ( c.getWidth() >> 3 ) * c.getHeight();
            else if( c.bitsPerPixel == 4 )
                totalSize = ( 1 + c.getWidth()/2 ) * c.getHeight();
            else if( c.bitsPerPixel == 8 )
                totalSize = c.getWidth() * c.getHeight ();
            else if( c.bitsPerPixel == 24 )
                totalSize = 3 * c.getWidth() * c.getHeight ();
            else if(c.bitsPerPixel == 32)
                totalSize = 4 * c.getWidth() * c.getHeight ();
            remaining = totalSize;
            // One event per fifteenth of the data, but never fewer than 16 bytes apart: for 120
            // bytes, 120/15 = 8, so the step becomes 16.
            progressStep = Math.max( totalSize/15, 16 );
            progressCountdown = progressStep;
            // Created once and reused, and only when a listener is given; decodeImage relies on it
            // whenever its observer is non-null.
            if( progressMessage == null )
                progressMessage = new Event( this, 4, "" );
        }
        shortBuffer = new short[ c.getWidth() ];
    }//begin

   /**
    Post-processing.
   */
    public final void release()
    {
        // Dropping outBuffer also releases any reference to the image's own pixel array.
        outBuffer   = null;
        shortBuffer = null;
        listener    = null;
    }//release

   /**
    Decodes image part.

    @param input The compressed data reader.
    @param observer The progress event listener. The decoder
    sends a progress event each time it decodes a step of the
    total data amount.
    @param offset Number of compressed bytes to read.
    @param clipleft Number of rows to decode.
    @param clipright Length of one row.
    @param c PageImage context. The decoder uses this class only
    for getting parameters of the decoded image.
    @param g The image that receives decoded data.
    @param out The output stream for passing modified data.
    @return The number of decoded rows.
    */
    public final int decodeImage(
            DocumentSource   input,
            ActivationListener  observer,
            int              offset,
            int              clipleft,
            int              clipright,
            PageImage        c,
            ImageSource        g,
            DocumentSource       out,
            DocumentPanel     bean )
        throws Exception
    {
        int      y       = 0;
        int[]    buffer  = null;
        byte[]   bfBuffer   = null;
        boolean  deleteSW  = false;
        boolean  bwFax4    = false;

        // deleteSW inverts every decoded byte. With colour-map awareness on, it applies only to
        // photometric 1 data whose target has no colour map; without it, any photometric 1 data is
        // inverted.
        if( bean.getBooleanSetting( DocumentFlags.COLOR_MAP_AWARE ) ){
            if( bean.getBooleanSetting( DocumentFlags.INVERT_BILEVEL ) ){
                if( c.photometric == 1 ){
                    if( g == null || g.getColorMap() == null ) deleteSW = true;
                }
            }
        }
        else{
            if( bean.getBooleanSetting( DocumentFlags.INVERT_BILEVEL ) )
                if( c.photometric == 1 ) deleteSW = true;
        }
        if( c.bitsPerPixel < 2 ){
            // Rows padded to whole bytes, computed in long and range-checked. Example: width 100,
            // 10 rows: (107 & ~7) = 104 bits, 104 * 10 / 8 = 130 bytes.
            totalBytes = checkedSize( (long)(( clipright + 7 ) & 0xFFFFFFF8)*clipleft/8 );
            bufferLimit = 100*1024;
            // Chunk of about 100 KB worth of rows: width 100 gives 1024 rows, so bufferLimit
            // becomes 102400. Progress events are switched off for this depth.
            bufferLimit = Math.max( bufferLimit/clipright, 1 );
            y = bufferLimit;
            bufferLimit *= clipright;
            outBuffer = new byte[ bufferLimit ];
            observer = null;
        }
        else if( c.bitsPerPixel == 4 ){
            // Decodes straight into the image's pixel array. Example: length 1000, row length 50:
            // (2001) / 100 = 20 rows, bufferLimit 2000. That exceeds totalBytes, so no flush
            // occurs in that case.
            outBuffer = g.getPixelData();
            totalBytes = outBuffer.length;
            bufferLimit = 2*outBuffer.length;
            bufferLimit = Math.max( (bufferLimit + 1)/( 2*clipright ), 1 );
            y = bufferLimit;
            bufferLimit = bufferLimit*2*clipright;
        }else
        if( c.bitsPerPixel == 8 ){
            if( g.hasPixelData() ){
                outBuffer = g.getPixelData();
                totalBytes = outBuffer.length;
                // Same in-place scheme as 4 bit: a limit of twice the array length leaves the
                // array to fill without mid-loop flushes.
                bufferLimit = 2*outBuffer.length;
                bufferLimit = Math.max( bufferLimit/clipright, 1 );
                y = bufferLimit;
                bufferLimit = bufferLimit*clipright;
            }
            else{
                // Without pixel data, rows are decoded in chunks and each full chunk goes to
                // g.writeBytes. Example: row length 1000 gives min(1000, 204800/1000) = 204 rows,
                // so 204000 bytes.
                bwFax4 = true;
                totalBytes = checkedSize( (long)clipright*clipleft );
                bufferLimit = Math.max( Math.min( clipright, 200*1024/clipright ), 1 );
                y = bufferLimit;
                bufferLimit = bufferLimit*clipright;
                outBuffer = new byte[ bufferLimit ];
                bfBuffer = new byte[ bufferLimit ];
            }
        }
        else if( c.bitsPerPixel == 24 ){
            // The whole image is decoded at once; the doubled limit keeps the loop from flushing,
            // and packing happens in the finally block.
            totalBytes = checkedSize( 3L*clipright*clipleft );
            outBuffer = new byte[ totalBytes ];
            y = 0;
            bufferLimit = totalBytes*2;
        }else if(c.bitsPerPixel == 32){
            totalBytes = checkedSize( 4L*clipright*clipleft );
            outBuffer = new byte[ totalBytes ];
            y = 0;
            bufferLimit = totalBytes*2;
        }

        System.currentTimeMillis();
        try{
            consumed = 0;
            outPos = 0;
            // Compressed input is read in chunks of the same size as the 8-bit row chunks.
            byte[] rawBuffer = new byte[ Math.max( Math.min( clipright, 200*1024/clipright ), 1 )*clipright ];
            int rawLen = input.read( rawBuffer );
            int rawPos = 0;

            // Decoding ends when offset compressed bytes are consumed, the output is full, an
            // abort is flagged, or read returns no data.
            while( consumed < offset && outPos < totalBytes && !abortFlag.get() && rawLen > 0 ){
                if( outPos >= bufferLimit || outPos >= totalBytes ){
                   /*
                    Flush the full output buffer.
                   */
                    if( bwFax4 ){
                        g.writeBytes( outBuffer, outPos, -1, -1, true );
                    }
                    else
                    out.write( outBuffer, 0, outPos );
                    outPos = 0;
                }
                currentByte = rawBuffer[ rawPos++ ];
                // Refilling right after each byte keeps rawPos valid for the next read while
                // rawLen is positive.
                if( rawPos >= rawLen ){
                    rawLen = input.read( rawBuffer );
                    rawPos = 0;
                }
                // consumed counts control bytes as well as data bytes against the offset limit.
                consumed++;

                // Example: control 2 followed by A, B, C yields ABC. A run cut short by offset or
                // totalBytes simply ends early.
                if( currentByte >= 0 && currentByte <= 127 && consumed < offset ){
                   /*
                    Literal run: copy the next currentByte + 1 bytes.
                   */
                    for( runIndex = 0;
                         runIndex < currentByte + 1 &&
                         rawLen > 0 &&
                         consumed < offset &&
                         outPos < totalBytes;
                         runIndex++
                       ){
                        outBuffer[ outPos ] = rawBuffer[ rawPos++ ];
                        if( deleteSW )
                            outBuffer[ outPos ] = (byte)(255 - outBuffer[ outPos ]);
                        outPos++;
                        if( rawPos >= rawLen ){
                            rawLen = input.read( rawBuffer );
                            rawPos = 0;
                        }
                        consumed++;
                        progressCountdown--;
                        // A flush can fall in the middle of a run, so runs may span chunk
                        // boundaries.
                        if( outPos >= bufferLimit ){
                            if(bwFax4){
                                g.writeBytes( outBuffer, outPos, -1, -1, true );
                            }
                            else
                            out.write( outBuffer, 0, outPos );
                            outPos = 0;
                        }
                    }//for
                }
               /*
                Repeat run: the next byte is written -currentByte + 1
                times. The code -128 is skipped.
               */
                else if( currentByte < 0 && currentByte >= -127 && consumed < offset && rawLen > 0 ){
                    // Example: control -3 followed by 0x41 writes 0x41 four times. The byte is
                    // inverted once before repeating, and only totalBytes bounds the repeat.
                    repeatByte = rawBuffer[ rawPos++ ];
                    if( deleteSW )
                        repeatByte = (byte)(255 - repeatByte);
                    if( rawPos >= rawLen ){
                        rawLen = input.read( rawBuffer );
                        rawPos = 0;
                    }
                    consumed++;
                    for( runIndex = 0;
                         runIndex < -currentByte + 1 &&
                         outPos < totalBytes;
                         runIndex++
                       )
                    {
                        outBuffer[ outPos++ ] = repeatByte;
                        progressCountdown--;
                        if( outPos >= bufferLimit ){
                            if( bwFax4 ){
                                g.writeBytes( outBuffer, outPos, -1, -1, true );
                            }
                            else
                            out.write( outBuffer, 0, outPos );
                            outPos = 0;
                        }
                    }//for
                }

                // At most one event per control byte. Example: totalSize 1600 gives a step of 106;
                // the first event leaves 1494 remaining and reports 100 * 106 / 1600 = 6.
                if( observer != null ){
                    if( progressCountdown <= 0 ){
                        remaining -= progressStep;
                        progressMessage.setMessage( ""+100*(totalSize - remaining)/totalSize );
                        observer.onActivate( progressMessage );
                        progressCountdown = progressStep;
                    }
                }
            }//while

            // A final 100 is sent even if the loop ended early.
            if( observer != null ){
                progressMessage.setMessage( "100" );
                observer.onActivate( progressMessage );
            }
        }
        catch( Exception e ){
            // With trace logging on, the error is printed and the finally block still flushes
            // whatever was decoded.
            if( !jiLogManager.isTrace( jiLogManager.TRACE ) )
                throw e;
            e.printStackTrace();
        }
        finally{
            int listlen = outBuffer.length;
            if( c.bitsPerPixel == 4 ){
                // For photometric 1 at 4 bits, the whole pixel array is complemented after
                // decoding.
                if( c.photometric == 1 ){
                    for( int i = 0; i < listlen; i++ )
                        outBuffer[ i ] = (byte)(255 - outBuffer[ i ]);
                }
            }else
            if( c.bitsPerPixel == 8 ){
                // Sends the last partial chunk, which holds outPos bytes, to the image.
                if(bwFax4){
                    if(outBuffer != null && outPos >= 0){
                        g.writeBytes( outBuffer, outPos, -1, -1, true );
                        outPos = 0;
                    }
                }
                else if( c.photometric == 1 ){
                    for( int i = 0; i < listlen; i++ )
                        outBuffer[ i ] = (byte)(255 - outBuffer[ i ]);
                }
            }
            else if( c.bitsPerPixel == 24 ){
               /*
                Pack RGB bytes into ARGB integers.
               */
                int bufferw = 200*2048;
                // Pixels are packed in bands of yofs rows. Example: 1000 by 800 gives bufferw
                // 409600, so yofs 409 and 409000 ints per band; each band is written from origin,
                // which starts at 1.
                if(bufferw > clipright*clipleft) bufferw = clipright*clipleft;
                int yofs = Math.max(bufferw/clipright, 1);
                int countdown;
                buffer = new int[ countdown = yofs*clipright ];
                int k = 0;
                int origin = 1;
                try{
                    for( int i = 0; i < listlen; i += 3 ){
                        // Example: bytes 0x12, 0x34, 0x56 become 0xFF123456, with alpha forced to
                        // opaque.
                        buffer[ k++ ] = 0xFF000000 |
                            ( outBuffer[ i ] & 0xFF ) << 16 |
                            ( outBuffer[ i + 1 ] & 0xFF ) << 8 |
                            ( outBuffer[ i + 2 ] & 0xFF );
                        if( --countdown == 0 ){
                            g.writePixels( buffer, k, origin, origin + yofs, true );
                            origin += yofs;
                            countdown = buffer.length;
                            k = 0;
                        }
                    }//for i
                }
                catch( ArrayIndexOutOfBoundsException iob ){}
                // The last partial band is written up to row clipleft.
                if( k > 0 ){
                    g.writePixels( buffer, k, origin, clipleft, true );
                }
                buffer = null;
            }
            else if(c.bitsPerPixel == 32){
                int bufferw = 200*2048;
                if(bufferw > clipright*clipleft) bufferw = clipright*clipleft;
                int yofs = Math.max(bufferw/clipright, 1);
                int countdown;
                buffer = new int[ countdown = yofs*clipright ];
                int k = 0;
                int origin = 1;
                try{
                    // Same banding with a 4-byte stride; the fourth byte of each group is not used
                    // in the packed value.
                    for( int i = 0; i < listlen; i += 4 ){
                        buffer[ k++ ] = 0xFF000000 |
                                ( outBuffer[ i ] & 0xFF ) << 16 |
                                ( outBuffer[ i + 1 ] & 0xFF ) << 8 |
                                ( outBuffer[ i + 2 ] & 0xFF );
                        if( --countdown == 0 ){
                            g.writePixels( buffer, k, origin, origin + yofs, true );
                            origin += yofs;
                            countdown = buffer.length;
                            k = 0;
                        }
                    }//for i
                }
                catch( ArrayIndexOutOfBoundsException iob ){}
                if( k > 0 ){
                    g.writePixels( buffer, k, origin, clipleft, true );
                }
                buffer = null;
		        // The shared context now reports 24 bits, matching the packed output, so later
		        // calls with this c take the 24-bit paths.
		        c.bitsPerPixel = 24;
            }
            else{
                // 1-bit output and any unlisted depth end by writing the remaining outPos bytes to
                // out.
                if(outBuffer != null && outPos >= 0){
                    out.write( outBuffer, 0, outPos );
                    outPos = 0;
                }
            }
            outBuffer = null;
        }

        buffer     = null;

        // Returns the requested row count whether or not every row was decoded.
        return clipleft;
    }//decodeImage

   /**
    Returns the given byte count as an int, or throws if it does
    not fit into an array.
   */
    private static int checkedSize( long size ) throws Exception
    {
        // Example: 3L * 50000 * 50000 = 7500000000 exceeds Integer.MAX_VALUE and throws before any
        // array is allocated.
        if( size < 0 || size > Integer.MAX_VALUE )
            throw new Exception( "Image size out of range: " + size );
        return (int)size;
    }

}//class RleDecoder
