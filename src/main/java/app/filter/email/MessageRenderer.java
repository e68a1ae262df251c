/*
 * Defines the contract for message renderers. An implementation converts, loads or opens a source
 * for a render target and listener. It reports its page count and per-page sizes, draws a page at
 * an offset, and supports start, stop and zoom.
 */
package app.filter.email;

import javax.swing.text.Document;

import ji.v1event.ViewerListener;

public interface MessageRenderer
{
    void render( app.image.RenderTarget target, int page, int offsetX, int offsetY ) throws Exception;

    void start();

    void stop();

    Document convert( app.io.DocumentSource source ) throws Exception;

    void load( app.io.DocumentSource source, app.image.RenderTarget target, ViewerListener listener ) throws Exception;

    int getPageWidth( int page );

    int getPageHeight( int page );

    int getPageCount();

    void setTarget( app.image.RenderTarget target );

    void open( String source, app.image.ImageProperties properties, app.image.RenderTarget target, ViewerListener listener, app.document.DocumentPanel panel, boolean initialLoad ) throws Exception;

    void setZoom( double zoom );
}
