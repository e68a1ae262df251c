package app.image;

import app.io.DataSource;

/**
 * Writes the bilevel rows a decoder turns into run lengths into the page's ImageSource. Strips
 * arrive in order, so rows given without a row number follow the last one.
 */
public class RunLengthWriter {

    private int stripStart = 0;
    private ImageSource lastSink = null;

    public void open(Object source, PageImage image, DataSource dataSource, String logName) {
        stripStart = 0;
    }

    /** Notes the first row of the next strip. */
    public void beginStrip(PageImage image, int stripIndex) {
    }

    /** One row of int runs at absolute row y (0-based). */
    public void writeRuns(int[] runs, int count, int y, int lineIndex, int stripIndex, PageImage image, ImageSource sink, boolean last) {
        lastSink = sink;
        sink.addIntRunRow(runs, count, y, false, last);
    }

    /** One row of short runs after the last row written. */
    public void writeRuns(short[] runs, int count, int lineIndex, int stripIndex, ImageSource sink, PageImage image) {
        lastSink = sink;
        sink.addRunRow(runs, count);
    }

    public void close(Object source, PageImage image, Object listener, ImageSource sink, boolean finished, String logName) {
        if (sink != null) sink.finish();
        lastSink = null;
    }
}
