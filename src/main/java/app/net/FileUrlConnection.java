package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import app.io.DocumentSource;
import app.io.SourceStream;

import valritor.logging.jiLogManager;

/**
 * Client side support for file URLs.
 */
public class FileUrlConnection extends URLConnection
{
	/** The document as an opened DocumentSource */
	private DocumentSource	fileSource;
	/** Log to use */
	private String logName;

	/**
	 * Create a FileUrlConnection from the given URL, to the given log
	 * @param url the URL to connect to
	 * @param logName the name of the log to send messages to
	 */
	public FileUrlConnection(URL url, String logName) throws IOException  {
		super(url);
		this.logName = logName;
		return;
	}

	public void connect() throws IOException {
		String	filename = url.getFile();
		// The source is opened only once; later calls reuse it.
		if ( fileSource == null ) {
			jiLogManager.logTraceText(logName,getClass().getName()+" to "+url);
			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
				jiLogManager.logText(logName,"jiFileURLConnection.connect(): filename="+filename);
			}
			try
			{
				if (DocumentSource.canOpen(filename,logName)){
					fileSource = new DocumentSource(filename, false, true, 0, true, logName); // try to open file
					fileSource.setActive(true);
					connected = true;
				}
			}
			catch (Exception ex) {
				jiLogManager.handleException(logName, ex);
				// Only the message is kept in the rethrown IOException; the original is logged
				// first.
				throw new IOException(ex.getMessage());
			}
		}
		// Reached when canOpen returns false, so the unchecked exception is turned into an
		// IOException by getInputStream.
		if (fileSource == null) {
			throw new IllegalStateException(filename+" not found");
		}
	}

	public InputStream getInputStream() throws IOException  {
		try {
			connect();
			return SourceStream.open(fileSource, logName); // return a stream created from the file
		}
		catch (Exception ex) {
			jiLogManager.handleException(logName,ex);
			throw new IOException(ex.getMessage());
		}
	}

}
