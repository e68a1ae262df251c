/*
 * Builds the HTML table of a message's header fields. It walks MailConstants.HEADER_NAMES in order
 * and reads each value from the EmailSource. The "Attachments" entry becomes the list of
 * attachment names, and every other entry is resolved by header name. When the option is set, the
 * DATE value is reparsed and reformatted for the locale of logKey. Each non-null value is
 * HTML-escaped and written as one row, with its label looked up by the same index in
 * HEADER_LABEL_IDS.
 */
package app.filter.email;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.AppUtil;

import valritor.logging.jiLogManager;

public class HeaderTableBuilder
{


	/**
	 * Returns the complete table markup followed by an empty paragraph. Failures inside date
	 * handling are caught, but exceptions from reading attachments or resolving headers propagate
	 * to the caller.
	 */
	public static String buildHeaderTable( EmailSource msg, boolean includeAttachments, String logKey ) throws Exception
	{

		StringBuffer html = new StringBuffer();


		html.append( "<table class=\"messageHeader\">" );

		html.append( "</tr><td class=\"paddingRow\" >&nbsp;</tr><td class=\"paddingRow\" >&nbsp;</td></tr>" );


		// HEADER_NAMES and HEADER_LABEL_IDS are parallel arrays. Index i selects both the header
		// and its label, so the two must keep the same length and order.
		for(int i=0; i<MailConstants.HEADER_NAMES.length; i++ )
		{	
			String s = null;
			if( MailConstants.HEADER_NAMES[i].equals( "Attachments" ))
			{
				// Unless attachments are requested and the message has some, s stays null and no
				// Attachments row is written.
				if( includeAttachments && msg.hasAttachments() )
				{
					app.document.AttachmentInfo [] attachments = msg.getAttachments(true);
					StringBuffer att = new StringBuffer();
					// Names are joined with "; ", so attachments a.pdf and b.txt give "a.pdf;
					// b.txt".
					for (int attachCount = 0; attachCount < attachments.length; attachCount ++)
					{
						if (attachCount > 0)
						{
							att.append("; ");
						}
						att.append(attachments[attachCount].name);
					}
					s= att.toString();
				}
			}
			else
			{
				s= msg.resolveLocation( MailConstants.HEADER_NAMES[i] );
				// Date localization happens only for the DATE header and only when LOCALIZE_DATES
				// is set for this logKey.
				if( MailConstants.HEADER_NAMES[i].equals( "DATE" ) &&
					app.document.DocumentFlags.getBoolOptionValue( logKey, app.document.DocumentFlags.LOCALIZE_DATES ) )
				{
					try
					{
						// RFC822 date is used.
						SimpleDateFormat [] fmts = new SimpleDateFormat[]{
                                new SimpleDateFormat( "EEE, dd MMM yy HH:mm:ss z", Locale.ENGLISH ),
                                new SimpleDateFormat( "EEE, dd MMM yy HH:mm z", Locale.ENGLISH ),
                                new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH ),
                                new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm z", Locale.ENGLISH ),
                                new SimpleDateFormat( "dd MMM yy HH:mm z", Locale.ENGLISH ),
                                new SimpleDateFormat( "dd MMM yy HH:mm:ss z", Locale.ENGLISH ),
                                new SimpleDateFormat( "dd MMM yyyy HH:mm z", Locale.ENGLISH ),
                                new SimpleDateFormat( "dd MMM yyyy HH:mm:ss z", Locale.ENGLISH ) };

						Date dtStaged = null;
						// Tries the patterns in order and stops at the first one that parses. A
						// failed pattern only moves on to the next one.
						for( int f = 0; dtStaged == null && f < fmts.length; f++ )
						{
							try { dtStaged = fmts[f].parse( s ); }
							catch( ParseException ex4 ) { dtStaged = null; }
						}
						
						// No pattern matched, so a ParseException is thrown and caught below,
						// which leaves s as the received text.
						if( dtStaged == null )
						{
							throw( new ParseException( "Date does not seem to confirm to rfc822", 0 ) );
						}
						
						Locale l = AppUtil.getLocale( logKey );
						if( jiLogManager.isTrace( jiLogManager.TRACE_FILTER ))
							jiLogManager.logText( logKey, "Source date: "+ s );
											
						// The result is a short date plus a medium time in the user's locale.
						DateFormat dtFormat = SimpleDateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM, l );
						
						// Adds the abbreviated weekday ("EEE ") in front of the locale's own
						// pattern, but only when the format is a SimpleDateFormat.
						if( dtFormat instanceof SimpleDateFormat )
						{
							SimpleDateFormat sdtFormat = (SimpleDateFormat)dtFormat;
							String pattern = sdtFormat.toLocalizedPattern();
							
							StringBuffer b = new StringBuffer();
							b.append( "EEE " );
							b.append( pattern );
							
							sdtFormat.applyLocalizedPattern( b.toString() );
						}
						
						s = dtFormat.format( dtStaged );

						if( jiLogManager.isTrace( jiLogManager.TRACE_FILTER ))
							jiLogManager.logText( logKey, "Locale date ("+ l +"): "+ s );
												
					}
					catch( ParseException ex2 )
					{
						// Not critical, the date text is kept as received.
						if( jiLogManager.isTrace( jiLogManager.TRACE_FILTER ))
							jiLogManager.logText( logKey, "Unable to parse email date "+ s );
					}
					catch( Exception ex )
					{
						// Not critical, the date text is kept as received.
						if( jiLogManager.isTrace( jiLogManager.TRACE_FILTER ))
							jiLogManager.logText( logKey, "Unable to localize email date "+ s );
					}
				}
             }
			// Escaping happens after date formatting, so localized text is escaped too.
			if( s != null )
			{
				s = AppUtil.escapeHtml( s );
				
				// The row label is the resource message for the matching label id.
				html.append("<tr><td valign=\"top\" class=\"messageHeaderTitle\">").append( ji.res.MessageResources.getMessage( MailConstants.HEADER_LABEL_IDS[i], msg.getLogName() ) ).append(
				"</td><td class=\"messageHeaderData\" >").append(s).append("</td></tr>" );
			}
		}
			
		html.append( "</tr><td class=\"paddingRow\" >&nbsp;</tr><td class=\"paddingRow\" >&nbsp;</td></tr>" );

		html.append( "</table><p></p>");
	
		return( html.toString() );
	}

}
