/*
 * Turns a plain-text document into a raster page image in two phases. sizeImage or
 * sizeImageForComponent read the source in chunks through measureLines to find the line count,
 * widest line and pixel height, then size the PageImage. render copies the source to a temporary
 * file, decodes it, draws each line's glyphs into a byte row buffer, optionally rescales it with
 * scaleBitmap, and run-length encodes every pixel row into the ImageSource through emitRuns. Both
 * phases share the lazily built font metrics, the glyph cache and the scale factors. render reads
 * pixelWidth and pixelHeight as left by a sizing pass, and reset drops the font so the next
 * initFont rebuilds it.
 */
package app.decode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import app.awt.ItemList;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import ji.font.FontSettings;
import ji.font.FontSpec;
import ji.font.GlyphEntry;
import ji.font.GlyphMetrics;
import app.image.ImageSource;
import app.image.PageImage;
import app.io.DataSource;
import app.io.DocumentSource;
import app.io.EncodingStream;
import app.io.FileStreamAdapter;
import ji.res.MessageResources;
import app.util.AppUtil;
import app.util.ArrayUtil;
import app.util.Config;
import app.util.DocumentSettings;
import app.util.Platform;
import ji.v1event.ActivationListener;
import ji.v1event.Event;

import valritor.logging.jiLogManager;

/**
 * Each instance keeps its measurements, font, glyph cache and run buffers between calls, so one
 * instance serves one document at a time.
 */
public class TextRenderer
{
	/**
	 * Cleared at the start of every render and set by requestCancel; isCancelled reads it together
	 * with the application-wide cancel request.
	 */
	private ArrayUtil cancelFlag = new ArrayUtil( DocumentSettings.supportsEditing() );
	/**
	 * Chosen per render: true for images taller than 5000 rows, then replaced by what the
	 * destination reports in run mode 1. When true, emitRuns widens each row to int runs.
	 */
	private boolean wideMode = false;
	/**
	 * Scratch row of alternating run lengths, reused across emitRuns calls and grown in steps of
	 * twice the row width; reset sets it to null.
	 */
	private short[] runLengths = null;
	private int[] wideRunLengths = null;
	private int[] scratchTable = null;
	/**
	 * Bytes read per measuring pass; the buffer has three spare bytes beyond it so sentinel bytes
	 * can always follow the data.
	 */
	private int chunkSize = 5120;
	private byte[] chunkBuffer = new byte[ chunkSize + 3 ];
	/**
	 * Built once by initFont when null and kept until reset, so later font settings only apply
	 * after a reset.
	 */
	private GlyphMetrics font = null;
	private String settingsKey = null;
	private String text = null;
	/**
	 * Set by analyzeChars when the text has no carriage return, or carriage returns without any
	 * line feed. It switches readWrappedLine to readLine and changes how measureLines counts
	 * repeated carriage returns.
	 */
	private boolean singleLineMode = false;
	/**
	 * Lets sizeImage analyze the stream only once per instance, even when the analysis rejected
	 * the text.
	 */
	private boolean analyzed = false;
	private boolean dirty = false;
	private boolean padText = false;
	/**
	 * Widest line in character cells, a tab counting eight; render pads lines to this width when
	 * padding or right-to-left output is on.
	 */
	private int maxColumns = 0;
	/**
	 * Unscaled width of the widest measured line in pixels; render also uses it as the row stride
	 * of its glyph buffer.
	 */
	private int pixelWidth = 0;
	private int pixelHeight = 0;
	private double horizontalScale = 1.0;
	private double verticalScale = 1.0;
	/**
	 * Snapshot of horizontalScale taken on the first font build, after the smoothing factor;
	 * initFont restores from it on every rebuild.
	 */
	private Double fontHorizontalScale = null;
	private boolean measured = false;
	/**
	 * In this code marginLeft is a leading blank run on every row, marginTop a trailing blank run,
	 * marginRight the count of blank rows before the text and marginBottom the count after it.
	 */
	private int marginLeft = 0;
	private int marginTop = 0;
	private int marginRight = 0;
	private int marginBottom = 0;
	/**
	 * A nonzero fixedWidth makes the sizing methods use fixedWidth and fixedHeight instead of the
	 * measured extent.
	 */
	private int fixedWidth = 0;
	private int fixedHeight = 0;
	/**
	 * Extra width added past fixedWidth when scaled text overflows it; passed to the destination
	 * and to the pixel conversion as a horizontal shift.
	 */
	private int xOffset = 0;
	private FontSpec fontSpec = null;
	private int colorRgb;
	private String fontName = null;
	private String fontStyle = null;
	private int fontSize = -1;
	/**
	 * Distance between line tops; measuring derives lineGap from it and the font height.
	 */
	private int columnWidth = 0;
	private int lineGap = 0;
	/**
	 * Read by isPageBreak: positive marks every Nth line, negative marks every line not a multiple
	 * of the magnitude, zero marks none.
	 */
	private int pageInterval = 0;
	private int lineCount = 0;
	private int pageCount = 1;
	/**
	 * Characters in the line being measured; kept as a field so a line split across two chunks
	 * keeps counting.
	 */
	private int columnCount = 0;
	private int maxPixelWidth = 0;
	/**
	 * Running vertical position while measuring, carried across chunks so the last measureLines
	 * call returns the total height.
	 */
	private int pixelY = 0;
	private double extraScale = 0.0;
	private int targetSize = 0;
	/**
	 * Mode 1 sends run-length rows to the destination; any other value sends coloured pixel rows
	 * and calls finish at the end.
	 */
	private int renderMode = 1;
	/**
	 * Characters still expected from the temporary file; readWrappedLine decrements it and
	 * render's loop stops at zero.
	 */
	private long bytesLeft = 0;
	private boolean endOfInput = false;
	private boolean smoothing = true;
	/**
	 * Maps a line number as a decimal string to a PageSize whose width and height are scaled by
	 * pageScale and used as that line's x and y positions.
	 */
	private ItemList pageAttributes;
	private double pageScale = 1.0;
	/**
	 * Makes readWrappedLine prefix every returned line with one space.
	 */
	private boolean leadingSpace = true;
	/**
	 * Treatment of the first line: 1 reads and drops it, 2 drops it only when blank, 3 draws it
	 * into the rows before the body text.
	 */
	private int layoutMode = 0;
	private boolean keepEmptyLines = false;
	/**
	 * Maps a one-character string to its GlyphEntry; measureLines fills it with measureGlyph
	 * results and render with renderGlyph results.
	 */
	Hashtable glyphCache = new Hashtable();
	/**
	 * Columns written by the last renderChars call; render reads it when renderChars throws part
	 * way.
	 */
	private int bytesWritten = 0;
	
	/**
	 * Only stores settings; the font, measurements and image size come later from initFont and the
	 * sizing methods.
	 */
	public TextRenderer( String _$settingskeys, double _$hscale, double _$vscale, int _$targetsize, double _$extrascale, int _$rendermode, Color _$rgb, boolean _$leadingspace, int _$layout, boolean _$keepemptylines )
	{
		settingsKey = _$settingskeys;
		horizontalScale = _$hscale;
		verticalScale = _$vscale;
		targetSize = _$targetsize;
		extraScale = _$extrascale;
		renderMode = _$rendermode;
		leadingSpace = _$leadingspace;
		layoutMode = _$layout;
		keepEmptyLines = _$keepemptylines;
		
		// Without an explicit colour, the configured text colour for the settings key is used;
		// only pixel-row output uses it.
		if( _$rgb != null )
		{
			colorRgb = _$rgb.getRGB();
		}
		else
		{
			colorRgb = Config.getInstance( _$settingskeys ).getTextColor().getRGB();
		}
	}

	/**
	 * Only matters together with the SMOOTH_TEXT option; a font already built is kept, while
	 * measureLines and render re-read the flag per glyph.
	 */
	public void setSmoothing( boolean _$smoothing )
	{
		smoothing = _$smoothing;
	}

	/**
	 * A null argument leaves any earlier spec in place; the spec only takes effect the next time
	 * initFont builds a font.
	 */
	public void setFontSpec( FontSpec _$fontspec )
	{
		if( _$fontspec != null )
		{
			fontSpec = _$fontspec.copy();
		}
	}

	public String getFontName()
	{
		return fontName;
	}

	public String getFontStyle()
	{
		return fontStyle;
	}

	/**
	 * Stays -1 until initFont has built a font.
	 */
	public int getFontSize()
	{
		return fontSize;
	}

	public int getLineHeight()
	{
		// Returns 0 until initFont has built the metrics.
		if( font != null )
		{
			return font.getHeight();
		}

		return 0;
	}
	
	/**
	 * When true, render left-pads every line with spaces so all lines end at the maxColumns width.
	 */
	public void setPadText( boolean _$pad )
	{
		padText = _$pad;
	}

	/**
	 * A nonzero width fixes the image size in both sizing methods; a positive height also makes
	 * render add blank rows until its row counter reaches it.
	 */
	public void setFixedSize( int _$width, int _$height )
	{
		fixedWidth = _$width;
		fixedHeight = _$height;
	}

	public void setMargins( int _$left, int _$top, int _$right, int _$bottom )
	{
		// Negative values clamp to zero so they never shrink the image or yield negative run
		// lengths.
		marginLeft = Math.max( _$left, 0 );
		marginTop = Math.max( _$top, 0 );
		marginRight = Math.max( _$right, 0 );
		marginBottom = Math.max( _$bottom, 0 );
	}
	
	public void setColumnLayout( int _$width, int _$interval )
	{
		// Negative widths clamp to zero, which gives a line gap of zero; the interval is kept as
		// given because its sign selects the page break rule in isPageBreak.
		columnWidth = Math.max( _$width, 0 );
		pageInterval = _$interval;
	}
	
	public void setPageAttributes( ItemList _$list, double _$scale )
	{
		// The list is kept by reference, so later changes to it show up in the next measuring or
		// rendering pass.
		pageAttributes = _$list;
		pageScale = _$scale;
	}
	
