/*
 * Supplies the colors of a UI scheme, most of them derived from one background: a custom
 * background if set, otherwise the fixed light blue when the system look is on, otherwise
 * SystemColor.control. Shadow and highlight colors are computed lazily behind stale flags, and
 * bevel shades are built on demand or when the background changes. When neither a custom
 * background nor the system look is active, the derived caches stay null and getters fall back to
 * SystemColor constants. Setters mark flags stale or clear caches so that the next getter
 * recomputes, and many getters return fixed colors.
 */
package app.util;

import java.awt.Color;
import java.awt.SystemColor;

import app.document.DocumentFlags;

/**
 * Colors are derived from the background and cached. The stale flags, reset() and
 * setCustomBackground() drop the caches so the next getter recomputes them.
 */
public class ColorScheme2 implements ColorScheme3 {

    /**
     * Used by getBackground only when the system look is on and no custom background is set.
     */
    private static final Color lightBlue = new Color(218, 236, 248);
    /**
     * Null means not yet computed. getColorByName fills it, setAccent replaces it, and reset and a
     * background change clear it.
     */
    private Color accentColor = null;
    /**
     * When non-null, getColorByAlias and getColorByRole return it unchanged instead of deriving a
     * color.
     */
    private Color overrideColor = null;
    /**
     * Neither reset nor setCustomBackground clears this. Only setLinkColor replaces it after the
     * first lookup.
     */
    private Color linkColor = null;
    private Color shadowColor = null;
    private Color topBevelColor = null;
    private Color bottomBevelColor = null;
    private Color dividerColor = null;
    private Color highlightColor = null;
    /**
     * Both flags start true so that the first shadow or highlight getter computes its value.
     */
    private boolean shadowStale = true;
    private boolean highlightStale = true;
    private Color customBackground = null;
    private boolean useSystemLook = false;

    /**
     * Only subclasses or classes in this package can create instances.
     */
    protected ColorScheme2() { }

    /**
     * Computed once and cached, so colorName only matters on the first call. If the check throws,
     * the result may be null.
     */
    public Color getColorByName(String colorName) {
        try {
            if (accentColor == null) {
                if (FeatureCheck.check(DocumentFlags.featureKey, colorName) && Config.isEnabled()) {
                    // Color.darker scales each channel by 0.7, so a (240, 240, 240) background
                    // gives (168, 168, 168).
                    accentColor = getBackground().darker();
                } else {
                    accentColor = new Color(0, 122, 179);
                }
            }
        } catch (Exception ex) {}
        return accentColor;
    }

    public Color getDefaultColor() { return null; }

    public Color getColorByKey(String key) {
        // This delegates to the cached link lookup, so key only matters on the first call.
        return resolveLinkColor(key);
    }

    public Color getColorByAlias(String key) {
        if (overrideColor != null) return overrideColor;
        // Each brighter() divides channels by 0.7, capped at 255. The default accent (0, 122, 179)
        // becomes (0, 174, 255), then (0, 248, 255), then (0, 255, 255).
        return getColorByName(key) .brighter() .brighter() .brighter();
    }

    public Color getForeground() {
        // With the light blue background (218, 236, 248), brighten gives (250, 255, 255).
        return brighten(getBackground());
    }

    /** The colour of the cross that marks "no colour" in a colour picker. */
    public Color getCrossColor() {
        return getForeground();
    }

    public Color getBackground() {
        if (customBackground != null) return customBackground;
        // A custom background takes precedence over the system look.
        if (useSystemLook) return lightBlue;
        return SystemColor.control;
    }

    public Color withForeground(Color base) {
        return base.darker().darker().darker();
    }

    public Color getSelection() {
        return shadowFor(false);
    }

    public Color withBackground(Color base) {
        // This must run first so that highlightColor matches the current background and system
        // look.
        refreshHighlights();
        // highlightColor is null unless isDarkTheme() is true.
        if (highlightColor == null) return brighten( brighten ( base . brighter() ) );
        return highlightColor;
    }

    public Color getBorder() {
        return shadowFor(false);
    }

    public Color getShadow() {
        return shadowFor(true);
    }

    public Color getHighlight() {
        return Color.black;
    }

    public Color getLink() {
        return Color.white;
    }

    public Color getVisited() {
        return Color.white;
    }

    public Color getError() {
        return Color.black;
    }

    public Color getWarning() {
        return Color.black;
    }

