/*
 * Converts an RTF message body to HTML and passes the resulting HTML source to the superclass's
 * convert. The source is rewound and read in its determined charset through a filtered reader,
 * which rewrites the "\line " and "\objattph" control words as plain marker text. Swing's
 * RTFEditorKit then parses it into a styled document. writeDocument walks that document run by
 * run: style changes become closing and opening b/i/u/font/div tags, and the text is escaped.
 * Break markers become <br>, and each placeholder becomes an <img> for the next inline part,
 * tracked by the images list and imageIndex. All output goes through TraceWriter into a temp
 * DocumentSource.
 */
package app.filter.email;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import app.document.DocumentPanel;
import app.io.DataSource;
import app.io.DelegatingOutputStream;

import valritor.logging.jiLogManager;

public class RtfToHtmlConverter extends HtmlMessagePanel
{
    static final char   HEX_DIGITS[] =
    {
      '0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
    
    /**
     * Formats the low eight bits as two uppercase hex digits. For 200, 200>>4 is 12 giving 'C' and
     * 200&15 is 8, so the result is "C8". Bits above the eighth are dropped.
     */
    final static private String toHexPair(int i)
    {
		String s = "";
		s += HEX_DIGITS[0x0f & (i >> 4)];
		s += HEX_DIGITS[0x0f &  i];
		return s;
	}

	/**
	 * Filled lazily by layoutAndWait with the message's non-attachment parts. imageIndex advances
	 * by one for each placeholder, so the placeholders are matched to parts in order.
	 */
	private java.util.ArrayList images = null;
	private int imageIndex = 0;
   
    public RtfToHtmlConverter( EmailSource msg, DocumentPanel dp )
    {
        super( msg, dp );
    }

    public Document convert( app.io.DocumentSource doc ) throws Exception
    {
        app.io.DocumentSource result;
        
        // Rewinds so parsing starts at the beginning even if the source was read before.
        doc.seek( 0L );
        
        log( "Converting from RTF to HTML" );
        result = detectBomCharset( doc );
        log( "Conversion finished" );
        
        // The superclass receives the temp HTML source, not the original RTF.
        return( super.convert( result ) );
    }
    
    private void log( String s )
    {
        if( jiLogManager.isTrace( jiLogManager.TRACE_FILTER ))
            jiLogManager.logText( logKey, s );
    }
    
    /**
     * Performs the whole conversion and returns a new DocumentSource backed by a temp file that
     * holds the HTML.
     */
    private app.io.DocumentSource detectBomCharset( app.io.DocumentSource doc ) throws IOException, BadLocationException, Exception, UnsupportedEncodingException
    {
        RTFEditorKit        kit;
        InputStreamReader    reader;

        javax.swing.text.Document           rtfDoc = null;

        kit = new RTFEditorKit();
        rtfDoc = kit.createDefaultDocument();
        
        if( rtfDoc != null )
        {
            // The charset found here is used to read the stream and is also recorded as the
            // document's stream description.
            String streamEncoding = this.determineCharset( doc );
            log( "Encoding of RTF input: "+ streamEncoding );
            reader = null; 
            
            try
            {
                // The two arrays are paired by index. The replacement texts are the markers that
                // writeRange looks for: "$__BREAK__$" for line breaks and "objattph" for image
                // placeholders.
                reader = this.createFilteredReader( doc, streamEncoding, new String[]{"\\line ", "\\objattph"}, new String[]{"$__BREAK__$", "objattph"} );
                if( reader != null )
                {
                    rtfDoc.putProperty( javax.swing.text.Document.StreamDescriptionProperty, streamEncoding );
                    log( "Starting read" );
                    kit.read( reader, rtfDoc, 0 );
                    log( "Finished read" );
                }
                else
                {
                    log( "Failed to create reader" );
                }
            }
            finally
            {
                // The reader is closed even when parsing throws.
                if( reader != null ) reader.close();
            }
        }
        
        if( rtfDoc != null )
        {
            String sTempFile = DataSource.getInstance( logKey ).createTempName();
            log( "Temp file for HTML output: "+ sTempFile );
            doc = new app.io.DocumentSource( sTempFile, true, false, 0, logKey );
            TraceWriter writer = null;
            try
            { 
                
                writer = new TraceWriter( new DelegatingOutputStream( doc ));

                // For a document that is not a StyledDocument, only a log line is written, and the
                // temp source is still returned.
                if( rtfDoc instanceof StyledDocument)
                {
                    this.writeDocument( (StyledDocument)rtfDoc, writer );
                }
                else
                {
                    log( "Wrong doc type"  );
                }
            }
            finally 
            {
                // Flushing pushes all buffered HTML into the temp source before it is returned.
                if( writer != null ) writer.flush();
            }

            return( doc );
        } 
        else 
        {
            log( "Unable to create RTF doc" );
            throw( new Exception( "Unable to convert RTF to HTML" ) );
        }
    }
    
    
    /**
     * Walks the character elements (runs of uniform attributes) from start to end. Each run writes
     * its tag changes relative to the previous run, then its escaped text. last starts as an empty
     * style, so the first run opens tags for every non-default attribute it carries.
     */
    public void writeDocument( StyledDocument doc, TraceWriter writer )
	{
	    StyleContext styleContext = new StyleContext();
        Style defaultStyle = styleContext.addStyle( "plain", null );
        AttributeSet last = defaultStyle;
        
	    int start = doc.getStartPosition().getOffset();
		int end = doc.getEndPosition().getOffset();
		int next = start;
		while( next < end )
		{
			Element elem = doc.getCharacterElement( next );

			int elementStart = elem.getStartOffset();
			int elementEnd = elem.getEndOffset();

			AttributeSet a = elem.getAttributes();
            this.writeStyleChange( defaultStyle, last, a, writer );
            last = a;

			// Clamps the run to the part not yet written and not past the document end.
			this.writeRange( doc, Math.max( elementStart, next ), Math.min( elementEnd, end ), writer );
			next = elementEnd;
			writer.flush();
		}
	}
	
    /**
     * Closes the tags for attributes that end, in the order b, i, u, font, div. It then opens tags
     * in the reverse order div, font, u, i, b, so the tags nest properly when several change at
     * once.
     */
    private void writeStyleChange( AttributeSet defaults, AttributeSet last, AttributeSet a, TraceWriter writer )
	{
		boolean lastBold = StyleConstants.isBold( last );
		boolean lastItalic = StyleConstants.isItalic( last );
		boolean lastUnderline = StyleConstants.isUnderline( last );
		boolean bold = StyleConstants.isBold( a );
		boolean italic = StyleConstants.isItalic( a );
		boolean underline = StyleConstants.isUnderline( a );
		int      lastSize = StyleConstants.getFontSize( last );
		int      newSize = StyleConstants.getFontSize( a );
		
	    Color     lastColor = StyleConstants.getForeground( last );
	    Color     newColor = StyleConstants.getForeground( a );
	    String   lastFont = StyleConstants.getFontFamily( last );		
        String   newFont = StyleConstants.getFontFamily( a );	    
        
	    int      lastAlignment = StyleConstants.getAlignment( last );
	    int      newAlignment = StyleConstants.getAlignment( a );	    
		
		// An attribute only counts as set when it changed and also differs from the defaults.
		boolean  lastSize_Set   = lastSize != newSize && fontSizeDiffers( last, defaults );
		boolean  lastColor_Set  = !equalsNullSafe( lastColor, newColor ) && foregroundDiffers( last, defaults );
		boolean  lastFont_Set   = !equalsNullSafe( lastFont, newFont ) && fontFamilyDiffers( last, defaults );
		// defaults is an empty style, so its font size is 12. If the last run was 12 and this run
		// is 14, lastSize_Set is false and newSize_Set is true, so only an opening font tag with
		// size="14pt" is written.
		boolean  newSize_Set    = lastSize != newSize && fontSizeDiffers( a, defaults );
		boolean  newColor_Set   = !equalsNullSafe( lastColor, newColor ) && foregroundDiffers( a, defaults );
		boolean  newFont_Set    = !equalsNullSafe( lastFont, newFont ) && fontFamilyDiffers( a, defaults );

		if( lastBold && !bold ) writer.writeText( "</b>" );

		if( lastItalic && !italic ) writer.writeText( "</i>" );

		if( lastUnderline && !underline ) writer.writeText( "</u>" );

		// A single </font> is enough because each run opens at most one font tag.
		if( lastSize_Set || lastColor_Set || lastFont_Set ) writer.writeText( "</font>" );

		if( lastAlignment != newAlignment )
		{
			// Every case falls through to default, so any alignment change closes one div.
			switch( lastAlignment )
			{
				case StyleConstants.ALIGN_LEFT:
				case StyleConstants.ALIGN_CENTER:
				case StyleConstants.ALIGN_RIGHT:
				case StyleConstants.ALIGN_JUSTIFIED:
				default:
					writer.writeText( "</div>" );
			}
		}
		
		if( lastAlignment != newAlignment )
		{
			switch( newAlignment )
			{
				case StyleConstants.ALIGN_LEFT:
					writer.writeText( "<div>" );
					break;
				case StyleConstants.ALIGN_CENTER:
					writer.writeText( "<div align=\"center\">" );
					break;
				case StyleConstants.ALIGN_RIGHT:
					writer.writeText( "<div align=\"right\">" );
					break;
				case StyleConstants.ALIGN_JUSTIFIED:
					writer.writeText( "<div align=\"justified\">" );
					break;					
				default:
					writer.writeText( "<div>" );
			}
		}

		// One font tag carries only the face, color and size values that were flagged as set.
		if( newSize_Set || newColor_Set || newFont_Set )
		{
			writer.writeText( "<font" );
			
			if( newFont_Set )
			{
				writer.writeText( " face=\"" );
				writer.writeText( escapeAttribute( newFont ));
				writer.writeText( "\"" );
			}
			
			if( newColor_Set )
			{
				writer.writeText( " color=\"" );
				writer.writeText( toHexColor( newColor ));
				writer.writeText( "\"" );
			}
			
			if( newSize_Set ) 
			{
				writer.writeText( " size=\"" );
				writer.writeText( Integer.toString( newSize ));
				writer.writeText( "pt\"" );
			}
			writer.writeText( ">" );
		}

		if( !lastUnderline && underline ) writer.writeText( "<u>" );

		if( !lastItalic && italic ) writer.writeText( "<i>" );

		if( !lastBold && bold ) writer.writeText( "<b>" );
	}
	
	/**
	 * Returns null unchanged. Escapes the five markup-significant characters, so A&"B" becomes
	 * A&amp;&quot;B&quot;.
	 */
	private static String escapeAttribute( String s )
	{
		if( s == null ) return( s );
		StringBuffer b = new StringBuffer( s.length() );
		for( int i = 0; i < s.length(); i++ )
		{
			char c = s.charAt( i );
			switch( c )
			{
				case '&': b.append( "&amp;" ); break;
				case '<': b.append( "&lt;" ); break;
				case '>': b.append( "&gt;" ); break;
				case '"': b.append( "&quot;" ); break;
				case '\'': b.append( "&#39;" ); break;
				default: b.append( c );
			}
		}
		return( b.toString() );
	}
	
	/**
	 * Color(255, 0, 128) gives "#FF0080".
	 */
	private static String toHexColor( Color c )
	{
		String s = "#";
		s += toHexPair( c.getRed() );
		s += toHexPair( c.getGreen() );
		s += toHexPair( c.getBlue() );
		
		return( s );
	}
	
	/**
	 * If the run text starts with "objattph", only an image tag for the next inline part is
	 * written, and nothing is written if none is left. Otherwise the text is escaped, and line
	 * breaks and break markers become <br> tags.
	 */
	private void writeRange( final StyledDocument doc, int start, int end, TraceWriter writer )
	{
		try
		{
			StringBuffer buf = new StringBuffer();
			{
			    int initialBufLen = buf.length();
				String t = doc.getText( start, end - start );
				if (t.startsWith("objattph")) {
					app.document.AttachmentInfo imgSrc = layoutAndWait();
					if ( imgSrc !=null ) {
						buf.append("<img src=\"").append(escapeAttribute(imgSrc.contentId)).append("\">");
				 }
			 }
			 else {
				buf.append( t );
				//  Escape only the newly appended content.

				for( int i = (buf.length() - 1); i >= initialBufLen; i-- )
				{
					char c = buf.charAt( i );
					switch( c )
					{
					// This case is checked before the default branch, so the pound sign becomes
					// &pound; rather than a numeric reference.
					case '\u00A3':
						buf.replace( i, i + 1, "&pound;" );
						break;
					case '<':
						buf.replace( i, i + 1, "&lt;" );
						break;
					case '>':
						buf.replace( i, i + 1, "&gt;" );
						break;
					case '&':
						buf.replace( i, i + 1, "&amp;" );
						break;
					case '\t':
						buf.replace( i, i + 1, "&#09;" );
						break;
					case '"':
						buf.replace( i, i + 1, "&quot;" );
						break;
					case '\n':
						buf.replace( i, i + 1, "<br>\n" );
						break;
					case '$':
						// A '$' may be the last character of "$__BREAK__$". On a match the marker
						// is replaced and i moves to the marker's start, so the scan continues
						// before it. A lone '$' is left unchanged.
						i = this.replaceBreakMarker( buf, i, "$__BREAK__$", "<br>\n" );
						break;
					default:
						if (c >= 127)
						{
							// The number goes between "&#" and ";", so 'é' (233) gives "&#233;".
							buf.replace( i, i + 1, "&#;" );
							buf.insert( i + 2, Integer.toString( c ) );
						}
					}
				}
			 }
			}

			writer.write( buf.toString() );

		}
		catch( BadLocationException ex )
		{
			// On this exception the run's output is skipped and the exception is logged.
			jiLogManager.handleException( logKey, ex );
		}
	}

	/**
	 * These helpers are called with the empty default style, so a true result means the attribute
	 * holds a non-default value.
	 */
	public boolean fontSizeDiffers( AttributeSet a, AttributeSet b )
	{
		return( StyleConstants.getFontSize( a ) != StyleConstants.getFontSize( b ) );
	}
	
	public boolean foregroundDiffers( AttributeSet a, AttributeSet b )
	{
		return( !this.equalsNullSafe( StyleConstants.getForeground( a ), StyleConstants.getForeground( b ) ) );
	}
	
	public boolean fontFamilyDiffers( AttributeSet a, AttributeSet b )
	{
		return( !this.equalsNullSafe( StyleConstants.getFontFamily( a ), StyleConstants.getFontFamily( b ) ) );
	}
	
	/**
	 * Two nulls count as equal, and one null never equals a non-null value.
	 */
	private boolean equalsNullSafe( Object a, Object b )
	{
		if( a == null && b == null ) return( true );
		if( a == null || b == null ) return( false );
		return( a.equals( b ) );
	}


	/**
	 * A PrintWriter that also sends each string passed to write(String) to the converter's log,
	 * minus one trailing newline. The trace flag is read once, in the constructor.
	 */
	private class TraceWriter extends PrintWriter
	{
        boolean traceEnabled = false;

		public TraceWriter(OutputStream out)
		{
            super(out);
            this.traceEnabled = jiLogManager.isTrace( jiLogManager.TRACE_FILTER );
		}
		
		/**
		 * This overload passes data straight through without logging.
		 */
		public void write( String str, int off, int len )
		{
		    super.write( str, off, len );
		}
		
		/**
		 * Used for markup tags. It routes through write(String), so tags are traced as well.
		 */
		public void writeText( String str )
		{
			write( str );
		}

		
		public void write(String str)
		{
            if( this.traceEnabled )
			{
				if( str.endsWith( "\n" ) )
				{
					logFor( RtfToHtmlConverter.this, str.substring( 0, str.length() - 1 ) );
				}
				else
				{
					logFor( RtfToHtmlConverter.this, str );
				}
			}
			
			super.write( str );
		}

	}
	
	/**
	 * On the first call, collects the parts whose isAttachment() is false, in the order
	 * getAttachments(false) returns them. Each call hands out the next part, or null once all are
	 * used. If the lookup throws, the exception is logged and the list stays empty.
	 */
	private app.document.AttachmentInfo layoutAndWait()
	{
		app.document.AttachmentInfo result = null;
		if (images == null )
		{
			try
			{
				images = new ArrayList();
				app.document.AttachmentInfo [] sources = message.getAttachments(false);
				for (int i = 0; i<sources.length; i++)
				{
					if (!sources[i].isAttachment())
						images.add(sources[i]);
				}
			}
			catch(Exception e)
			{
				jiLogManager.handleException( logKey, e );
			}
		}

		if ( imageIndex < images.size() )
		{
			result = (app.document.AttachmentInfo)images.get(imageIndex++);
		}
		return result;
	}

     
    /**
     * posn is the index of the marker's last character, which the caller has already found to be
     * '$'. For "a$__BREAK__$b" with posn 11: start is 11-11+1=1, the middle characters match going
     * backward, and buf[1..11] becomes "<br>\n". The method then returns 1. On any mismatch it
     * returns posn and leaves the buffer unchanged.
     */
    private int replaceBreakMarker( StringBuffer buf, int posn, String marker, String replace )
    {
        int result = posn;
        
        int start = posn - marker.length() + 1;
        
        if( start < 0 || buf.charAt( start ) != marker.charAt( 0 ) )
        {
            return( result );
        }
        
        int iActual = posn - 1;
        for( int i = marker.length()-2;  i > 0; i-- )
        {
            if(marker.charAt( i ) != buf.charAt( iActual ) )
            {
                iActual = posn;
                break;
            }
            iActual--;
        }

        if( iActual != posn ) 
        {
            buf.replace( iActual, posn + 1, replace );
            result = iActual;
        }
        
        return( result );
    }

	/**
	 * Gives the inner TraceWriter a path to the converter's private log method.
	 */
	static void logFor( RtfToHtmlConverter converter, String txt )
	{
	    converter.log( txt );
	}
}