    /**
     * Samples at most the first 20480 bytes from the start of the source, decodes them with the
     * platform default charset, and stores the result in text before handing its chars to
     * analyzeChars. Any exception during seek, read or decoding returns false and leaves text
     * empty.
     */
    public final boolean analyzeStream( DocumentSource _$in )
    {
        text = "";
        boolean success = false;

        try
        {
			_$in.seek( 0 );
            // A source shorter than the sample size is read whole; the length is cast to int
            // before the comparison.
            byte[] buf = new byte[ Math.min( 20480, (int)_$in.getLength() ) ];
			_$in.readFully( buf );
            text = new String( buf );
      		success = analyzeChars( text.toCharArray(), text.length() );
        }
        catch( Exception e )
        {
			success = false;
        }
        
        return success;
    }
	
    /**
     * Scans the chars once, counting control characters below 32 other than CR, LF and NUL, and
     * noting whether any CR or LF occurs. Only text containing both line break kinds keeps
     * multi-line mode; this method can set singleLineMode but never clears it. Any exception makes
     * the result false.
     */
    public final boolean analyzeChars( char[] _$in, int _$numbytesinchars )
	{
		boolean success = true;

		try
		{
			int numnonprintable = 0;
			int nref = 0;
			boolean oref = false;
			
			for( int i = 0; i < _$numbytesinchars; i++ )
			{
				if( _$in[ i ] < 32 && _$in[ i ] != '\n' && _$in[ i ] != '\r' && _$in[ i ] != 0 )
				{
					numnonprintable++;
				}

		      if( _$in[ i ] == '\r' )
		          nref++;

		      if( _$in[ i ] == '\n' )
		          oref = true;
			}

	      // For example "a\r\nb" has one CR and an LF so it stays multi-line, while "a\nb" or
	      // "a\rb" switch to single-line reading.
	      if( nref == 0 )
	      {
	  	      singleLineMode = true;
	      }
	      else
	          if( !oref )
	           	singleLineMode = true;
	      
			analyzed = true;
			
			// more than a third control characters means this is not plain text
			if( numnonprintable > _$numbytesinchars / 3 )
			{
				success = false;
			}
		}
		catch( Exception e )
		{
			success = false;
		}

		return success;
	}
	
    /**
     * Returns null when there is no component or it cannot provide a Graphics; every caller only
     * tests the result for null to decide whether to measure or draw.
     */
    private final Graphics getGraphicsCopy( Component _$c )
    {
        Graphics g = null;
        
        if( _$c != null )
        {
            g = _$c.getGraphics();
        }
        
        if( g != null )
        {
        	Graphics copy = g.create();
        	g.dispose();
        	copy.dispose();
        	return copy;
        }

        return g;
    }
	
    /**
     * Measures the whole source, or one form-feed page of each chunk when paginating, and stores
     * the unscaled extent in pixelWidth, pixelHeight, maxColumns and lineCount. It then sizes the
     * image from fixedWidth and fixedHeight, or from the margins and scales, growing the image
     * only when too small unless _$forcesmart. Exceptions are logged, and the image is still sized
     * from whatever was measured.
     */
    public final void sizeImage( PageImage _$image, DocumentSource _$in, DocumentPanel _$c, ActivationListener _$al, boolean _$forcesmart, int _$startcolumn, boolean _$paginate, boolean _$pagepadding )
    {
        try
        {
       		_$in.seek( 0 );

      		if( !analyzed )
      		{
      			// analyzeStream reads from the start, which is why the stream is rewound again
      			// before measuring.
      			analyzeStream( _$in );
      		}
      		
        	Graphics g = getGraphicsCopy( _$c );

            // Without a drawable component measuring only happens in trace mode; otherwise the
            // earlier pixel sizes are kept and only the image sizing below runs.
            if( g != null || AppUtil.isTrace() )
            {
            	initFont( _$c, _$al );
     			_$in.seek( 0 );
            
            	int numbytesinfile = (int)_$in.getLength();
                int bytesreadsofar = 0;
                int bytesread = 0;
                int letterHeight = 0;
                int maxBytesUsed = 0;
                pixelWidth = 0;
                letterHeight = font.getHeight();
                pixelHeight = letterHeight;
                maxColumns = 0;
                
                // lineGap is the space left between line tops after the font height. For example a
                // columnWidth of 40 with a 30 pixel font gives 10, while 1230 gives 1200, which
                // the next step divides by 600 to 2.
                if( columnWidth > 0 )
                {
                	lineGap = Math.max( columnWidth - font.getHeight(), 0 );
                }
                else
                {
                	lineGap = 0;
                }
                
                if( lineGap > 200 )
                {
                	lineGap = lineGap / 600;
                }

                // Gaps between 101 and 200, and any that stay above 100, are dropped; for example
                // 150 minus 30 gives 120, which becomes 0.
                if( lineGap > 100 )
                {
                	lineGap = 0;
                }
                
                // All running counters are reset here because measureLines keeps adding to them
                // across chunks.
                columnCount = 0;
                maxPixelWidth = 0;
                pixelY = 0;
                lineCount = 0;
                pageCount = 1;
                
                while( bytesreadsofar < numbytesinfile )
                {
                	try
                    {
                		bytesread = _$in.read( chunkBuffer, 0, chunkSize );
                		
                 		// A read of zero or less ends the loop even when fewer bytes came than the
                 		// reported length.
                 		if( bytesread <= 0 )
                 		{
                 			break;
                 		}

                 		if( bytesread < chunkBuffer.length )
                		{
                 			// printable sentinel bytes behind the chunk
                			for( int i = 0; i < 3; i++ )
                			{
                				chunkBuffer[ bytesread + i ] = 'A';
                			}
                		}
                 		
                        // Each call continues from the previous chunk's counters, so pixelHeight
                        // takes the latest height rather than a maximum.
                        Dimension d = measureLines( _$c, bytesread, font.getWidth(), font.getHeight(), _$startcolumn, _$paginate );
                        pixelWidth = Math.max( pixelWidth, d.width );
                        pixelHeight = d.height;
                        bytesreadsofar += bytesread;
                    }
                    catch( Exception e )
                    {
              			jiLogManager.handleException( settingsKey, e );
              			break;
                    }
                }
 
             	// After the loop columnCount holds the characters of a final line with no line
             	// break, which pixelY has not counted yet, so one more line height is added.
             	if( columnCount > 1 )
                {
                	pixelHeight += font.getHeight();
                }

              	// Keeps the width at least two character widths, since maxBytesUsed stays 0 in
              	// this method.
              	pixelWidth = Math.max( pixelWidth, maxBytesUsed + ( 2 * font.getWidth() ) );
                measured = true;
            }
        }
        catch( Exception e )
        {
            jiLogManager.handleException( settingsKey, e );
        }
                 
        if( _$image != null )
        {
            if( fixedWidth != 0 )
            {
              	// With page padding off, xOffset is how far the scaled text overflows the fixed
              	// width. For example marginLeft 10, pixelWidth 500, horizontalScale 0.5 and
              	// fixedWidth 200 give 10 + 250 - 200 = 60, so the image becomes 260 wide.
              	if( !_$pagepadding )
              	{
              		xOffset = Math.max( marginLeft + (int)Math.ceil( pixelWidth * horizontalScale ) - fixedWidth, 0 );
            	}
              	
               	_$image.setWidth( fixedWidth + xOffset );
               	_$image.setHeight( fixedHeight );
            }
            else
            {
                // Width adds marginLeft and marginTop because both become horizontal runs in
                // emitRuns; height adds marginRight and marginBottom, the blank rows before and
                // after the text.
                int i = marginLeft + marginTop + (int)( pixelWidth * horizontalScale );
                int j = marginRight + marginBottom + (int)( pixelHeight * verticalScale );
                double d = 1.0;
                
                if( _$forcesmart || _$image.getWidth() < i )
                {
                    int k = _$image.getWidth();
                    _$image.setWidth( i );
                    // With proportional scaling the height grows by the same ratio as the width:
                    // 400 wide growing to 600 gives 1.5, so a 300 row image becomes 450 unless the
                    // text needs more rows.
                    if( _$c.hasFlag( DocumentFlags.SCALE_PROPORTIONAL ) )
                        d = (double)i / (double)k;
                }
                               
                if( _$forcesmart || _$image.getHeight() < j || d != 1.0 )
                {
                    // The ratio-scaled height is used unless it is still below what the text
                    // needs.
                    int l = (int)( _$image.getHeight() * d );
                    if( l < j )
                        _$image.setHeight( j );
                    else
                        _$image.setHeight( l );
                }
            }
        }
    }
    
