package app.annotate;

/** A two-state tool (0 off, 1 on) that follows the front annotation's options. */
public class ToggleItem {
    private int state = 0;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
