package app.document;

import java.awt.BorderLayout;

import app.image.ImageView2;

/** The layout of a document panel: tool bar, page view and status bar, and the resolution the page is shown at. */
public class PanelLayout extends BorderLayout {

    private ImageView2 view = null;

    void setView(ImageView2 v) {
        view = v;
    }

    /** Screen pixels per inch of the page shown. */
    public double getResolution() {
        return view == null ? 96 : view.getResolution();
    }
}