	/**
	 * Like sizeImage, but when both _$cols and _$rows are positive it sizes directly from them
	 * without reading the source: _$cols gives the height in lines and _$rows the width in
	 * character cells. Otherwise it measures the whole source unpaginated and uses the measured
	 * value for any axis given as zero or less. The image size is always overwritten and xOffset
	 * is not used.
	 */
	public final void sizeImageForComponent( PageImage _$image, DocumentSource _$in, Component _$c, ActivationListener _$al, int _$cols, int _$rows )
	{
	    try
	    {
	    	Graphics g = getGraphicsCopy( _$c );

	      	if( g != null )
	      	{
	      		initFont( _$c, _$al );
	        	pixelWidth = 0;
	        	pixelHeight = font.getHeight();

	        	if( columnWidth > 0 )
	        	{
	        		lineGap = Math.max( columnWidth - font.getHeight(), 0 );
	        	}
	        	else
	        	{
	        		lineGap = 0;
	        	}

	        	if( lineGap > 200 )
	        	{
	        		lineGap = lineGap / 600;
	        	}

	        	if( lineGap > 100 )
	        	{
	        		lineGap = 0;
	        	}

	        	int linegap = Math.max( 1, lineGap );
	        	int rowspan = _$cols * ( font.getHeight() + linegap );
	        	columnCount = 0;
	        	maxPixelWidth = 0;
	        	pixelY = 0;
	        	lineCount = 0;
	        	pageCount = 1;
	        	Dimension d;

	        	// Both counts positive: the fixed grid decides the size, the source is not read,
	        	// and maxColumns and lineCount keep their earlier values.
	        	if( _$rows > 0 && _$cols > 0 )
	        	{
		     	    d = fixedDimension( _$c, font.getWidth(), font.getHeight(), _$cols, _$rows, 0, 0 );
		        }
		     	else
		     	{
			   		_$in.seek( 0 );

			   		int numbytesinfile = (int)_$in.getLength();
		            int bytesreadsofar = 0;
		            int bytesread = 0;
		            int letterHeight = 0;

		            letterHeight = font.getHeight();
		            pixelWidth = 0;
		            pixelHeight = letterHeight;
		            maxColumns = 0;

		           	if( columnWidth > 0 )
		           	{
		           		lineGap = Math.max( columnWidth - font.getHeight(), 0 );
		           	}
		           	else
		           	{
		           		lineGap = 0;
		           	}
		                
		           	if( lineGap > 200 )
		           	{
		           		lineGap = lineGap / 600;
		           	}

		           	if( lineGap > 100 )
		           	{
		           		lineGap = 0;
		           	}

		           	columnCount = 0;
		           	maxPixelWidth = 0;
		           	pixelY = 0;
		           	lineCount = 0;
		           	pageCount = 1;

		           	while( bytesreadsofar < numbytesinfile )
		           	{
		           		try
		           		{
		                    bytesread = _$in.read( chunkBuffer, 0, chunkSize );
		                    		
		                    if( bytesread < chunkBuffer.length )
		                    {
		                    	for( int i = 0; i < 3; i++ )
		                    	{
		                    		chunkBuffer[ bytesread + i ] = 'A';
		                    	}
		                    }
		 
		                    Dimension part = measureLines( _$c, bytesread, font.getWidth(), font.getHeight(), 0, false );
		                    pixelWidth = Math.max( pixelWidth, part.width );
		                    pixelHeight = part.height;
		                    bytesreadsofar += bytesread;
		           		}
		           		catch( Exception e )
		           		{
		                   	jiLogManager.handleException( settingsKey, e );
		           		}
		           	}

		           	// The measured height and width fill in whichever of _$cols or _$rows is not
		           	// positive.
		           	d = fixedDimension( _$c, font.getWidth(), font.getHeight(), _$cols, _$rows, pixelHeight, pixelWidth );
		     	}

		     	pixelWidth = Math.max( pixelWidth, d.width );
		     	pixelHeight = d.height;
		        
		     	// Same adjustment as in sizeImage for a final unterminated line of more than one
		     	// character.
		     	if( columnCount > 1 )
		     	{
		     		pixelHeight += font.getHeight();
		     	}

		     	measured = true;
	      	}
	    }
	    catch( Exception e )
	    {
	        jiLogManager.handleException( settingsKey, e );
	    }
	    
	    if( _$image != null )
	    {
	        // The fixed size is applied without any overflow offset, unlike sizeImage.
	        if( fixedWidth != 0 )
	        {
	        	_$image.setWidth( fixedWidth );
	        	_$image.setHeight( fixedHeight );
	        }
	        else
	        {
	            int i = marginLeft + marginTop + (int)( pixelWidth * horizontalScale );
	            int j = marginRight + marginBottom + (int)( pixelHeight * verticalScale );
	            _$image.setWidth( i );
	            _$image.setHeight( j );
	        }
	    }
	}
	
	/**
	 * Counts line breaks plus one for each measured chunk, since measureLines adds one at its end.
	 */
	public final int getLineCount()
	{
		return lineCount;
	} 

    /**
     * Walks the bytes of chunkBuffer, advancing a pixel x position per character and the field
     * pixelY per line break. Widths come from the glyph cache or the font, with 4 pixels taken off
     * each glyph. maxPixelWidth keeps the widest line plus two cells of margin. Counters persist
     * in fields between calls, so chunks must be passed in stream order. Returns the widest line
     * so far and the height, at least one letter high.
     */
    private final Dimension measureLines( Component _$c, int _$numbytes, int _$letterwidth, int _$letterheight, int _$startcolumn, boolean _$paginate )
    {
        int rowadded = 0;

        try
        {
            // A cell is the letter width plus 5; tabs and positioned lines are measured in these
            // cells.
            int width = 5 + _$letterwidth;
            int linegap = Math.max( 1, lineGap );
            int visualchar = 0;

            // A PageSize entry for the current line number moves the line to an absolute x and y,
            // and the column count is derived from x in cells.
            if( pageAttributes != null )
            {
            	PageSize ps = (PageSize)pageAttributes.get( String.valueOf( lineCount ) );
            	
            	if( ps != null )
            	{
            		visualchar = (int)( ps.getWidth() * pageScale );
            		columnCount = visualchar / width;
            		pixelY = (int)( ps.getHeight() * pageScale );
            	}
            }
            
            int startindex = 0;
            int endindex = _$numbytes;
            
            // If the requested page never starts in this chunk, startindex stays 0 and endindex
            // stays at the chunk length, so the whole chunk is measured.
            if( _$paginate )
            {
            	// limit the scan to the requested form-feed separated page
            	int currentpage = 1;
            	boolean startset = false;
            	
            	for( int i = 0; i < _$numbytes; i++ )
            	{
            		if( !startset && currentpage == _$startcolumn && chunkBuffer[ i ] != 12 )
            		{
            			startindex = i;
            			startset = true;
            		}
            		
            		if( currentpage == _$startcolumn && chunkBuffer[ i ] != 12 )
            		{
            			endindex = i;
            		}
            		
            		if( chunkBuffer[ i ] == 12 )
            		{
            			if( startset )
            			{
            				break;
            			}
            			
            			currentpage++;
            		}
            	}
            }
            
            boolean isrowempty = true;
            
            for( int i = startindex; i < endindex; i++ )
            {
            	try
            	{
                    if( _$paginate && chunkBuffer[ i ] == 12 )
                    {
                    	pageCount++;
                    }
                    
                    if( chunkBuffer[ i ] == '\r' || chunkBuffer[ i ] == '\n' )
                    {
                        // With SKIP_BLANK_LINES on, blank or whitespace-only lines do not affect
                        // the widest line but still advance y and the line count.
                        if( isrowempty && DocumentSettings.getBooleanSetting( DocumentFlags.SKIP_BLANK_LINES, settingsKey ) )
                        {
                        }
                        else
                        {
                            maxColumns = Math.max( maxColumns, columnCount );
                            maxPixelWidth = Math.max( maxPixelWidth, visualchar + ( 2 * width ) );
                        }

                        columnCount = 0;
                        visualchar = 0;
                        pixelY += _$letterheight + linegap;
                        rowadded++;
                        lineCount++;
                        
                        if( pageAttributes != null )
                        {
                        	PageSize ps = (PageSize)pageAttributes.get( String.valueOf( lineCount ) );
                        	
                        	if( ps != null )
                        	{
                        		visualchar = (int)( ps.getWidth() * pageScale );
                        		columnCount = visualchar / width;
                         		pixelY = (int)( ps.getHeight() * pageScale );
                        	}
                        }
                       
                        // The three sentinel bytes after the data stop the carriage return loop
                        // and keep the reads at i + 1 inside the buffer.
                        if( i < _$numbytes - 1 )
                        {
                        	while( chunkBuffer[ i + 1 ] == '\r' )
                        	{
                        		i++;
                        		
                        		// In single-line mode each further CR is one more empty line:
                        		// "a\r\rb" counts two breaks. In multi-line mode "a\r\r\nb" is one
                        		// break, since the extra CR and the LF are consumed.
                        		if( singleLineMode )
                        		{
                        			lineCount++;
                        			pixelY += _$letterheight + linegap;
                        		}
                        	}
                        	
                        	if( !singleLineMode && chunkBuffer[ i + 1 ] == '\n' )
                        	{    	
                        		i++;
                        	}
                        }

                        isrowempty = true;
                    }
                    else
                    {
                        // Tabs advance eight cells in both pixels and columns; control bytes other
                        // than tab and line breaks add nothing.
                        if( chunkBuffer[ i ] == 9 )
                        {
                            visualchar += 8 * width;
                            columnCount += 8;
                        }
                        else if( ( chunkBuffer[ i ] & 0xFF ) >= 32 )
                        {
                            if( ( chunkBuffer[ i ] & 0xFF ) > 32 )
                            {
                            	isrowempty = false;
                            }

                            if( DocumentFlags.forKey( settingsKey ).getBoolOption( DocumentFlags.SMOOTH_TEXT ) && smoothing )
                            {
                            	GlyphEntry bName = null;
                            	
                            	// Spaces skip the lookup, so with smoothing each space adds a flat
                            	// 28 pixels, as does any glyph measureGlyph cannot return.
                            	if( ( chunkBuffer[ i ] & 0xFF ) != 32 )
                            	{ 
            						String keystring = "" + (char)( chunkBuffer[ i ] & 0xFF );
		   		    				bName = (GlyphEntry)glyphCache.get( keystring );
		   		    				
		     		                if( bName == null )
		     		                {
		     		                	bName = font.measureGlyph( _$c, keystring, false, false, null );
		     		                
		     		                	if( bName != null )
		     		                	{
		     		                		glyphCache.put( keystring, bName );
		     		                	}
		                      		}
                            	}
		                       
                                if( bName != null )
                                {
                                    visualchar += bName.width - 4;
                                }
                                else
                                {
                                    visualchar += 28;
                                }
                            }
                            else
                            {
                            	// Without smoothing the width comes straight from the font each
                            	// time and is not cached.
                            	visualchar += font.charWidth( _$c, "" + (char)( chunkBuffer[ i ] & 0xFF ), false, null ) - 4;
                            }
                            
                            columnCount++;
                        }

                        maxColumns = Math.max( maxColumns, columnCount );
                    }
                }
                catch( Exception e )
                {
                    jiLogManager.handleException( settingsKey, e );
                }
            }

            // Accounts for the last line of the chunk, which has no line break to trigger the
            // width update above.
            if( isrowempty && DocumentSettings.getBooleanSetting( DocumentFlags.SKIP_BLANK_LINES, settingsKey ) )
            {
            }
            else
            {
            	maxPixelWidth = Math.max( maxPixelWidth, visualchar + ( 2 * width ) );
            }
        }
        catch( Exception e )
        {
            jiLogManager.handleException( settingsKey, e );
        }
            
        lineCount++;
            
        return new Dimension( maxPixelWidth, Math.max( pixelY, _$letterheight ) );
    }
    