    public Color getSuccess() {
        return Color.GRAY;
    }

    public Color getDisabled() {
        refreshShadows();
        // With a derived shadow present, the disabled color is that shadow scaled to 115%.
        if (shadowColor != null) return brighten(shadowColor);
        return SystemColor.controlShadow;
    }

    public Color getColorByRole(String roleName) {
        if (overrideColor != null) return overrideColor;
        // The feature-path link color (0, 149, 189) becomes (0, 212, 255) here.
        return getColorByKey(roleName).brighter();
    }

    public Color getHover() {
        return Color.blue;
    }

    public Color getActive() {
        return shadowFor(false) .brighter();
    }

    public Color getFocus() {
        return getBackground().darker();
    }

    public Color getPressed() {
        return SystemColor.controlText;
    }

    public Color getPlaceholder() {
        return shadowFor(false) ;
    }

    public Color getDivider() {
        return buildHighlight();
    }

    public Color getColorByState(String stateName) {
        // The bevel shades are built lazily. setCustomBackground rebuilds them right away, and
        // reset clears them.
        if (topBevelColor == null) buildShades();
        // buildShades fills the top, bottom and divider shades in one call.
        return topBevelColor;
    }

    public Color getColorByVariant(String variant) {
        if (bottomBevelColor == null) buildShades();
        return bottomBevelColor;
    }

    public Color getTitle() {
        return shadowFor(false);
    }

    public Color getSubtitle() {
        return SystemColor.controlShadow;
    }

    public Color getCaption() {
        return Color.black;
    }

    public Color getLabel() {
        return buildHighlight();
    }

