/*
 * Top-level window that, when the user closes it, saves its bounds through SettingsFile at
 * storagePath, reloads the document and exits the JVM.
 */
package viewer.applet;

import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import app.document.DocumentPanel;
import app.io.SettingsFile;
import ji.v1base.LayoutBase;

/**
Main frame window; stores its bounds and exits when closed
*/

class MainFrame extends LayoutBase
{
	DocumentPanel		document		= null;
	int					bottomMargin	= 0;
	String				storagePath = null;
	
	public MainFrame (String title, DocumentPanel document, String storagePath)
	{
		super(title);
		this.document = document;
		this.storagePath = storagePath;
		addWindowListener (new WindowCloseHandler());
	}

	//-----------------------------------------------------------------------------------------

	class WindowCloseHandler extends WindowAdapter
	{
		public void windowClosing (WindowEvent evt)
		{
			Rectangle bounds = getBounds();
			// bottomMargin is subtracted first; for example, a window 600 high with a margin of 20
			// saves 580.
			bounds.height -= bottomMargin;
			new SettingsFile(storagePath).saveBounds (bounds);
			// A reload failure is ignored so that the exit still happens.
			try	{document.reloadDocument();}	catch (Exception e){}
			document.setRunning (true);
			System.exit (0);
		}
	}
}