    /**
     * Computes a size from a grid instead of the text. With _$cols positive the height is _$cols
     * lines of letter height plus lineGap, for example 50 * (20 + 2) = 1100. With _$rows positive
     * the width is one cell less than _$rows cells, for example (80 - 1) * (10 + 5) = 1185. A
     * non-positive count takes the measured value passed in. Also writes pixelY and maxPixelWidth.
     */
    private final Dimension fixedDimension( Component _$c, int _$letterwidth, int _$letterheight, int _$cols, int _$rows, int _$pixelheight, int _$pixelwidth )
    {
        try
        {
            int width = 5 + _$letterwidth;
            
            if( _$cols > 0 )
            {
                pixelY = _$cols * ( _$letterheight + lineGap );
            }
            else
            {
            	pixelY = _$pixelheight;
            }
            
            if( _$rows > 0 )
            {
                maxPixelWidth = ( _$rows * width ) - width;
            }
            else
            {
            	maxPixelWidth = _$pixelwidth;
            }
         }
         catch( Exception e )
         {
              jiLogManager.handleException( settingsKey, e );
         }
            
         return new Dimension( maxPixelWidth, pixelY );
    }

    public int getMaxColumns()
    {
    	return maxColumns;
    }

    /**
     * Builds the font metrics only when none exist; later calls return at once. With smoothing it
     * first tries a bold AWT font from the default family when the platform and font allow, then
     * creates a default FontSpec if none was set, builds the metrics, copies name, style and size
     * from FontSettings, and derives the scale factors. Exceptions are logged and leave font null.
     */
    private final void initFont( Component _$c, ActivationListener _$al )
    {
        try
        {
        	if( font == null )
        	{
        		Font renderFont = null;

        		if( DocumentFlags.forKey( settingsKey ).getBoolOption( DocumentFlags.SMOOTH_TEXT ) && Platform.supportsFontRendering() && smoothing && FontSettings.isInstalled( FontSettings.defaultFont ) )
        		{
      		    	// Font.PLAIN is 0, so the combined style is bold.
      		    	renderFont = FontSettings.createFont( FontSettings.resolveFamily( _$c, FontSettings.defaultFont, _$al, settingsKey, jiLogManager.isTrace( jiLogManager.TRACE_FILTER ) ), Font.PLAIN | Font.BOLD, FontSettings.defaultSize, _$c, settingsKey, jiLogManager.isTrace( jiLogManager.TRACE_FILTER ) );

        			if( renderFont != null )
        			{
            			fontName = renderFont.getName();
        			}
        		}

    			// Only a default spec created here applies the 0.6 narrowing; a spec from
    			// setFontSpec keeps horizontalScale unchanged.
    			if( fontSpec == null )
    			{
    	    		if( DocumentFlags.forKey( settingsKey ).getBoolOption( DocumentFlags.SMOOTH_TEXT ) && smoothing )
    	    		{
    	    			fontSpec = FontSettings.createSpec( renderFont, FontSettings.smoothFontFor( settingsKey, FontSettings.defaultFont ), smoothing, settingsKey );
    	    			horizontalScale *= 0.6;
    	    		}
    	    		else
    	    		{
    	    			fontSpec = FontSettings.createSpec( renderFont, FontSettings.defaultFont, false, settingsKey );
    	    		}
    			}

    			font = FontSettings.createMetrics( _$c, _$al, settingsKey, fontSpec, 1.0, DocumentFlags.forKey( settingsKey ).getBoolOption( DocumentFlags.SMOOTH_TEXT ) && smoothing );

        		// Style, size and, when no AWT font was made, name are read from FontSettings
        		// right after createMetrics.
        		fontStyle = FontSettings.lastStyle();

        		if( renderFont == null )
        		{
        			fontName = FontSettings.lastName();
        		}
  		    	
        		fontSize = FontSettings.lastSize();

    			// Smoothed text is drawn antialiased rather than monochrome.
    			if( DocumentFlags.forKey( settingsKey ).getBoolOption( DocumentFlags.SMOOTH_TEXT ) && smoothing )
    			{
    				font.setMonochrome( false );
    				font.setAntialiased( true );
    			}

    			// targetSize replaces verticalScale with targetSize / line height and multiplies
    			// horizontalScale by it. A target of 12 on a 24 pixel font gives 0.5, and with
    			// smoothing horizontalScale becomes 1.0 * 0.6 * 0.5 = 0.3, or 0.2835 with
    			// NARROW_SMOOTH_TEXT. horizontalScale is first restored to its value from the
    			// first font build, so the factor does not compound after reset.
    			if( fontHorizontalScale == null )
    			{
    				fontHorizontalScale = Double.valueOf( horizontalScale );
    			}

    			horizontalScale = fontHorizontalScale.doubleValue();

    			if( targetSize > 0 )
    			{
        			verticalScale = targetSize / (double)font.getHeight();
        			horizontalScale *= verticalScale;

        			if( DocumentFlags.forKey( settingsKey ).getBoolOption( DocumentFlags.NARROW_SMOOTH_TEXT ) && DocumentFlags.forKey( settingsKey ).getBoolOption( DocumentFlags.SMOOTH_TEXT ) && smoothing )
        			{
        				horizontalScale *= 0.945;
        			}

        			// The extra factor stretches only the vertical scale, after horizontalScale
        			// was derived from the plain target ratio.
        			if( extraScale > 0.0 )
        			{
        				verticalScale *= extraScale;
        			}
    			}
         	}

        }
        catch( Exception e )
        {
        	jiLogManager.handleException( settingsKey, e );
        }
    }

    /**
     * Draws the printable chars of one line into _$buffer, each glyph's rows placed at the current
     * column on rows of stride pixelWidth, advancing letterWidth - 4 columns per glyph. Returns
     * the columns written. Characters below 32 are skipped with no width. On an exception the
     * partial count stays in bytesWritten, and the method either rethrows or returns -1.
     */
    private int renderChars( byte[] _$buffer, char[] _$chars, DocumentPanel _$c, ActivationListener _$al, boolean _$throwinitialexcept ) throws Exception
    {
    	try
    	{
    		int letterHeight = 0;
    		GlyphEntry bName = null;

    		bytesWritten = 0;
    		letterHeight = font.getHeight();

    		int numcharinrecord = _$chars.length;

    		for( int i = 0; i < numcharinrecord; i++ )
    		{
    			char charAt = 0;
    			int letterWidth = 0;

    			if( i >= numcharinrecord )
    			{
    				charAt = ' ';
    			}
    			else
    			{
    				charAt = _$chars[ i ];
    			}

    			if( charAt >= 32 )
    			{
    				letterWidth = font.charWidth( _$c, "" + charAt, false, _$al );
    				bName = null;
    				String keystring = null;

    				// With smoothing, rendered glyphs are cached per character; without it every
    				// char is rendered again.
    				if( DocumentFlags.forKey( settingsKey ).getBoolOption( DocumentFlags.SMOOTH_TEXT ) && smoothing )
    				{
    					keystring = "" + charAt;
    					bName = (GlyphEntry)glyphCache.get( keystring );

    					// cached entries without any bitmap are rebuilt
    					if( bName != null && bName.bitmap == null && bName.pixels == null )
    					{
    						glyphCache.remove( keystring );
    						bName = null;
    					}

    					if( bName == null )
    					{
    						bName = font.renderGlyph( _$c, keystring, DocumentFlags.forKey( settingsKey ).getBoolOption( DocumentFlags.SMOOTH_TEXT ) && smoothing, false, false, false, _$al );

    						if( bName != null )
    						{
    							glyphCache.put( keystring, bName );
    						}
    					}
    				}
    				else
    				{
    					bName = font.renderGlyph( _$c, "" + charAt, DocumentFlags.forKey( settingsKey ).getBoolOption( DocumentFlags.SMOOTH_TEXT ) && smoothing, false, false, false, _$al );
    				}

    				// Bitmap rows are copied up to their own length; the pixels array is read as
    				// one row of letterWidth bytes per line.
    				if( bName.bitmap != null )
    				{
    					try
    					{
    						for( int y = 0; y < letterHeight; y++ )
    						{
    							int z = y * pixelWidth;

    							byte aByte[] = bName.bitmap.getRow( y );

    							for( int x = 0; x < letterWidth - 4; x++ )
    							{
    								if( x < aByte.length )
    								{
    									_$buffer[ bytesWritten + x + z ] = aByte[ x ];
    								}
    							}
    						}
    					}
    					catch( Exception e )
    					{
    						e.printStackTrace();
    					}
    				}
    				else
    				{
    					try
    					{
    						byte abyte0[] = bName.pixels;

    						for( int y = 0; y < letterHeight; y++ )
    						{
    							int z = y * pixelWidth;
    							int offset = y * letterWidth;

    							for( int x = 0; x < letterWidth - 4; x++ )
    							{
    								_$buffer[ bytesWritten + x + z ] = abyte0[ offset + x ];
    							}
    						}
    					}
    					catch( Exception e )
    					{
    						e.printStackTrace();
    					}
    				}

    				// The four columns cut from each glyph's advance match the 4 pixels
    				// measureLines subtracts, keeping measuring and drawing in step.
    				bytesWritten += letterWidth - 4;
    			}
    		}
    	}
    	catch( Exception e )
    	{
    		jiLogManager.handleException( settingsKey, e );

    		if( _$throwinitialexcept )
    		{
    			throw e;
    		}
    		else
    		{
    			return -1;
    		}
    	}

    	return bytesWritten;
    }

