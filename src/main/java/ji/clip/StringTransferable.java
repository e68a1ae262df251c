package ji.clip;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The purpose of this class is to make a string available to the clipboard
 */
public class StringTransferable implements Transferable {

	// this will hold the flavors used to find the right flavor to deliver
	private List flavors;

	// the actual contents
	private String text, html;

	/**
	 * Flavors are kept in insertion order, and getTransferDataFlavors reports them in that order,
	 * with plain text first.
	 */
	public StringTransferable(String html, String text) {
		//  Make a list of flavors we can deliver.
		flavors = new ArrayList();
		// Only the three MIME-typed flavors can throw ClassNotFoundException. If one does, the
		// error is printed and the list keeps only the flavors added before it.
		try {
			flavors.add( DataFlavor.stringFlavor );
			flavors.add(new DataFlavor("text/html;class=java.lang.String"));
			flavors.add(new DataFlavor("text/html;class=java.io.Reader"));
			flavors.add(new DataFlavor("text/html;charset=unicode;class=java.io.InputStream"));
		} catch(ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
		}
		//  Startup is done, save the string
		this.html = html;
		this.text = text;
	}

	//  @return an array of data flavors in which this data can be transferred
	public DataFlavor[] getTransferDataFlavors() {
		return (DataFlavor[])flavors.toArray( new DataFlavor[flavors.size()] );
	}

	//  @return boolean indicating wether or not this flavor is available
	public boolean isDataFlavorSupported(DataFlavor df) {
		return flavors.contains( df );
	}

	//  @return the string itself
	public Object getTransferData( DataFlavor df ) throws UnsupportedFlavorException {
		// stringFlavor is also represented by String, so it must be tested before the generic
		// String check. Otherwise plain-text requests would receive the html.
		if (df.equals(DataFlavor.stringFlavor)) {
			return text;
		} else if (String.class.equals(df.getRepresentationClass())) {
			return html;
		} else if (Reader.class.equals(df.getRepresentationClass())) {
			// Each call builds a new reader, because a reader can be consumed only once.
			return new StringReader(html);
		} else if (InputStream.class.equals(df.getRepresentationClass())) {
			// the flavor declares charset=unicode
			return new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_16));
		} else {
			throw new UnsupportedFlavorException( df );
		}
    }
}
