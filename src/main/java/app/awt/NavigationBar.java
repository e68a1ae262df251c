package app.awt;

import java.awt.Container;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import app.document.DocumentPanel;
import app.util.Config;
import ji.v1event.NavigationEvent;
import ji.v1event.NavigationListener;

/* A panel hosting four navigation buttons: first, previous,
   next and last page. */
public class NavigationBar extends Container
  implements ActionListener {

  /**
   * Entry i goes to the button with index i, so the array needs one entry per button and must stay
   * in the same order as the buttons.
   */
  private static final int[] PORTS = new int[]{1336,1337,1338,1339};

  // private data
  private Vector listeners;
  /**
   * Index 0 to 3 means first, previous, next and last page. The index picks both the button image
   * and the code of the NavigationEvent it fires.
   */
  private NavigationButton[] buttons;

/* constructor */
public NavigationBar(final String panelid, final DocumentPanel o) {

  super();

  buttons = new NavigationButton[ 4 ];
  listeners = new Vector( );

  for( int i = 0; i < 4; i++ ) {
    buttons[ i ] = new NavigationButton( panelid, PORTS[ i ], o, i );
    // Buttons start hidden. NavigationBar.setVisible shows or hides all four together.
    buttons[ i ].setVisible( false );
    add( buttons[ i ] );
    // The bar turns each button click into a NavigationEvent for its own listeners.
    buttons[ i ].addClickListener( this );
  }

} // sub Constructor


/* public methods */

/* sub */
public void dispose() {

  // After dispose, getHeight, getWidth and setBounds handle the null array, and addListener
  // creates a new listener vector.
  if( buttons != null ) {
    for (int i = 0; i < buttons.length; i++)
      if (buttons[i] != null) {
        buttons[i].dispose();
        buttons[i] = null;
      }
    buttons = null;
  }

  if( listeners != null ) {
    listeners.removeAllElements( );
    listeners = null;
  }

} // sub dispose

/* void */
public void addListener( final NavigationListener l ) {

  if( listeners == null )
    listeners = new Vector( );    

  // A listener added twice is kept once, so it is notified once per click.
  if( !listeners.contains( l ) )
    listeners.addElement( l );

} // sub addListener

/* void */
public void removeListener( final NavigationListener l ) {

  if( listeners != null )
    if( listeners.contains( l ) )
      listeners.removeElement( l );

} // sub removeListener

// methods overrides

/* int */
public int getHeight( ) {

  // Height is the first button's height plus 2 pixels: 18 + 2 = 20, the same as the fallback when
  // there are no buttons.
  if( buttons != null )
    if( buttons.length > 0 )
      if( buttons[ 0 ] != null )
    return buttons[ 0 ].getHeight( ) + 2;

  return 20;

} // function getHeight

/* int */
public int getWidth( ) {

  // Width is the sum of the button widths: 4 × 18 = 72, or 0 after dispose.
  final int[] w = new int[ 1 ];

  if( buttons != null ) {
    for( int i = 0; i< buttons.length; i++ )
      if( buttons[ i ] != null ) {
    w[ 0 ] += buttons[ i ].getWidth( );
      }
  }

  return w[ 0 ];

} // function getWidth

/* void */
public void setBounds( final int x, final int y, final int w, final int h ) {

  // Buttons sit side by side from the bar's left edge, each at its own width and the full height h.
  // With x = 0 they start at 0, 18, 36 and 54.
  int xx = 0;

  super.setBounds( x, y, w, h );

  if( buttons != null ) {
    for( int i = 0; i < buttons.length; i++ )
      if( buttons[ i ] != null ) {
    buttons[ i ].setBounds( xx, 0, buttons[ i ].getWidth( ), h );
    xx += buttons[ i ].getWidth( );
      }
  }

} // sub setBounds

/* void */
public void setVisible( final boolean visible ) {

  // Acts only when visibility actually changes, so repeated calls leave the buttons alone.
  if( isVisible( ) != visible ) {

    for( int i = 0; i < buttons.length; i++ )
      buttons[ i ].setVisible( visible );

    super.setVisible( visible );

  }

} // sub setVisible

  // ActionListener implementation
  /* void */
  public void actionPerformed( final ActionEvent e ) {
    final Object o;
    NavigationEvent ne;
    int n;

    o = e.getSource( );
    ne = null;

    // Only clicks from a NavigationButton fire. The event code equals the button index, and an
    // index outside 0..3 fires nothing.
    if( o instanceof NavigationButton ) {

      switch( ( (NavigationButton )o ).getIndex( ) ) {
        case 0: ne = new NavigationEvent(this, 0); break;
        case 1: ne = new NavigationEvent(this, 1); break;
        case 2: ne = new NavigationEvent(this, 2); break;
        case 3: ne = new NavigationEvent(this, 3); break;
      }     

      // Listeners are notified in the order they were added.
      if( ne != null )
    for( n = 0; n < listeners.size( ); n++ ) {
      ((NavigationListener)listeners.elementAt( n )).
                                 onNavigation( ne );
    }

    }

  } // sub actionPerformed

  // private nested classes
  /* class */
  private class NavigationButton extends Stoppable {

    // private data
    private final NavigationBar owner;
    private String iconName;
    private int index;

    /* constructor */
public NavigationButton(final String panelid, final int port, final DocumentPanel o, final int index) {

      super("navigation", panelid, port, o);

      owner = NavigationBar.this;
      // The panel id selects the panel settings whose foreground colour draws the arrow.
      iconName = panelid;
      this.index = index;

    } // sub Constructor

    // public methods

    /* int */
    public int getIndex( ) { return index; }

  /* sub */
public void dispose() {

super.dispose();

} // sub dispose

// methods overrides

/* int */
public int getHeight( ) {
  // Fixed 18×18 size. NavigationBar uses it for its own width and height.
  return 18;
} // sub getHeight

  /* int */
  public int getWidth( ) {
    return 18;
  } // sub getWidth

  /* Image */
  private Image getFirstImage( ) {

    // First and previous use 270, next and last use 90. First and last differ from their
    // neighbours only in the fourth argument.
    return ( createArrowImage( getBackground( ),
	       Config.getPanelSettings( iconName ).
	       getForeground( ),
	       270,
	       true,
	       false ) );

  } // function getFirstImage

  /* Image */
  private Image getPreviousImage( ) {

    return ( createArrowImage( getBackground( ),
	      		Config.getPanelSettings( iconName ).getForeground( ),
	       		270,
	       		false,
	       		false ) );

  } // function getPreviousImage

  /* Image */
  private Image getNextImage( ) {

    return ( createArrowImage( getBackground( ),
	           Config.getPanelSettings( iconName ).
	           getForeground( ),
	           90,
	           false,
	           false ) );

  } // function getNextImage

  /* Image */
  private Image getLastImage( ) {

    return ( createArrowImage( getBackground( ),
	           Config.getPanelSettings( iconName ).
	           getForeground( ),
	           90,
	           true,
	           false ) );

  } // sub getLastImage

  /* Image */
protected Image createImage() {

    // An index outside 0..3 gives no image.
    switch( index ) {

      case 0: return( getFirstImage( ) );
      case 1: return( getPreviousImage( ) );
      case 2: return( getNextImage( ) );
      case 3: return( getLastImage( ) );

    }//switch

    return null;

  } // function createImage

}//class NavigationButton

}//class NavigationBar