	/**
	 * Fills the ScaleMap index tables, each only once while null, so the sizes from the first call
	 * stay for the life of the map. Shrinking rows map forward: every source row r writes target
	 * row floor(r * verticalScale), so at 0.5 rows 0 and 1 both land on row 0. Growing rows map
	 * backward: target row t reads source row floor(t / verticalScale). Columns follow the same
	 * pattern, with shrunken columns clamped to the last buffer column. Exceptions are ignored and
	 * leave tables partly built.
	 */
	private void buildScaleTables( ScaleMap map, int _$bufferwidth, int _$rowheight )
    {
        int letterHeight = font.getHeight();
        
        // At scale 1.0 in both directions no tables are built, and scaleBitmap passes the source
        // through.
        if( horizontalScale != 1.0 || verticalScale != 1.0 )
        {
        	try
        	{
            if( verticalScale < 1.0 )
            {
                if( map.targetRowOffsets == null )
                {
                	map.targetRowOffsets = new int[ letterHeight ];
                	map.sourceRowOffsets = new int[ letterHeight ];
                	int lastrow = letterHeight - 1;

                	for( int row = 0; row < letterHeight; row++ )
                    {
                		map.targetRowOffsets[ row ] = (int)( row * verticalScale ) * _$bufferwidth;
                		map.sourceRowOffsets[ row ] = row * pixelWidth;
                    }
                }

                if( horizontalScale < 1.0 )
                {
                    if( map.reducedColumnMap == null )
                    {
                    	map.reducedColumnMap = new int[ pixelWidth ];
                        int lastcolumn = _$bufferwidth - 1;
                        
                        for( int col = 0; col < pixelWidth; col++ )
                        {
                        	// For example at 0.5 source columns 0 and 1 map to target column 0,
                        	// and no index goes past _$bufferwidth - 1.
                        	map.reducedColumnMap[ col ] = Math.min( (int)( col * horizontalScale ), lastcolumn );
                        }
                     }
                }
                else
                if( map.columnMap == null )
                {
                	map.columnMap = new int[ _$bufferwidth ];
                    int lastcolumn = _$bufferwidth - 1;

                    for( int col = 0; col < _$bufferwidth; col++ )
                    {
                    	// For example at 2.0 target columns 0 and 1 both read source column 0.
                    	map.columnMap[ col ] = (int)( col / horizontalScale );
                    }
                }
            }
            else
            {
                if( map.targetRowOffsets == null )
                {
                	map.targetRowOffsets = new int[ _$rowheight ];
                	map.sourceRowOffsets = new int[ _$rowheight ];
                    int lastrow = _$rowheight - 1;

                    for( int row = 0; row < _$rowheight; row++ ) 
                    {
                    	map.targetRowOffsets[ row ] = row * _$bufferwidth;
                    	map.sourceRowOffsets[ row ] = (int)( row / verticalScale ) * pixelWidth;
                    }
                }
                  
                if( horizontalScale < 1.0 )
                {
                    if( map.reducedColumnMap == null )
                    {
                    	map.reducedColumnMap = new int[ pixelWidth ];
                        int lastcolumn = _$bufferwidth - 1;
                        
                        for( int k = 0; k < pixelWidth; k++ )
                        {
                        	map.reducedColumnMap[ k ] = Math.min( (int)( k * horizontalScale ), lastcolumn );
                        }
                    }
                }
                else
                {
                    if( map.columnMap == null )
                    {
                    	map.columnMap = new int[ _$bufferwidth ];
                        int lastcolumn = _$bufferwidth - 1;

                        for( int col = 0; col < _$bufferwidth; col++ )
                        {
                        	map.columnMap[ col ] = (int)( col / horizontalScale );
                        }
                    }
                }
            }
        	} catch (Exception e) {}
        }
    }

    /**
     * Returns the source buffer itself when both scales are 1.0. Otherwise each mapped source byte
     * is ORed into the target, allocating _$rowscansize * _$rowheight bytes when no target is
     * given. Because of the OR, the target must be all zero before each call, which render does by
     * copying zeros into it after every line. The source is read with stride pixelWidth and the
     * target is written with stride _$rowscansize.
     */
    private byte[] scaleBitmap( byte[] _$targetarray, byte[] _$sourcearray, int _$rowscansize, int _$rowheight, ScaleMap _$table )
    {
        int letterHeight = font.getHeight();
        buildScaleTables( _$table, _$rowscansize, _$rowheight );

        if( horizontalScale == 1.0 && verticalScale == 1.0 )
        {
            _$targetarray = _$sourcearray;
        }
        else
        {
        	if( _$targetarray == null )
        	{
        		_$targetarray = new byte[ _$rowscansize * _$rowheight ];
        	}

        	try
        	{
            // With vertical shrinking the loops run over source rows, since several of them OR
            // into one target row; otherwise they run over target rows.
            if( verticalScale < 1.0 )
            {
                if( horizontalScale < 1.0 )
                {
                    for( int row = 0; row < letterHeight; row++ )
                    {
                        for( int col = 0; col < pixelWidth; col++ )
                        {
                        	_$targetarray[ _$table.reducedColumnMap[ col ] + _$table.targetRowOffsets[ row ] ] |= _$sourcearray[ col + _$table.sourceRowOffsets[ row ] ];
                        }
                    }
                }
                else
                {
                    for( int row = 0; row < letterHeight; row++ )
                    {
                        for( int col = 0; col < _$rowscansize; col++ )
                        {
                        	_$targetarray[ col + _$table.targetRowOffsets[ row ] ] |= _$sourcearray[ _$table.columnMap[ col ] + _$table.sourceRowOffsets[ row ] ];
                        }
                    }
                }
            }
            else
            {
                if( horizontalScale < 1.0 )
                {
                    for( int row = 0; row < _$rowheight; row++ )
                    {
                        for( int col = 0; col < pixelWidth; col++ )
                        {
                        	_$targetarray[ _$table.reducedColumnMap[ col ] + _$table.targetRowOffsets[ row ] ] |= _$sourcearray[ col + _$table.sourceRowOffsets[ row ] ];
                        }
                    }
                }
                else
                {
                    for( int row = 0; row < _$rowheight; row++ )
                    {
                        for( int col = 0; col < _$rowscansize; col++ )
                        {
                        	_$targetarray[ col + _$table.targetRowOffsets[ row ] ] |= _$sourcearray[ _$table.columnMap[ col ] + _$table.sourceRowOffsets[ row ] ];
                        }
                    }
                }
             }
	    	} catch (Exception e) {}
        }
        
        return _$targetarray;
    }
    
