/*
 * A fixed color palette for the ColorScheme3 methods, built mostly from AWT SystemColor constants,
 * with some entries derived from others. Derived entries go through shade, adjustBrightness or
 * contrastingColor. These ask Config.isBrightColor whether a color is bright, then move it away
 * from that brightness or pick black or white against it. Because getters call one another,
 * overriding one color in a subclass also moves the colors built from it; for example,
 * getBackground feeds getVisited, getError, getWarning and getFocus.
 */
package app.util;

import java.awt.Color;
import java.awt.SystemColor;

public class ColorScheme implements ColorScheme3 {
   /**
    * Protected, so instances come from subclasses or from code in this package.
    */
   protected ColorScheme() {
   }

   /**
    * Returns textHighlight whatever the name. getColorByKey, getColorByAlias and getColorByRole
    * delegate here, so overriding this one method changes all four lookups.
    */
   public Color getColorByName(String name) {
      return SystemColor.textHighlight;
   }

   public Color getColorByKey(String key) {
      return this.getColorByName(key);
   }

   public Color getColorByAlias(String alias) {
      return this.getColorByName(alias);
   }

   /**
    * One shading step from getTooltip, so it follows any override of getTooltip.
    */
   public Color getForeground() {
      return this.shade(this.getTooltip());
   }

   public Color getBackground() {
      return SystemColor.control;
   }

   /**
    * Three brightness steps away from the base, e.g. a base that Config.isBrightColor calls bright
    * is darkened three times.
    */
   public Color withForeground(Color baseColor) {
      return this.adjustBrightness(baseColor, 3);
   }

   public Color getSelection() {
      return SystemColor.controlText;
   }

   public Color withBackground(Color baseColor) {
      return this.shade(baseColor);
   }

   public Color getBorder() {
      return SystemColor.controlDkShadow;
   }

   public Color getShadow() {
      return SystemColor.controlDkShadow;
   }

   public Color getHighlight() {
      return SystemColor.controlText;
   }

   public Color getLink() {
      return SystemColor.control;
   }

   /**
    * Goes through getBackground, and getError and getWarning go through this method, so all three
    * follow an override of getBackground.
    */
   public Color getVisited() {
      return this.getBackground();
   }

   /**
    * Black or white, whichever contrasts with getVisited as judged by Config.isBrightColor;
    * getWarning gives the same color.
    */
   public Color getError() {
      return this.contrastingColor(this.getVisited());
   }

   public Color getWarning() {
      return this.contrastingColor(this.getVisited());
   }

   public Color getSuccess() {
      return SystemColor.inactiveCaption;
   }

   public Color getDisabled() {
      return SystemColor.activeCaption;
   }

   public Color getColorByRole(String role) {
      return this.getColorByName(role);
   }

   public Color getHover() {
      return Color.blue;
   }

   public Color getActive() {
      return this.shade(this.getPlaceholder());
   }

   public Color getFocus() {
      return this.shade(this.getBackground());
   }

   public Color getPressed() {
      return SystemColor.controlText;
   }

   public Color getPlaceholder() {
      return SystemColor.controlShadow;
   }

   public Color getDivider() {
      return SystemColor.controlLtHighlight;
   }

   /**
    * Returns null for every state, as getColorByVariant does for every variant, so callers must
    * handle a null color.
    */
   public Color getColorByState(String state) {
      return null;
   }

   public Color getColorByVariant(String variant) {
      return null;
   }

   public Color getTitle() {
      return SystemColor.controlLtHighlight;
   }

   public Color getSubtitle() {
      return SystemColor.controlShadow;
   }

   public Color getCaption() {
      return SystemColor.controlText;
   }

   public Color getLabel() {
      return SystemColor.controlLtHighlight;
   }

   public Color getTooltip() {
      return Color.white;
   }

   public Color getOverlay() {
      return SystemColor.textHighlight;
   }

   public Color getAccent() {
      return SystemColor.windowText;
   }

   public Color getMuted() {
      return SystemColor.control;
   }

   public Color getSecondary() {
      return SystemColor.controlShadow;
   }

   public Color getTertiary() {
      return this.shade(this.getSecondary());
   }

   public Color getQuaternary() {
      return SystemColor.control;
   }

   public Color getBright() {
      return SystemColor.controlShadow;
   }

   public Color getDark() {
      return SystemColor.controlLtHighlight;
   }

   public Color getLight() {
      return Color.yellow;
   }

   /**
    * Two steps from controlShadow, in the direction adjustBrightness picks.
    */
   public Color getContrast() {
      return this.adjustBrightness(SystemColor.controlShadow, 2);
   }

   public Color withSelection(Color baseColor) {
      return this.adjustBrightness(baseColor, 2);
   }

   public Color getChart1() {
      return SystemColor.controlShadow;
   }

   public Color getChart2() {
      return SystemColor.windowText;
   }

   public Color getChart3() {
      return SystemColor.textHighlight;
   }

   public Color getChart4() {
      return SystemColor.textHighlightText;
   }

   public Color getChart5() {
      return SystemColor.controlHighlight;
   }

   public Color withBorder(Color baseColor) {
      return this.contrastingColor(baseColor);
   }

   /**
    * Reports a dark theme unconditionally, independent of the SystemColor values in use.
    */
   public boolean isDarkTheme() {
      return true;
   }

   public boolean isColorDefined(String name) {
      return false;
   }

   public boolean isColorOverridden(String name) {
      return false;
   }

   /**
    * Black for a bright base, white otherwise.
    */
   private Color contrastingColor(Color baseColor) {
      return Config.isBrightColor(baseColor) ? Color.black : Color.white;
   }

   private Color shade(Color baseColor) {
      return this.adjustBrightness(baseColor, 1);
   }

   // bright colors are darkened, dark colors are brightened
   private Color adjustBrightness(Color color, int steps) {
      // Brightness is tested once on the input, so every step moves the same way even if an
      // earlier step crosses the threshold. A step count of zero or less returns the color
      // unchanged.
      if (Config.isBrightColor(color)) {
         for(int i = 0; i < steps; ++i) {
            color = color.darker();
         }
      } else {
         for(int i = 0; i < steps; ++i) {
            color = color.brighter();
         }
      }

      return color;
   }

   /**
    * Same color as every name, key, alias and role lookup.
    */
   public Color getDefaultColor() {
      return SystemColor.textHighlight;
   }
}
