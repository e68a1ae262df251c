package ji.v1event;

/**
 * A mouse wheel movement passed to a panel: the scroll amount and type, the units to scroll, the
 * wheel rotation and the modifier keys.
 */
public class PanelEvent extends java.util.EventObject
{
    private final int scrollAmount;
    private final int scrollType;
    private final int unitsToScroll;
    private final int wheelRotation;
    private final int modifiers;

    public PanelEvent(Object source, int scrollAmount, int scrollType, int unitsToScroll, int wheelRotation, int modifiers)
    {
        super(source);
        this.scrollAmount = scrollAmount;
        this.scrollType = scrollType;
        this.unitsToScroll = unitsToScroll;
        this.wheelRotation = wheelRotation;
        this.modifiers = modifiers;
    }

    public int getScrollAmount() { return scrollAmount; }
    public int getScrollType() { return scrollType; }
    public int getUnitsToScroll() { return unitsToScroll; }
    public int getWheelRotation() { return wheelRotation; }
    public int getModifiers() { return modifiers; }
}