    /**
     * Draws the whole text into _$dest in one pass, emitting rows top to bottom: top padding, an
     * optional header line, each text line with its gap and page breaks, bottom padding, then rows
     * up to fixedHeight. It relies on pixelWidth and pixelHeight from a sizing pass, checks for
     * cancellation before and after each line, reports progress through _$al, and always closes
     * its streams and deletes the temporary file.
     */
    public final void render( DocumentSource _$in, ImageSource _$dest, PageImage _$image, ActivationListener _$al, DocumentPanel _$c, boolean _$forcesmart ) throws Exception
    {
        // Clearing the flag here keeps a cancel from an earlier run from stopping this one.
        cancelFlag.set( false );

        int pct = -1;
        int pctstart = -1;
        int pctincrement = 5;
        ScaleMap table = new ScaleMap();
        byte[] theBuffer = null;
        byte[] theSpaceBuffer = null;
        String filename = null;
        DocumentSource docstream = null;
        DocumentSource inputstream = null;
        FileStreamAdapter obj = null;
        InputStreamReader inputstreamreadadapt = null;
        BufferedReader decodestream = null;

        try
        {
            Event pctcallback = new Event( this, 4, "" );
            
            // Progressive images with _$forcesmart get a different progress event, reported in
            // steps of 10 instead of 5.
            if( _$forcesmart && _$image.progressive )
            {
            	pctcallback = new Event( this, 23, "0" );
            	pctincrement = 10;
            }
            
            Event msgcallback = new Event( this, 1, MessageResources.getMessage( 315, settingsKey ) + "..." );
            
            Graphics g = getGraphicsCopy( _$c );
            
            // Without a drawable component nothing is drawn unless tracing; only the final
            // callbacks below are sent.
            if( g != null || AppUtil.isTrace() )
            {
            	initFont( _$c, _$al );
            
            	int letterHeight = font.getHeight();
            	int maxiterations = 10;
     			int totalHeight = _$image.getHeight();
     			int counter = 0;
            	int mywidth = _$image.getWidth();
     			int numrowsperiter = Math.min( letterHeight * maxiterations, totalHeight );
     			int initrows = pixelHeight / letterHeight;
     			// Counts output rows, starting from the scaled line count and raised by one per
     			// padding row and some text rows; only the fixedHeight padding reads it.
     			int newimagerowcount = (int)( initrows * verticalScale );

     			wideMode = totalHeight > 5000;

     			if( renderMode == 1 )
     			{
     				_$dest.init( 1, true, wideMode );
     				wideMode = _$dest.usesIntRuns();
     			}
     			else
     			{
     				wideMode = false;
     				_$dest.init( 4, false, wideMode );
     			}
     			
     			// Height of one text line after scaling, for example 24 rows at 0.5 become 12;
     			// theBuffer and the emitted rows use this height.
     			int letterheight = (int)( letterHeight * verticalScale );
     			_$in.seek( 0 );

     			byte[] rowbuffer = null;
     			// Holds one unscaled line of glyphs with row stride pixelWidth, plus slack:
     			// fontwidth 12, pixelWidth 800 and height 20 give 120 + 32000 bytes.
     			rowbuffer = new byte[ ( maxiterations * font.getWidth() ) + ( 2 * pixelWidth * font.getHeight() ) ];
     			// Blank rows for padding are emitted from this all-zero buffer.
     			byte[] zerobuffer = new byte[ rowbuffer.length ];

     			for( int i = 0; i < zerobuffer.length; i++ )
     			{
     				zerobuffer[ i ] = 0;
     			}
     		
     			System.arraycopy( zerobuffer, 0, rowbuffer, 0, zerobuffer.length );

     			int origimagerowcount = 0;
     			int numsets = 0;
     			int totalbytes = (int)_$in.getLength();

     			// the source is copied to a temporary file that is read back as text
     			filename = DataSource.getInstance( settingsKey ).createTempName();
     			docstream = new DocumentSource( filename, true, false, 0, false, settingsKey );
     			int chunkread = 0;
     			int chunksize = 2048;
     			byte[] buffer = new byte[ chunksize ];
        
     			// Copies in blocks of at most 2048 bytes up to the length reported at the start,
     			// stopping early if a read returns nothing.
     			while( totalbytes > 0 )
     			{
     				if( totalbytes < chunksize )
     				{
     					chunksize = totalbytes;
     				}

     				chunkread = _$in.read( buffer, 0, chunksize );

     				if( chunkread > 0 )
     				{
     					docstream.write( buffer, 0, chunkread );
     					totalbytes -= chunkread;
     				}
     				else
     				{
     					break;
     				}
     			}
     			
     			// The file is closed and set to null before being reopened for reading, so the
     			// finally block does not close it twice.
     			docstream.close();
     			docstream = null;
            	// The read buffer is capped at 102400 bytes; an empty file gives size 0, which
            	// selects a BufferedReader with its default size.
            	int bufferSize = (int)Math.min( 102400L, DocumentSource.getFileLength( filename, settingsKey ) );
            	inputstream = new DocumentSource( filename, false, true, bufferSize, false, settingsKey );
     			// The encoding comes from the document setting, else the default for the settings
     			// key, and a byte order marker found by DETECT_ENCODING overrides both.
     			String encoding = _$c.getStringSetting( DocumentFlags.TEXT_ENCODING );
     			
     			if( encoding == null )
     			{
     				encoding = AppUtil.getDefaultEncoding( settingsKey );
     			}
     			
     			obj = new FileStreamAdapter( inputstream );
     			InputStream obj2 = obj;

     			if( _$c.hasFlag( DocumentFlags.DETECT_ENCODING ) )
     			{
     				EncodingStream eis = new EncodingStream( obj );

    				if( eis.getEncoding() != EncodingStream.Encoding.UNKNOWN )
    				{
    					// The marker is skipped so it is not decoded as text.
    					eis.skipMarker();
    					encoding = eis.getEncoding().getName();
    				}

    				obj2 = eis;
     			}
     			
     			inputstreamreadadapt = new InputStreamReader( obj2, encoding );
     			decodestream = bufferSize > 0 ? new BufferedReader( inputstreamreadadapt, bufferSize ) : new BufferedReader( inputstreamreadadapt );
     			boolean hasPageAttributes = pageAttributes != null;
     				
     			// marginRight blank rows go above the text here, except in layout 3, where the
     			// first line fills these rows itself.
     			if( layoutMode != 3 )
     			{
     				try
    				{	
    					for( int i = 0; i < marginRight; i++ )
    					{
        					origimagerowcount += emitRuns( _$image, _$dest, zerobuffer, mywidth, 1, origimagerowcount, mywidth, _$c );
        					newimagerowcount += 1;	
    					}
    				}
    				catch( Exception e )
    				{
    					jiLogManager.handleException( settingsKey, e );
    				}
     			}
        			
     			newimagerowcount += 1;
     			// Set from the temporary file's data length; readWrappedLine counts it down per
     			// character read.
     			bytesLeft = (int)inputstream.getDataLength();
     			endOfInput = false;
     			boolean isFirstBlankLine = true;
     			       			
     			// Layout 1 reads and discards the first line before the loop; counter still
     			// advances so line numbers skip it.
     			if( layoutMode == 1 )
     			{
     				readWrappedLine( decodestream, counter );
     				counter += 1;
     				isFirstBlankLine = false;
     			}
        			
     			while( !endOfInput && bytesLeft > 0 && !isCancelled() )
     			{
     				char[] linecontent = readWrappedLine( decodestream, counter );

     				// Returning here skips the padding and the final progress callbacks, while the
     				// finally block still cleans up.
     				if( isCancelled() )
     				{
     					return;
     				}
        				
     				if( isFirstBlankLine )
     				{
     					boolean isBlank = false;

     					// An empty line comes back as a single space when leadingSpace is on, so
     					// that counts as blank as well.
     					if( linecontent == null || linecontent.length == 0 || linecontent.length == 1 && linecontent[ 0 ] == ' ' )
     					{
     						isBlank = true;
     					}

     					if( layoutMode == 2 )
     					{
     						// a blank first line is skipped
     						if( isBlank )
     						{
     							counter++;
     							isFirstBlankLine = false;
     							continue;
     						}
     					}
     					else if( layoutMode == 3 )
     					{
     						// the first line is drawn into the top margin
     						if( !isBlank )
     						{
     							try
     							{
     								// The header line is drawn with renderChars; on an exception
     								// the columns done so far are kept.
     								numsets = renderChars( rowbuffer, linecontent, _$c, _$al, false );
     							}
     							catch( Exception e )
     							{
     								numsets = bytesWritten;
     							}
     						}
     
     						byte[] workingBuffer = null;
     						boolean gotCustomBuffer = false;

     						if( numsets > 0 )
     						{
     							workingBuffer = scaleBitmap( theBuffer, rowbuffer, mywidth, letterheight, table );
     							gotCustomBuffer = true;
     						}

     						// A scaled line taller than the band gives its vertically centred
     						// part: letterheight 12 and marginRight 8 give offset (12 - 8) / 2 =
     						// 2, so rows 2 to 9 are emitted.
     						if( letterheight > marginRight && gotCustomBuffer )
     						{
     							if( marginRight > 0 )
     							{
     								byte[] theSubBuffer = new byte[ marginRight * mywidth ];
     								int offset = ( letterheight - marginRight ) / 2;
     								offset *= mywidth;
     								System.arraycopy( workingBuffer, offset, theSubBuffer, 0, marginRight * mywidth );
     								origimagerowcount += emitRuns( _$image, _$dest, theSubBuffer, (int)( numsets * horizontalScale ), marginRight, origimagerowcount, mywidth, _$c );
     							}
     						}
     						else
     						{
     							// A band taller than the line gets blank rows first: marginRight
     							// 20 with a 12 row line adds 8 blank rows, then the line, for 20
     							// rows. A blank first line yields marginRight blank rows.
     							int paddingneeded = marginRight;

     							if( gotCustomBuffer )
     							{
     								paddingneeded -= letterheight;
     							}

     							for( int x = 0; x < paddingneeded; x++ )
     							{
     								origimagerowcount += emitRuns( _$image, _$dest, zerobuffer, mywidth, 1, origimagerowcount, mywidth, _$c );
     								newimagerowcount += 1;
     							}

     							if( gotCustomBuffer )
     							{
     								origimagerowcount += emitRuns( _$image, _$dest, workingBuffer, (int)( numsets * horizontalScale ), letterheight, origimagerowcount, mywidth, _$c );
     								newimagerowcount += 1;
     							}
     						}

     						counter++;
     						isFirstBlankLine = false;
     						continue;
     					}
     				}

     				isFirstBlankLine = false;

     				if( hasPageAttributes )
     				{
     					// Page entries here are keyed by counter, the number of lines already
     					// read, including a dropped first line.
     					PageSize ps = (PageSize)pageAttributes.get( String.valueOf( counter ) );
        				
     					if( ps != null )
     					{
     						// Blank rows are added until the output reaches the entry's scaled y;
     						// a position above the current row adds none.
     						int currphantomy = (int)( ps.getHeight() * pageScale - origimagerowcount );

     						for( int i = 0; i < currphantomy; i++ )
     						{
     							origimagerowcount += emitRuns( _$image, _$dest, zerobuffer, mywidth, 1, origimagerowcount, mywidth, _$c );
     							newimagerowcount += 1;
     							initrows += 1;
     						}

     						// The x position becomes leading spaces in scaled cells: x 300,
     						// pageScale 1, font width 10 and horizontalScale 0.5 give 60 spaces.
     						int numspaces = (int)( ps.getWidth() * pageScale / ( font.getWidth() * horizontalScale ) );
     						char[] newlinecontent = new char[ numspaces + linecontent.length ];

     						for( int i = 0; i < numspaces; i++ )
     						{
     							newlinecontent[ i ] = ' ';
     						}

     						System.arraycopy( linecontent, 0, newlinecontent, numspaces, linecontent.length );
     						linecontent = newlinecontent;
     					}
     				}

     				if( ( padText || MessageResources.isRightToLeft( settingsKey ) ) && !hasPageAttributes )
     				{
     					// Lines are right-aligned to maxColumns + 1 chars: with maxColumns 40 a 25
     					// char line gets 16 leading spaces.
     					char[] newlinecontent = new char[ 1 + ( maxColumns - linecontent.length ) + linecontent.length ];

     					for( int i = 0; i < newlinecontent.length - linecontent.length; i++ )
     					{
     						newlinecontent[ i ] = ' ';
     					}

     					System.arraycopy( linecontent, 0, newlinecontent, newlinecontent.length - linecontent.length, linecontent.length );
     					linecontent = newlinecontent;
     				}
     	        		
     				// Template text replaces the user, description, page and file tags with values
     				// from the image, preferring displayFileName to fileName, then expands
     				// document fields and cuts the result to maxTemplateLength.
     				if( _$image.useTextTemplate )
     				{
     					String s = new String( linecontent );
     					s = AppUtil.replaceAll( s, "<user>", _$image.userName );
     					s = AppUtil.replaceAll( s, "<user>", "-" );
     					s = AppUtil.replaceAll( s, "<description>", _$image.description );
     					s = AppUtil.replaceAll( s, "<description>", "-" );
     					s = AppUtil.replaceAll( s, "<page>", _$image.pageNumber + "" );
     					s = AppUtil.replaceAll( s, "<page>", "-" );

     					if( _$image.displayFileName != null )
     					{
     						s = AppUtil.replaceAll( s, "< file>", _$image.displayFileName + "" );
     					}
     					else
     					{
     						if( _$image.fileName != null )
     						{
     							s = AppUtil.replaceAll( s, "< file>", _$image.fileName + "" );
     						}
     					}

     					s = AppUtil.replaceAll( s, "< file>", "-" );
     					s = Config.expandFields( s, _$c.getDocumentInfo() );

     					if( s.length() > _$image.maxTemplateLength )
     					{
     						s = s.substring( 0, _$image.maxTemplateLength );
     					}

     					linecontent = s.toCharArray();
     				}

     				// Incremented before drawing, so progress and isPageBreak see line numbers
     				// starting at 1.
     				counter += 1;

     				int le = linecontent.length;
     				numsets = 0;
     				
     				try
     				{
     					try
     					{
     						// Same glyph drawing as renderChars, writing into rowbuffer at column
     						// numsets.
     						for( int i = 0; i < le; i++ )
     						{
     							char charAt = 0;
     							int letterWidth = 0;

     							if( i >= le )
     							{
     								charAt = ' ';
     							}
     							else
     							{
     								charAt = linecontent[ i ];
     							}
							
     							if( charAt >= 32 )
     							{
     								letterWidth = font.charWidth( _$c, "" + charAt, false, _$al );
     								GlyphEntry bName = null;
     								String keystring = null;

     								if( DocumentFlags.forKey( settingsKey ).getBoolOption( DocumentFlags.SMOOTH_TEXT ) && smoothing )
     								{
     									keystring = "" + charAt;
     									bName = (GlyphEntry)glyphCache.get( keystring );

     									if( bName != null && bName.bitmap == null && bName.pixels == null )
     									{
     										glyphCache.remove( keystring );
     										bName = null;
     									}

     									if( bName == null )
     									{
     										bName = font.renderGlyph( _$c, keystring, DocumentFlags.forKey( settingsKey ).getBoolOption( DocumentFlags.SMOOTH_TEXT ) && smoothing, false, false, false, _$al );

     										if( bName != null )
     										{
     											glyphCache.put( keystring, bName );
     										}
     									}
     								}
     								else
     								{
     									bName = font.renderGlyph( _$c, "" + charAt, DocumentFlags.forKey( settingsKey ).getBoolOption( DocumentFlags.SMOOTH_TEXT ) && smoothing, false, false, false, _$al );
     								}

     								if( bName.bitmap != null )
     								{
     									try
     									{
     										for( int y = 0; y < letterHeight; y++ )
     										{
     											int z = y * pixelWidth;

     											byte aByte[] = bName.bitmap.getRow( y );

     											// Only letterWidth - 4 columns of each glyph are
     											// copied and advanced: a 14 pixel glyph fills and
     											// advances 10 columns.
     											for( int x = 0; x < letterWidth - 4; x++ )
     											{
     												if( x < aByte.length )
     												{
     													rowbuffer[ numsets + x + z ] = aByte[ x ];
     												}
     											}
     										}
     									}
     									catch( Exception e )
     									{
     										e.printStackTrace();
     									}
     								}
     								else
     								{
     									try
     									{
     										byte abyte0[] = bName.pixels;

     										for( int y = 0; y < letterHeight; y++ )
     										{
     											int z = y * pixelWidth;
     											int offset = y * letterWidth;

     											for( int x = 0; x < letterWidth - 4; x++ )
     											{
     												rowbuffer[ numsets + x + z ] = abyte0[ offset + x ];
     											}
     										}
     									}
     									catch( Exception e )
     									{
     										e.printStackTrace();
     									}
     								}

     								numsets += letterWidth - 4;
     							}
     						}
     					}
     					catch( Exception e )
     					{
     						jiLogManager.handleException( settingsKey, e );
	
     						// A drawing error leaves the line as far as it got; after 100 lines it
     						// is rethrown, and the catch at the end of the loop body stops the
     						// loop.
     						if( counter > 100 )
     						{
     							throw e;
     						}
     					}

     					boolean nodecorations = horizontalScale == 1.0 && verticalScale == 1.0;
        				
     					// Unscaled lines are emitted straight from rowbuffer with stride
     					// pixelWidth, then rowbuffer is zeroed so the next line starts blank.
     					if( nodecorations )
     					{
     						origimagerowcount += emitRuns( _$image, _$dest, rowbuffer, numsets, letterHeight, origimagerowcount, pixelWidth, _$c );

     						System.arraycopy( zerobuffer, 0, rowbuffer, 0, zerobuffer.length );

     						try
     						{
     							// The line gap adds blank rows only when no page positions are
     							// given, since those set y themselves.
     							if( lineGap > 0 && !hasPageAttributes )
     							{
     								for( int i = 0; i < lineGap; i++ )
     								{
     									origimagerowcount += emitRuns( _$image, _$dest, zerobuffer, mywidth, 1, origimagerowcount, mywidth, _$c );
     									newimagerowcount += 1;
     								}
     							}
     						}
     						catch( Exception e9 ){}
     					}
     					else
     					{
     						// Allocated once per render and reused for every line, as letterheight
     						// and mywidth do not change during the run.
     						if( theBuffer == null )
     						{
     							int buffsize = mywidth * letterheight;
     							theBuffer = new byte[ buffsize ];
     						}
        					
     						try
     						{
     							theBuffer = scaleBitmap( theBuffer, rowbuffer, mywidth, letterheight, table );
     						} catch( Exception e ) {}

     						// An empty line emits letterheight blank rows, because emitRuns
     						// returns at once for a zero width without emitting any row.
     						if( numsets == 0 )
     						{
     							try
     							{
     								for( int i = 0; i < letterheight; i++ )
     								{
     									origimagerowcount += emitRuns( _$image, _$dest, zerobuffer, mywidth, 1, origimagerowcount, mywidth, _$c );
     									newimagerowcount += 1;
     								}
     							}	
     							catch( Exception e1 ){}
     						}
     						else
     						{
     							// Only the scaled text width is encoded; emitRuns fills the rest
     							// of each row up to mywidth with the background.
     							origimagerowcount += emitRuns( _$image, _$dest, theBuffer, (int)( numsets * horizontalScale ), letterheight, origimagerowcount, mywidth, _$c );
     						}

     						if( theSpaceBuffer == null )
     						{
     							theSpaceBuffer = new byte[ theBuffer.length ];
     							for( int i = 0; i < theSpaceBuffer.length; i++ )
     							{
     								theSpaceBuffer[ i ] = 0;
     							}
     						}
        					
     						// Zeroing theBuffer is required because scaleBitmap ORs into it;
     						// leftover pixels would show through on the next line.
     						System.arraycopy( theSpaceBuffer, 0, theBuffer, 0, theSpaceBuffer.length );

     						try
     						{
     							if( !hasPageAttributes )
     							{
     								if( lineGap > 0 )
     								{
     									for( int i = 0; i < lineGap; i++ )
     									{
     										origimagerowcount += emitRuns( _$image, _$dest, zerobuffer, mywidth, 1, origimagerowcount, mywidth, _$c );
     										newimagerowcount += 1;
     									}
     								}

     								// isPageBreak adds one extra blank row after the chosen lines.
     								if( isPageBreak( counter ) )
     								{
     									origimagerowcount += emitRuns( _$image, _$dest, zerobuffer, mywidth, 1, origimagerowcount, mywidth, _$c );
     									newimagerowcount += 1;
     								}
     							}
     						}
     						catch( Exception e8 )
     						{
     						}
     					}
    
     					if( _$al != null )
     					{
     						// Progress is reported only when it rises at least one step above the
     						// last report: with steps of 5, 3% is skipped, 5% is sent, and the
     						// next report waits for 10%.
     						int newpct = 100 * counter / initrows;

     						if( newpct != pct )
     						{
     							if( newpct >= pctstart + pctincrement )
     							{
     								_$al.onActivate( msgcallback );
     								pctstart = newpct;
     								pct = newpct;
     								pctcallback.setValue( pct + "" );
     								_$al.onActivate( pctcallback );
     							}
     						}
     					}
     				}
     				catch( Exception e )
     				{
     					break;
     				}
     			}
     			
    			try
    			{
    				if( !hasPageAttributes )
    				{
    					for( int i = 0; i < marginBottom; i++ )
    					{
    						origimagerowcount += emitRuns( _$image, _$dest, zerobuffer, mywidth, 1, origimagerowcount, mywidth, _$c );
    						newimagerowcount += 1;
    					}
    				}
    			}
    			catch( Exception e )
    			{
    			}
    				
    			// Blank rows are added until the row counter reaches fixedHeight, so the output
    			// matches the fixed size from setFixedSize.
    			if( fixedHeight > 0 )
    			{
    				while( newimagerowcount < fixedHeight )
    				{
    					origimagerowcount += emitRuns( _$image, _$dest, zerobuffer, mywidth, 1, origimagerowcount, mywidth, _$c );
    					newimagerowcount += 1;
    				}
    			}

    			if( _$al != null )
    			{
    				pctcallback.setValue( 100 + "" );
    				_$al.onActivate( pctcallback );
    			}

    			if( renderMode != 1 )
    			{
    				_$dest.finish();
    			}
     		}

            // Clears the status message and sets progress back to 0 once drawing is over.
            if( _$al != null )
            {
                msgcallback.setValue( "" );
                _$al.onActivate( msgcallback );
                pctcallback.setValue( 0 + "" );
                _$al.onActivate( pctcallback );
            }
        }
        catch( Exception e )
        {
            // Rethrown only after the finally block has closed the streams and deleted the
            // temporary file.
            throw e;
        }
        finally
        {
            // Cleanup errors are ignored so that closing or deleting cannot replace an exception
            // from the render.
            try
            {
                if( obj != null )
                {
                    obj.close();
                }

                if( decodestream != null )
                {
                    decodestream.close();
                }

                if( inputstreamreadadapt != null )
                {
                    inputstreamreadadapt.close();
                }

                if( inputstream != null )
                {
                    inputstream.close();
                }

                if( docstream != null )
                {
                    docstream.close();
                }

                if( filename != null )
                {
                    DocumentSource.delete( filename, settingsKey );
                }
            }
            catch( Exception e )
            {
            }
        }
    }

