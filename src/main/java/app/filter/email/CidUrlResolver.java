/*
 * Turns a cid: or file: reference from message content into a URL for the matching attachment of
 * the message given to init. init creates the AttachmentLoader that resolveUrl uses to load the
 * matched attachment. Only after that load is the attachment's filePath turned into a file: or
 * jifile: URL.
 */
package app.filter.email;

import java.net.URLDecoder;

import app.net.AttachmentLoader;

import valritor.logging.jiLogManager;

public class CidUrlResolver
{
    private EmailSource message;
    private Object owner;
    private String source;
    private AttachmentLoader urlHelper;

    /**
     * Must be called before resolveUrl; until then resolveUrl returns null.
     */
    public void init( EmailSource msg, Object owner, String source )
    {
        this.message = msg;
        this.owner = owner;
        this.source = source;
        this.urlHelper = new AttachmentLoader( this.source );
    }

    /**
     * Returns a URL for the attachment whose contentId or name matches location. It returns null
     * on no match, on a null location or on any exception. A bare "cid:" is matched as it stands.
     */
    public String resolveUrl( String location )
    {
        String 	result = null;

	try
	{
		if( location != null )
		{
		    boolean bFound = false;
		    app.document.AttachmentInfo [] attachments = this.message.getAttachments( false );
		    app.document.AttachmentInfo attachment = null;
		    // "cid:abc" is matched as "abc".
		    if( location.startsWith( "cid:" ) && location.length() > 4 )
		    {
		        location = location.substring( 4 );
		    }
            else if( location.startsWith( "file:" ))
            {
                int last = location.lastIndexOf( '/' );
                if( last != -1 && last +1 < location.length() )
                {
                    location = URLDecoder.decode( location.substring( location.lastIndexOf( '/' ) + 1 ), "UTF-8" );
                }
            }
            
		    if( attachments != null )
		    {
    		    for (int i = 0; i < attachments.length; i++)
    			{
    			    // The first entry whose contentId or name equals location wins; when it still
    			    // needs an index it gets minus its position, so the third entry gets -2.
    			    if( location.equals( attachments[i].contentId ) ||
    			        location.equals( attachments[i].name ) )
    				{
    				    bFound= true;
    				    attachment = attachments[i];
                        if( attachment.needsIndex() )
                            attachment.setIndex( -i );
                        break;
    				}
    			}

		    }
		    
		    if( bFound )
		    {
				this.urlHelper.load( this.source, attachment, null, this.message, true );
                if( app.document.DocumentFlags.getBoolOptionValue( this.source, app.document.DocumentFlags.USE_FILE_URLS ) )
                {
                    if( attachment.filePath.startsWith( "/" ))
		        	    result = "file://"+ attachment.filePath;
					else
		        	    result = "file:///"+ attachment.filePath;
                }
				else
				{
	    		    result = "jifile:///"+ attachment.filePath;
				}
			}
		}
	}
	catch( Exception ex2 )
	{
		// Failures are only traced; result stays null because it is assigned as the last step.
		jiLogManager.logTraceStackTrace( this.source, ex2 );
	}
	
	return( result );

    }

}
