/*
 * A panel that stacks a search field, a result bar, a navigation row and a clear button from top
 * to bottom, and at first shows only the field. Both setBounds and computeHeight read which parts
 * are visible, so a change in visibility needs a new layout, and setPanelsVisible does that
 * itself. Events from the field are forwarded to listeners registered with addResultListener, as
 * are action events from the result bar or the clear button. Those action events become codes 5
 * for the clear button and 1 for any other source. Navigation listeners are handed straight to the
 * NavigationBar.
 */
package app.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import app.document.DocumentPanel;
import app.util.Config;
import ji.v1base.BasePanel;
import ji.v1event.InteractionEvent;
import ji.v1event.InteractionListener;
import ji.v1event.NavigationListener;

import valritor.logging.jiLogManager;

public class SearchPanel extends BasePanel
  implements ActionListener, InteractionListener {

  // private data
  private boolean autoHeight;
  private SearchField searchField;
  private SearchResultBar resultBar;
  private NavigationBar navBar;
  private ClearSearchButton clearButton;
  /**
   * Receivers of fireEvent. dispose sets this to null, after which adding listeners and firing
   * events both do nothing.
   */
  private Vector listeners;
  /**
   * Panel id, used as the name for logged exceptions and passed to the clear button's antialiasing
   * call.
   */
  private String searchName;

/* constructor */
public SearchPanel(final String panelid,
		   		   final DocumentPanel o) {

  super( panelid, null );

  // With this flag set, the preferred height includes the search field's own preferred height.
  autoHeight = true;
  listeners = new Vector( );

  searchName = panelid;

  searchField = new SearchField( panelid, o, o.isPageNavEnabled( ) );
  searchField.addListener( this );

  resultBar = new SearchResultBar( o,
		      	 	 panelid );
  // Every part except the search field starts hidden, so the first layout gives the field the full
  // height.
  resultBar.setVisible( false );
  resultBar.addActionListener( ( ActionListener )this );

  navBar = new NavigationBar( panelid, o );
  navBar.setVisible( false );

  clearButton = new ClearSearchButton( panelid, 1343, o );
  clearButton.setVisible( false );
  clearButton.addClickListener( this );

  setBorderThickness( 0 );

  add( searchField );
  add( resultBar );
  add( navBar );
  add( clearButton );

} // sub Constructor

/**
 * Each part is hidden, removed from this container, disposed and then dropped. Any exception is
 * logged under the panel name, and the steps after it, including super.dispose, do not run.
 */
public void dispose() {

try {


  if( searchField != null ) {
    remove( searchField );
    searchField.dispose( );
    searchField = null;
    }

  if( resultBar != null ) {
    resultBar.setVisible( false );
    remove( resultBar );
    resultBar.dispose( );
    resultBar = null;
    }

    if( navBar != null ) {
      navBar.setVisible( false );
      remove( navBar );
      navBar.dispose( );
      navBar = null;
    }

    if( clearButton != null ) {
      clearButton.setVisible( false );
      remove( clearButton );
      clearButton.dispose( );
      clearButton = null;
    }

  if( listeners != null ) {
    listeners.removeAllElements( );
    listeners = null;
    }

  super.dispose( );

} //try

catch( Exception e )
{jiLogManager.handleException( searchName, e );}

} // sub dispose

/* void */
public void setText( final String sText, final boolean isNav ) {

    if( searchField != null ) {

        // The text is replaced only when it differs, but the caret still moves to the end whenever
        // isNav is true.
        if( searchField.getText( ).equals( sText ) == false )
            searchField.setText( sText );

        if( isNav == true )
            searchField.moveCaretToEnd( );

        return;

    } //if

} // sub setText

/* void */
public void markClicked( ) {

	if( searchField != null )
	  	searchField.clearText( );

} // sub markClicked

/* void */
public void setAutoHeight( final boolean autoHeight ) {

  this.autoHeight = autoHeight;

} // sub setAutoHeight

/* void */
public void setResultsVisible( final boolean visible ) {

    // resultBar is dereferenced without a check, so this must not be called after dispose.
    this.resultBar.setVisible( visible );

} // sub setResultsVisible

/* void */
public void setPanelsVisible( final boolean visible ) {

    // Showing the navigation row hides the result bar first. Hiding the row leaves the result bar
    // as it is.
    if( ( visible == true )
        && ( resultBar.isVisible( ) == true ) )
        resultBar.setVisible( false );

    this.navBar.setVisible( visible );

    this.clearButton.setVisible( visible );

  // The height is recomputed from the new visibility, and setBounds then also lays out the
  // children again.
  Rectangle bounds = this.getBounds( );
  bounds.height = this.computeHeight( );
  this.setBounds( bounds );

} // sub setPanelsVisible

/* void */
public void addListener( final NavigationListener l ) {

    this.navBar.addListener( l );

} // sub addListener

/* void */
public void removeListener( final NavigationListener l ) {

    this.navBar.removeListener( l );

} // sub removeListener

// methods overrides

/* void */
public void setBounds( final int x, final int y, final int w, final int h ) {

  super.setBounds( x, y, w, h );

  final int xx = 0;
  int yy = 0;
  int hh = h;

    // The rows below are reserved first: 20 pixels for the result bar and navBar.getHeight() for
    // navigation, normally 18 + 2. With h = 60 and both rows visible, the field gets 20 pixels and
    // the rows start at y = 20 and y = 40.
    if( resultBar.isVisible( ) == true )
        hh = hh - 20;

    if( navBar.isVisible( ) == true )
        hh = hh - navBar.getHeight( );

  searchField.setBounds( xx, yy, w, hh );

  yy += hh;

    if( resultBar.isVisible( ) == true ) {

    resultBar.setBounds( xx, yy, w, 20 );

        yy += 20;

    }//if

    if( navBar.isVisible( ) == true ) {
    // Takes the larger of the preferred size and the bar's own size. Four 18-pixel buttons give at
    // least 72 by 20.
    final Dimension d = navBar.getPreferredSize( );

    if( d.height < navBar.getHeight( ) )
      d.height = navBar.getHeight( );

    if( d.width < navBar.getWidth( ) )
      d.width = navBar.getWidth( );

    Config.applyBounds( navBar, new Rectangle( xx, yy, d.width, d.height ) );

    // the clear button sits at the right edge of the navigation row
    final Rectangle rect = new Rectangle( );
    rect.width = 18;
    rect.height = 18;
    // With w = 200, the 18-pixel button covers x = 182 through 199 on the navigation row.
    rect.x = w - rect.width;
    rect.y = yy;

     Config.applyBounds( clearButton, rect );

    }//if

} // sub setBounds

/* Dimension */
public Dimension getPreferredSize( ) {
  // The width follows the search field, and the height comes from the visible parts.
  final Dimension d = searchField.getPreferredSize( );
  d.height = computeHeight( );

  return d;
} // function getPreferredSize

/* int */
private int computeHeight( ) {
  final Dimension d = searchField.getPreferredSize( );

    // With autoHeight off, the field adds no height, so the result is only the visible rows, or 0
    // when both are hidden.
    if( autoHeight == false )
        d.height = 0;

    if( this.resultBar.isVisible( ) == true )
        d.height += 20;

    if( this.navBar.isVisible( ) == true )
        d.height += this.navBar.getHeight( );

  return d.height;
}

/* void */
public void showResult( final int index ) {

  // Only indices 0 through 98 show the result bar and hide navigation; any other index just
  // repaints the bar as it stands.
  if( ( ( index < 99 )
      	&& ( index >= 0 ) ) == true ) {
	resultBar.setVisible( true );
	resultBar.setResult( index );
	// This also recomputes the height, now counting the 20-pixel result row.
	this.setPanelsVisible( false );
  }//if

  resultBar.repaint( );

} // sub showResult

/* boolean */
public boolean isResultsVisible( ) {

  return this.resultBar.isVisible( );

} // function isResultsVisible

  // ActionListener implementation
  /* void */
  public void actionPerformed( final ActionEvent e ) {
      // A clear button click becomes code 5. Any other source, such as the result bar, becomes
      // code 1.
      if( e.getSource( ) == this.clearButton ) {
            this.fireEvent( new InteractionEvent( this, 5 ) );
      } else {
            this.fireEvent( new InteractionEvent( this, 1 ) );
      }
  } // sub actionPerformed

/* void */
public void addResultListener( final InteractionListener listener ) {

    // After dispose new listeners are ignored. Duplicates are also ignored.
    if( this.listeners == null )
        return;

    if( !this.listeners.contains( listener ) )
      this.listeners.addElement( listener );

} // sub addResultListener

  // InteractionListener implementation
  /* void */
  public void onInteraction( final InteractionEvent e ) {

    // Events from the search field are passed on unchanged.
    this.fireEvent( e );

  } // sub onInteraction

/* void */
private void fireEvent( final InteractionEvent e ) {

    if( e == null )
        return;

    if( this.listeners == null )
        return;

  // Listeners are called in the order they were added.
  for( int i = 0; i<this.listeners.size( ); i++ )
    ( ( InteractionListener )this.listeners.elementAt( i ) ).
      onInteraction( e );

} // sub fireEvent

/**
 * Returns the panel id of sp, which must not be null.
 */
static String getSearchName( SearchPanel sp )
{ return( sp.searchName ); }

/* class */
   class ClearSearchButton extends Stoppable {

    // private data
     private final SearchPanel owner;

    // overriden protected methods

    /* void */
    protected final void paintContent( final Graphics g ) {
    super.paintContent( g );
    }//

  /* constructor */
   public ClearSearchButton(final String panelid, final int port, final DocumentPanel o) {

    super("clearsearchbutton", panelid, port, o);

      owner = SearchPanel.this;

  } // sub Constructor

  /* Image */
  private Image createClearIcon(final Color bkColor, final boolean noicon) {

     // A 2-pixel inset gives ww = w - 6. For a 16 by 16 button, each stroke spans from (2,2) to
     // (12,12), and a copy shifted one pixel right thickens it.
     final Dimension d = getButtonSize( );
     final int w = d.width;
     final int h = d.height;
     final Image img = createOffscreenImage( w, h );
     final Graphics g = img.getGraphics( );
     int x;
     int y;
     int ww;

     AwtUtil.enableAntialiasing( g, SearchPanel.getSearchName(owner) );

     // Drawing failures are swallowed, and the partly drawn image is still returned.
     try {

     x = 2;
     y = 2;
     ww = w - ( ( ( x * 3 ) ) );

     // white cross on a red square
     g.setColor( Color.red );
     g.fillRect( 0, 0, w, h );
     g.setColor( Color.black );
     g.drawRect( 0, 0, w - 1, h - 1 );
     g.setColor( Color.white );
     g.drawLine( x, y, x + ww, y + ww);
     g.drawLine( 1+x, y, 1+x + ww, y + ww);
     g.drawLine( x, y+ww, x + ww, y );
     g.drawLine( 1+x, y+ww, 1+x + ww, y );

    }//try

    catch( final Exception e ) {
    }

    return img;

  } // function createClearIcon

    /* Image */
protected Image createImage() {

         // The finished icon is wrapped by createButtonImage over the default background.
         return( createButtonImage( createClearIcon( Config.getDefaultBackground( ), false ),
                                     Config.getDefaultBackground( ) ) );

    } // sub createImage

}//class ClearSearchButton

} // class SearchPanel
