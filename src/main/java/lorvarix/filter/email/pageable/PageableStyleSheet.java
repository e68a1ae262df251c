/*
 * Style sheet whose background lookup sends PageableCSS.ColorValue background colors to its own
 * PageableCSS resolver and leaves every other background value to the standard StyleSheet logic.
 */
package lorvarix.filter.email.pageable;

import java.awt.Color;

import javax.swing.text.AttributeSet;
import javax.swing.text.html.CSS;
import javax.swing.text.html.StyleSheet;

public class PageableStyleSheet extends StyleSheet {

  /** Custom color resolver */
  private PageableCSS colorResolver;

  public PageableStyleSheet() {
    if(colorResolver == null) {
      colorResolver = new PageableCSS();
    }
  }

  /** ovverridden get background method */
  public Color getBackground(AttributeSet a) {
    Color c;
    // The test is on the value's type, so a plain CSS color never reaches the resolver.
    if( a.getAttribute(CSS.Attribute.BACKGROUND_COLOR) instanceof PageableCSS.ColorValue ) {
      c = colorResolver.getColor(a, CSS.Attribute.BACKGROUND_COLOR);
    } else{
      c = super.getBackground(a);
    }
    return c;
  }
}