    public Color getTooltip() {
        return getBackground();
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

    public Color getEdge() {
        return shadowFor(false);
    }

    public Color getTertiary() {
        return shadowFor(false) .darker();
    }

    public Color getQuaternary() {
        return SystemColor.control;
    }

    public Color getBright() {
        return SystemColor.controlShadow;
    }

    public Color getDark() {
        return buildHighlight();
    }

    public Color getLight() {
        return Color.yellow;
    }

    public Color getContrast() {
        return shadowFor(false) .darker() .darker();
    }

    public Color withSelection(Color base) {
        return base.darker().darker();
    }

    public Color getChart1() {
        return shadowFor(false);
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
        return Color.black;
    }

    public Color withBorder(Color base) {
        return Color.black;
    }

    /**
     * Shadows and highlights are derived from the background only when this is true.
     */
    public boolean isDarkTheme() {
        return useSystemLook || customBackground != null;
    }

    public boolean isColorDefined(String color) {
        return DocumentFlags.matches(color, DocumentFlags.colorDefinedKey);
    }

    public boolean isColorOverridden(String c) {
        // Any of the three keys makes the answer false, so the order of the checks does not change
        // the result.
        if (DocumentFlags.matches(c, DocumentFlags.overriddenKey)) return false;
        if (DocumentFlags.matches(c, DocumentFlags.legacyKey)) return false;
        if (DocumentFlags.matches(c, DocumentFlags.classicKey)) return false;
        return true;
    }

    public void reset() {
        customBackground = null;
        accentColor = null;
        overrideColor = null;
        bottomBevelColor = null;
        topBevelColor = null;
        shadowStale = true;
        highlightStale = true;
        // useSystemLook and linkColor keep their values across a reset.
        TextUtil.reset();
    }

    public void setAccent(Color accent) {
        if (accent != null) {
            // The link color follows the accent only when the accent actually changes.
            if (accentColor == null || !accentColor.equals(accent)) {
                // This runs before the assignment below because the comparison needs the old
                // accent.
                setLinkColor(accent);
            }
            accentColor = accent;
        }
    }

    public void setAccentName(String colorName) {
        // If parseColor gives null, setAccent makes no change.
        setAccent(TextUtil.parseColor(colorName));
    }

    public void setOverride(Color override) {
        // A null override is ignored. Only reset() clears an override.
        if (override != null) overrideColor = override;
    }

    public void setOverrideName(String colorName) {
        setOverride(TextUtil.parseColor(colorName));
    }

    public void setCustomBackground(Color color) {

        // Old null with new red counts as a change, and so does old red with new null, which falls
        // back to the system look or SystemColor.control.
        boolean changed = false;

        // Null-to-null and equal colors count as no change, so the caches survive.
        if (customBackground == null && color == null) {
            changed = false;
        } else if (customBackground != null && color != null && customBackground.equals(color)) {
            changed = false;
        } else {
            changed = true;
        }

        if (changed) {
            customBackground = color;
            highlightStale = true;
            shadowStale = true;
        }

        if (changed) {
            // The accent and override are dropped so that they are derived again from the new
            // background.
            accentColor = null;
            overrideColor = null;
            // This runs after customBackground is assigned, so the shades come from the new
            // background.
            buildShades();
        }
    }

    public void setCustomBackgroundName(String colorName) {
        // A null parse result clears a custom background that was set.
        setCustomBackground(TextUtil.parseColor(colorName));
    }

    public void setSystemLook(boolean system) {
        // The caches are invalidated even if the value is unchanged. The accent is kept.
        useSystemLook = system;
        shadowStale = true;
        highlightStale = true;
        topBevelColor = null;
        bottomBevelColor = null;
    }

    private static int clamp(int value) {
        // Color's int constructor rejects channels outside 0-255 with IllegalArgumentException, so
        // buildShades passes every channel through here.
        if (value < 0)   return 0;
        if (value > 255) return 255;
        return value;
    }

    private void refreshShadows() {
        if (shadowStale) {        
            shadowColor = null;
            // The light blue background (218, 236, 248) darkens to (152, 165, 173) and then to
            // (106, 115, 121).
            if (isDarkTheme()) shadowColor = getBackground() .darker() .darker();
            // The flag is cleared even when the result is null, so the fallback case skips
            // recomputing on later calls.
            shadowStale = false;
        }
    }

    private void refreshHighlights() {
        if (highlightStale) {
            highlightColor = null;
            // The light blue background brightens to (255, 255, 255) because every channel divided
            // by 0.7 exceeds 255.
            if (isDarkTheme()) highlightColor = getBackground() . brighter();
            highlightStale = false;
        }
    }

    /**
     * Cached after the first call. setAccent can replace the value later.
     */
    private Color resolveLinkColor(String key) {
        try {
            if (linkColor == null) {
                if (FeatureCheck.check(DocumentFlags.featureKey, key) && Config.isEnabled()) {
                    // When the check fails, the link color reuses the accent, and that call also
                    // caches accentColor.
                    linkColor = new Color(0, 149, 189);
                } else {
                    linkColor = getColorByName(key);
                }
            }
        } catch (Exception ex) {}
        return linkColor;
    }

    /**
     * dark only chooses between the system fallbacks. A derived shadow is used for both.
     */
    private Color shadowFor(boolean dark) {
        refreshShadows();
        if (shadowColor == null) {
            // Outside the dark theme, getShadow gives controlDkShadow while getBorder and the
            // others give controlShadow.
            return dark ? SystemColor.controlDkShadow : SystemColor.controlShadow;
        }
        return shadowColor;
    }

    private Color buildHighlight() {
        refreshHighlights();
        // SystemColor.controlLtHighlight serves getDivider, getLabel and getDark when no
        // background-derived highlight exists.
        if (highlightColor == null) return SystemColor.controlLtHighlight;
        return highlightColor;
    }

    private void buildShades() {
        Color base = getBackground();
        int r = base.getRed();
        int g = base.getGreen();
        int b = base.getBlue();
        // With a (240, 240, 240) background: bottom bevel 252, top bevel 228, divider 216. Each
        // channel is clamped to 0-255.
        int step = 12;
        bottomBevelColor = new Color(clamp(r + step), clamp(g + step), clamp(b + step));
        topBevelColor    = new Color(clamp(r - step), clamp(g - step), clamp(b - step));
        dividerColor     = new Color(clamp(r - step - step), clamp(g - step - step), clamp(b - step - step));
    }

    private void setLinkColor(Color color) {
        // A null color leaves the current link color in place.
        if (color != null) linkColor = color;
    }

    /**
     * Scales each channel to 115%, capped at 255, so 200 gives 230 and 240 gives 255. The
     * 0xFF000000 term makes the color opaque.
     */
    private Color brighten(Color c) {
        int r = (c.getRed()   * 115) / 100;
        int g = (c.getGreen() * 115) / 100;
        int b = (c.getBlue()  * 115) / 100;
        if (r > 255) r = 255;
        if (g > 255) g = 255;
        if (b > 255) b = 255;
        // Each channel is at most 255 after capping, so the shifted fields never overlap.
        return new Color(0xFF000000 + (r << 16) + (g << 8) + b);
    }

}
