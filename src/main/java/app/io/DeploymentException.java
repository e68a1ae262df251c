/*
 * Wraps a deployment failure with a fixed message and a product name, which toString and
 * getDetails pass to MessageResources to build localized text.
 */
package app.io;

import app.document.DocumentFlags;
import app.util.DocumentSettings;

public class DeploymentException extends Exception {
	private String productName;
	public DeploymentException(Throwable cause,String productName) { 
		super("Error in viewer deployment, possibly caused by a partial "+"update to viewer archives.  ",cause); 
		this.productName=productName;
	}

	public String toString() { return ji.res.MessageResources.getMessage(1761,productName); }	
	public String getDetails() {
		String details=null;
		// Details come back null when the product's setting for DocumentFlags.flag is true;
		// otherwise four messages are joined with blank lines between them.
		if (DocumentSettings.getBooleanSetting(DocumentFlags.flag,productName)==false) {
		details="\n"+ji.res.MessageResources.getMessage(937,productName)+"\n \n"+
		ji.res.MessageResources.getMessage(938,productName)+"\n \n"+
		ji.res.MessageResources.getMessage(1762,productName)+"\n \n"+
		ji.res.MessageResources.getMessage(812,productName)+"\n \n";};
		
		return details;
	}
}
