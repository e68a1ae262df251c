/*
 * Shows a multi-line text with an optional progress bar under it, kept at the full size of its
 * parent container. The ProgressListener callbacks go through setText and setProgress, and each of
 * those repaints.
 */
package start;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.StringTokenizer;

import valritor.zip.ProgressListener;

/**
 * The panel the installer shows while it downloads and unpacks the viewer: a text (progress
 * line or message, several lines) and a progress bar. It fills the container it is added to.
 */
public class ProgressPanel extends Panel implements ProgressListener {
	private String text = "";
	private int progress = 0;
	private boolean barVisible = false;

	public ProgressPanel() {
		super( null );
	}

	public void addNotify() {
		super.addNotify();
		final Container parent = getParent();
		if ( parent != null ) {
			fit( parent );
			parent.addComponentListener( new ComponentAdapter() {
				public void componentResized( ComponentEvent e ) {
					fit( parent );
				}
			} );
		}
	}

	private void fit( Component parent ) {
		setBounds( 0, 0, parent.getWidth(), parent.getHeight() );
	}

	/**
	 * @param percent 0 to 100; 0 hides the bar
	 */
	public void setProgress( int percent ) {
		// A value outside 0 to 100 is clamped, so 150 shows a full bar and -5 hides it.
		progress = Math.max( 0, Math.min( 100, percent ) );
		barVisible = progress > 0;
		repaint();
	}

	public int getProgress() {
		return progress;
	}

	public void setText( String text ) {
		this.text = ( text == null ) ? "" : text;
		refresh();
	}

	public String getText() {
		return text;
	}

	public void refresh() {
		if ( getParent() != null )
			fit( getParent() );
		repaint();
	}

	public void notifyStart( String caption, boolean reset ) {
		if ( caption != null )
			setText( caption );
		if ( reset )
			setProgress( 0 );
	}

	public void notifyProgress( int percent ) {
		setProgress( percent );
	}

	public void update( Graphics g ) {
		// Skips AWT's default clearing of the panel before painting, because paint fills the whole
		// panel itself.
		paint( g );
	}

	public void paint( Graphics g ) {
		int w = getWidth();
		int h = getHeight();
		g.setColor( getBackground() == null ? Color.white : getBackground() );
		g.fillRect( 0, 0, w, h );
		g.setColor( Color.black );

		FontMetrics fm = g.getFontMetrics();
		int lineHeight = fm.getHeight();
		int y = 10 + fm.getAscent();

		// The delimiters come back as tokens. A newline directly after text only ends that line. A
		// newline at the start or after another newline adds an empty line, so "a\n\nb" draws b
		// two line heights below a.
		StringTokenizer lines = new StringTokenizer( text, "\n", true );
		boolean lastWasBreak = true;
		while ( lines.hasMoreTokens() ) {
			String line = lines.nextToken();
			if ( line.equals( "\n" ) ) {
				if ( lastWasBreak )
					y += lineHeight;
				lastWasBreak = true;
				continue;
			}
			g.drawString( line, 10, y );
			y += lineHeight;
			lastWasBreak = false;
		}

		if ( barVisible ) {
			// The bar sits 4 pixels under the text but never lower than 24 pixels above the bottom
			// edge.
			int barY = Math.min( y + 4, h - 24 );
			int barW = Math.max( 0, w - 20 );
			g.drawRect( 10, barY, barW, 14 );
			g.setColor( new Color( 0, 0, 160 ) );
			// The fill spans the inner width in proportion to progress: with barW 200 and progress
			// 50, it is 199 * 50 / 100 = 99 pixels wide.
			g.fillRect( 11, barY + 1, ( barW - 1 ) * progress / 100, 13 );
		}
	}
}