    private boolean isPageBreak( int _$postiledrawn )
    {
    	boolean ispagebreak = false;
    	
    	if( pageInterval > 0 )
    	{
    		ispagebreak = _$postiledrawn % pageInterval == 0;
    	}
    	else
    	{
    		if( pageInterval < 0 )
    		{
    			ispagebreak = _$postiledrawn % -pageInterval != 0;
    		}
    	}
    	
    	return ispagebreak;
    }
    
    /**
     * Replaces the table with an empty one so glyphs from the previous font are not reused after
     * reset.
     */
    private final void clearGlyphCache()
    {
        try
        {
            if( glyphCache != null )
            {
            	glyphCache.clear();
            	glyphCache = new Hashtable();
            }
        }
        catch( Exception e )
        {
        }
    }
    
    /**
     * Returns the next line from the decoded text with each tab expanded to eight spaces. In
     * multi-line mode it reads char by char up to an LF, skipping empty lines unless
     * keepEmptyLines, and keeps any CR in the line. In single-line mode readLine splits on CR, LF
     * or CRLF. A null return means cancelled; end of input sets endOfInput. leadingSpace prefixes
     * one space, giving " " at end of input.
     */
    private final char[] readWrappedLine( BufferedReader _$reader, final int _$linenumber )
    {
        String line = "";

        try
        {
            boolean canProcessNextChar = false;
            line = "";

            if( !singleLineMode )
            {
	            while( !canProcessNextChar && !isCancelled() )
	            {
	                int tempchar = _$reader.read();
	                
	                if( tempchar == '\n' )
	                {
            		    bytesLeft--;

	                    if( line.length() == 0 && !keepEmptyLines )
	                    {
	                    	continue;
	                    }

	                    canProcessNextChar = true;
	                    break;
	                }
	                            
	                // End of input returns what was read so far, so a last line without an LF is
	                // still drawn.
	                if( tempchar < 0 )
	                {
	           			endOfInput = true;
	                    canProcessNextChar = true;
	                    break;
	                }
	            
	            	bytesLeft--;
	                line += (char)tempchar;
	            }
            }
            else
            {
            	line = _$reader.readLine();
            	
            	if( line != null )
            	{
            		// readLine drops the line terminator, so only the line's own characters are
            		// subtracted here.
            		bytesLeft -= line.length();
            	}
            }
            
            if( line != null )           	
            {
                int linelength = line.length();
                char[] linechars = line.toCharArray();
                line = "";
            
                for( int i = 0; i < linelength && !isCancelled(); i++ )
                {
                	if( linechars[ i ] == '\t' )
                	{
            			// Each tab becomes exactly eight spaces, not the next tab stop, matching
            			// the eight cells measureLines counts per tab.
            			line += "        ";
                	}
                	else
                	{
            			line += linechars[ i ];
                	}
                }
            }
            else
            {
            	endOfInput = true;
            }
            
            if( isCancelled() )
            {
            	return null;
            }
        }
        catch( Exception e )
        {
            // After an exception the line read so far is still returned, so one bad read does not
            // stop rendering.
            jiLogManager.handleException( settingsKey, e );
        }

        if( leadingSpace )
        {
            return line == null ? " ".toCharArray() : new StringBuffer().append( " " ).append( line ).toString().toCharArray();
        }
        else
        {
            return line == null ? new char[ 0 ] : line.toCharArray();
        }
    }
        
