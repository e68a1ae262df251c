package ji.secure;

/**
 * What a user may do with an annotation.
 */
public class Permissions
{
    private boolean deletable = true;
    private boolean editable = true;
    private boolean movable = true;
    private boolean resizable = true;

    public boolean isDeletable() { return deletable; }
    public void setDeletable(boolean deletable) { this.deletable = deletable; }
    public boolean isEditable() { return editable; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public boolean isMovable() { return movable; }
    public void setMovable(boolean movable) { this.movable = movable; }
    public boolean isResizable() { return resizable; }
    public void setResizable(boolean resizable) { this.resizable = resizable; }
}
