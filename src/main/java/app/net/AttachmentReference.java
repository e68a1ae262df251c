package app.net;

import java.util.Hashtable;
import java.util.StringTokenizer;

import app.document.DocumentFlags;
import app.util.AppUtil;
import app.util.UrlFragments;

import valritor.logging.jiLogManager;

/**
 * Parsed form of a fragment such as "#attach=3.1&pageNumber=2". Levels are stored zero-based, so
 * this gives indexes [2,0] and page 2.
 */
public class AttachmentReference {

	/**
	current page number of the link
	*/
	private int pageNumber;
	/**
	array of attachment page indexes
	*/
	private int[] pageIndexes;
	/**
	current position in the array
	*/
	private int position;
	/**
	one flag per attachment level
	*/
	private boolean[] visited;
	/** used to keep track of the document path */
	private String documentPath;

	private AttachmentReference(String documentPath, int[] pageIndexes, int pageNumber) {
		this.pageNumber = pageNumber;
		this.position = 0;
		//we can assume the array is fully populated
		this.pageIndexes = pageIndexes;
		this.visited = new boolean[pageIndexes.length];
		for (int i = 0; i < visited.length; i++) {
			visited[i] = false;
		}
		this.documentPath = documentPath;
	}

	/**
	 * Gets the document path in front of the fragment
	 *
	 * @return    The document path
	 */
	public String getDocumentPath() {
		return documentPath;
	}

	/**
	 * Gets the attachment index at the current position
	 *
	 * @return    The attachment index
	 */
	public int getAttachmentIndex() {
		// Valid only while hasNext is true.
		return pageIndexes[position];
	}

	/** returns whether or not there are additional levels and attachment references */
	public boolean hasNext() {
		return position < pageIndexes.length;
	}

	/** advances the array pointer position by one (used *after* this position is used)  */
	public void advance() {
		// The position may reach the array length but never go past it.
		if (position == pageIndexes.length) {
			throw new IllegalStateException();
		}
		position++;
	}

	/** builds a uri fragment based on the levels where the pointer is currently pointed at */
	public String buildFragment() {
		// Rebuilds the one-based form up to and including the current level. For path "doc",
		// indexes [2,0] and position 0, this gives "doc#attach=3".
		StringBuffer url = new StringBuffer(documentPath + "#attach=");
		for (int i = 0; i <= position && i < pageIndexes.length; i++) {
			if (i > 0 && i > 0) {
				url.append(".");
			}
			url.append((pageIndexes[i] + 1));
		}

		if ((position == pageIndexes.length) && (pageNumber != -1)) {
			url.append("&pageNumber=").append(pageNumber);
		}
		return url.toString();
	}

	public static AttachmentReference parse(String href, String creationLog) {
		if (href.indexOf('#') == -1) {
			return null;
		}

		StringTokenizer st = null;
		Hashtable urlValues = null;
		int pageNumber = -1;
		String attach = null;

		try {
			urlValues = UrlFragments.parseFragment((Object) href);
			attach = (String) urlValues.get("pageNumber");
			if (attach != null) {
				// When pageNumber is missing, it stays -1.
				pageNumber = AppUtil.toInt(attach, -1);
			}
			attach = (String) urlValues.get(DocumentFlags.attachKey.getKey());

			if (attach != null) {
				st = new StringTokenizer(attach, ".");
				int[] pageIndexes = new int[st.countTokens()];
				int position = 0;
				int count = pageIndexes.length -1;
				while (st.hasMoreTokens()) {
					String attachString = st.nextToken();
					// Each dotted token is one level, converted from one-based to zero-based. A
					// non-numeric token is logged and gives null.
					pageIndexes[position++] =
						Integer.parseInt(attachString) - 1;
				}
				// The document path is everything before the first '#'.
				return new AttachmentReference(
					href.substring(0, href.indexOf('#')),
					pageIndexes,
					pageNumber);
			} else {
				// With no attach key there is no reference, so the caller keeps its current value.
				return null;
			}
		} catch (NumberFormatException nfe) {
			jiLogManager.logText(
				creationLog,
				"Invalid attachment reference:  " + attach);
			return null;
		}
	}
}
