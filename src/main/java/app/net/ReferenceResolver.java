/*
 * Turns a reference such as "doc#attach=2.3" into the content of a nested attachment by walking
 * its levels one by one. The first loop asks the loader for each deeper fragment and stops at the
 * first one it cannot resolve. The second loop then opens the last resolved content as a page
 * image, takes the attachment at this level's index from its filter, and resolves that attachment
 * through the loader. Each level's image and source are released before the next level opens, and
 * again in the finally block.
 */
package app.net;

import app.document.AttachmentHost;
import app.document.AttachmentInfo;
import app.document.DocumentPanel;
import app.io.DocumentSource;
import app.image.PageImage;
import app.util.MimeUtil;
import html.filter.FilterFactory;
import app.io.ModuleException;

public class ReferenceResolver {

	public static String resolveReference(
		String image,
		String current,
		Object owner,
		String creationLog,
		AttachmentLoader loader,
		boolean justHref)
		throws Exception {
		//if there is no reference, return the current value
		if (image.indexOf('#') == -1) {
			// Without a fragment there is no attachment path, so the caller's value is returned
			// unchanged; a fragment without an attach key also ends here through the null
			// reference below.
			return current;
		}

		DocumentPanel dp = null;
		boolean isText = false;
		if (owner instanceof DocumentPanel) {
			dp = (DocumentPanel) owner;
		}
		String results = current;
		AttachmentReference ref =
			AttachmentReference.parse(image, creationLog);
		DocumentSource attachment = null;
		PageImage ai = null;
		String filename = MimeUtil.getFileName(image);
		String pageContentType = MimeUtil.typeForFileName(filename);
		if (ref != null) {
			String documentPath = ref.getDocumentPath();
			try {
				// With justHref the document itself is not resolved; the given current value
				// stands for it.
				if (justHref) {
					results = current;
				} else {
					results = loader.resolve(documentPath, isText);
				}
				if (results == null) {
					return current;
				}
				// For indexes [1, 2], the fragments tried are "doc#attach=2" and then
				// "doc#attach=2.3"; each hit becomes current and moves the position on.
				while (ref.hasNext()) { // get the fragment up to this level
					results = loader.resolve(ref.buildFragment(), isText);
					if (results == null) {
						break;
					}
					documentPath = ref.buildFragment();
					current = results;
					ref.advance();
				}
				while (ref.hasNext()) {
					// release the previous level before opening the next one
					if (ai != null) {
						if (ai.filter != null) {
							ai.filter.close(ai, dp);
						}
						ai.dispose(owner, creationLog);
						ai = null;
					}
					if (attachment != null) {
						attachment.close();
						attachment = null;
					}
					// The source reads the content resolved for the previous level; isText is
					// false here, so content is never opened as text.
					attachment =
						new DocumentSource(
							current,
							isText,
							false,
							0,
							false,
							creationLog);
					// prefer the name and type known to the loader
					DocumentInfo info = loader.getInfo(documentPath, creationLog);
					if (info != null) {
						filename = info.fileName == null ? filename : info.fileName;
						pageContentType = info.contentType == null ? pageContentType : info.contentType;
					}
					ai =
						FilterFactory.createPageImage(
							documentPath,
							attachment,
							documentPath,
							current,
							dp,
							false,
							dp,
							filename,
							pageContentType,
							creationLog,
							false,
							120,
							120,
							1,
							false,
							1,
							null,
							false,
							false,
							false,
							null,
							null,
							null,
							false,
							false,
							false,
							false);
					if (ai == null) {
						throw new ModuleException(
							"Unable to create image header for: "
								+ documentPath
								+ " from "
								+ image);
					}
					if (ai.filter == null) {
						throw new ModuleException(
							"Unable to load filter for: "
								+ documentPath
								+ " from "
								+ image);
					}
					// The path now includes this level's index, so the error message below and the
					// next loader lookup name the attachment being opened, not its parent.
					documentPath = ref.buildFragment();
					int attachmentIndex = ref.getAttachmentIndex();
					// If the filter reports no attachments, results keeps its earlier value and
					// that becomes current for the next level.
					if (ai.filter.hasAttachments()) {
						AttachmentInfo[] as = ai.filter.getAttachments();
						if (attachmentIndex < as.length) {
							results =
								loader.resolveAttachment(
									creationLog,
									as[attachmentIndex],
									null,
									(AttachmentHost) ai.filter,
									isText);
						} else {
							throw new IllegalArgumentException(
								"Invalid attachment reference: "
									+ image
									+ " at "
									+ documentPath);
						}
					}
					current = results;
					ref.advance();
				}
				return current;
			} finally {
				if (ai != null) {
					if (ai.filter != null) {
						ai.filter.close(ai, dp);
					}
					ai.dispose(owner, creationLog);
					ai = null;
				}
				if (attachment != null) {
					attachment.close();
				}
			}
		}
		return results;
	}
}