	/**
	 * Encodes _$height rows of _$buffer, read with stride _$bufferwidth over the first _$width
	 * pixels, as alternating background and foreground run lengths. It adds marginLeft before and
	 * marginTop after the data and pads each row to _$bufferwidth. In mode 1 it sends each row as
	 * short or int runs; otherwise it expands the runs to colour pixels. Returns _$height, which
	 * callers add to their row offset.
	 */
	private final int emitRuns( PageImage _$image, ImageSource _$dest, byte[] _$buffer, int _$width, int _$height, int _$yoffset, int _$bufferwidth, Object _$c ) throws Exception
    {
		int yoffset = _$yoffset;
        // Starting capacity is two entries per pixel; every array grows by this amount whenever a
        // write would overflow it.
        int bitscansize = _$width * 2;
        
        if( bitscansize == 0 )
        {
            return _$height;
        }
        
        if( runLengths == null )
        {
        	runLengths = new short[ bitscansize ];
        }
        
        if( wideMode && wideRunLengths == null )
        {
        	wideRunLengths = new int[ bitscansize ];
        }

        int numruns = 0;
        short accum = 1;
        
        // each row becomes alternating run lengths, the first run being the zero color
        for( int i = 0; i < _$height; i++ )
        {
            int oby = i * _$bufferwidth;
            int outputx = 0;
            int currentcolor = _$buffer[ oby ];
            boolean isBlackData = false;

            if( marginLeft != 0 )
            {
               	while( numruns + 2 > runLengths.length - 1 )
               	{
               		short[] newscan = new short[ runLengths.length + bitscansize ];
                    System.arraycopy( runLengths, 0, newscan, 0, runLengths.length );
                    runLengths = newscan;
               	}

                // The left margin becomes a background run followed by an empty foreground run,
                // leaving the next slot for the background.
                runLengths[ numruns++ ] = (short)marginLeft;
                runLengths[ numruns++ ] = (short)0;
            }
            
            // A row that starts with a set pixel gets an empty background run first.
            if( currentcolor != 0 )
            {
                runLengths[ numruns++ ] = 0;
                isBlackData = true;
            }
            
           	for( int x = 1; x < _$width; x++ )
            {
                try
                {
	                int sx = oby + x; 

	                if( sx < _$buffer.length )
	                {
		                int pixel = _$buffer[ sx ] & 0xFF;

		                // Any change of byte value starts a new run, so several grey levels still
		                // alternate between just two colours. For example the row 0 0 1 1 1 0
		                // gives runs 2, 3, 1.
		                if( pixel != currentcolor )
		                {
		                    outputx += accum;

				            while( numruns > runLengths.length - 1 )
				            {
				               	short[] newscan = new short[ runLengths.length + bitscansize ];
				                System.arraycopy( runLengths, 0, newscan, 0, runLengths.length );
				                runLengths = newscan;
				            }

				            runLengths[ numruns++ ] = accum;
				            currentcolor = pixel;
				            accum = 1;
				            isBlackData = !isBlackData;
		                }
		                else
		                {
		                    accum++;
		                }
	                }
                }
                catch( Exception e )
                {
                	jiLogManager.handleException( settingsKey, e );
                }
            }

            // accum is at least 1 here, so the last run of the row is always written.
            if( accum > 0 )
           	{
           		try
           		{
		            while( numruns > runLengths.length - 1 )
		            {
		               	short[] newscan = new short[ runLengths.length + bitscansize ];
		                System.arraycopy( runLengths, 0, newscan, 0, runLengths.length );
		                runLengths = newscan;
		            }

		            runLengths[ numruns++ ] = accum;
		            outputx += accum;
	                isBlackData = !isBlackData;
           		}
           		catch( Exception e )
           		{
           			jiLogManager.handleException( settingsKey, e );
           		}
           	}
           	       	
            if( marginTop != 0 )
            {
           		try
           		{
	           		while( numruns + 4 > runLengths.length - 1 )
	               	{
	               		short[] newscan = new short[ runLengths.length + bitscansize ];
	                    System.arraycopy( runLengths, 0, newscan, 0, runLengths.length );
	                    runLengths = newscan;
	               	}

	               	// Guarantees the margin lands in a background slot: an empty run is inserted
	               	// when needed, then an empty foreground run and the margin.
	               	if( !isBlackData )
	           		{
	           			runLengths[ numruns++ ] = 0;
	                    isBlackData = !isBlackData;
	           		}
	           			
	           		runLengths[ numruns++ ] = 0;
	           		runLengths[ numruns++ ] = (short)marginTop;
           		}
           		catch( Exception e )
           		{
           		}
            }
                
           	try
           	{
           		// Padding fills the row to _$bufferwidth, with an empty foreground run first when
           		// needed. For example runs 2, 3, 1 in a 10 pixel row become 2, 3, 1, 0, 4.
           		if( outputx < _$bufferwidth )
           		{
           			while( numruns > runLengths.length - 1 )
           			{
           				short[] newscan = new short[ runLengths.length + bitscansize ];
           				System.arraycopy( runLengths, 0, newscan, 0, runLengths.length );
           				runLengths = newscan;
           			}
           	   	
           			if( isBlackData )
           			{
           				runLengths[ numruns++ ] = 0;
           				runLengths[ numruns++ ] = (short)( _$bufferwidth - outputx );
           			}
           			else
           			{
           				runLengths[ numruns++ ] = (short)( _$bufferwidth - outputx );
           			}
           		}
            
	            if( renderMode == 1 )
	            {
	            	// A clipped destination gets the overflow shift, and wide rows are clipped
	            	// before being widened to int runs.
	            	if( _$dest.isClipped() )
	            	{
	            		_$dest.setXOffset( xOffset );
	            	}
	            	
	                if( wideMode )
	                {
	                    if( _$dest.isClipped() )
	                    {
	                        short[] shortArray = _$dest.clipRuns( runLengths, numruns, yoffset );
	                        int t = shortArray.length;

	                        while( t > wideRunLengths.length - 1 )
	                        {
	                        	wideRunLengths = new int[ t + bitscansize ];
	                        }

	                        for( int k = 0; k < t; k++ )
	                        {
	                        	wideRunLengths[ k ] = shortArray[ k ];
	                        }

	                        _$dest.addIntRunRow( wideRunLengths, t, yoffset, false, true );
	                    }
	                    else
	                    {
	                        while( numruns > wideRunLengths.length - 1 )
	                        {
	                        	wideRunLengths = new int[ numruns + bitscansize ];
	                        }

	                        for( int k = 0; k < numruns; k++ )
	                        {
	                        	wideRunLengths[ k ] = runLengths[ k ];
	                        }

	                        _$dest.addIntRunRow( wideRunLengths, numruns, yoffset, false, true );
	                    }
	                }
	                else
	                {
	                    _$dest.addRunRow( runLengths, numruns );
	                }
	            }
	            else
	            {
	                // Pixel mode expands the runs to one byte per pixel at the image width,
	                // shifted by xOffset; set pixels get the text colour and the rest opaque
	                // white.
	                byte[] pixels = AppUtil.runsToPixels( runLengths, _$image.getWidth(), -1, xOffset );
	                int[] newscan = new int[ pixels.length ];
	                int limit = Math.min( pixels.length, newscan.length );

	                for( int k = 0; k < limit; k++ )
	                {
	                	if( pixels[ k ] != 0 )
	                	{
	                		newscan[ k ] = colorRgb;
	                	}
	                	else
	                	{
	                		newscan[ k ] = 0xffffffff;
	                	}
	                }

	                _$dest.setPixelRow( newscan, 1 * _$image.getWidth(), yoffset, yoffset, true );
	            }
           	}
           	catch( Exception e )
           	{
           		jiLogManager.handleException( settingsKey, e );
           	}

            yoffset++;
            numruns = 0;
            accum = 1;
        }

        return _$height;
    }
    
    /**
     * Ignored unless cancelling is supported; otherwise it only sets the flag that render and
     * readWrappedLine check between lines.
     */
    public final void requestCancel()
    {
        try
        {
            if( Config.isCancelSupported() )
            {
                cancelFlag.set( true );
            }
        }
        catch( Exception e )
        {
        }
    }

    /**
     * Drops the glyph cache, the run buffers and the font so the next sizing or render builds
     * fresh metrics. The font spec and scale factors are kept, and initFont restores
     * horizontalScale from its first snapshot.
     */
    public final void reset( PageImage _$image )
    {
        clearGlyphCache();

        runLengths = null;
        wideRunLengths = null;

        font = null;
    }

    /**
     * Also true whenever AppUtil.isCancelRequested() is.
     */
    private boolean isCancelled()
    {
        return cancelFlag.get() || AppUtil.isCancelRequested();
    }
    
    /**
     * Index tables that scaleBitmap uses to map pixels between the unscaled and the scaled line
     * buffer; buildScaleTables fills each one on first use, and render makes a new map for every
     * run.
     */
    private class ScaleMap
    {
    	int[] columnMap;
    	int[] reducedColumnMap;
    	int[] sourceRowOffsets;
    	int[] targetRowOffsets;
    }
    
}
