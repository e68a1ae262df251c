package ji.document.pool;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import app.document.DocumentPanel;
import app.io.DataSource;
import app.util.DocumentSettings;
import ji.pool.KeyFactory;
import ji.pool.ObjectPool;

/**
 * Makes the hidden document panels that a pool hands out: a panel for the applet to reuse from
 * one page to the next, or one that decodes the images embedded in a document.
 */
public class DocumentPools implements ObjectPool.Factory
{
    private static DocumentPool globalPool = null;

    private final String name;

    public DocumentPools(String name)
    {
        this.name = name;
    }

    public Object create(KeyFactory request) throws Exception
    {
        Object document = request.createObject();
        return (document instanceof DocumentPanel) ? new DocumentPoolItem((DocumentPanel) document) : null;
    }

    public void destroy(Object item)
    {
        if (item instanceof DocumentPoolItem)
        {
            ((DocumentPoolItem) item).release();
        }
    }

    public static synchronized boolean isGlobalPoolCreated()
    {
        return globalPool != null;
    }

    /** The pool of the panels that decode embedded images. */
    public static synchronized DocumentPool getGlobalPool()
    {
        if (globalPool == null)
        {
            DocumentPools factory = new DocumentPools("global");
            globalPool = new DocumentPool("global-pool", new ObjectPool(120000L, 0L, factory));
        }
        return globalPool;
    }

    /** A named pool of document panels. */
    public static class DocumentPool
    {
        private final String name;
        private final ObjectPool pool;

        public DocumentPool(String name, ObjectPool pool)
        {
            this.name = name;
            this.pool = pool;
        }

        public DocumentPoolItem acquire(KeyFactory request) throws Exception
        {
            return (DocumentPoolItem) pool.acquire(request);
        }

        public void release(DocumentPoolItem item)
        {
            pool.release(item);
        }

        /** Hands the item back to the pool. */
        public void getItem(DocumentPoolItem item)
        {
            pool.release(item);
        }

        public void remove(KeyFactory request)
        {
            pool.remove(request);
        }

        public void clear()
        {
            pool.clear();
        }
    }

    /** A hidden document panel of a pool. */
    public static class DocumentPoolItem
    {
        private final DocumentPanel document;

        DocumentPoolItem(DocumentPanel document)
        {
            this.document = document;
        }

        public DocumentPanel getDocument()
        {
            return document;
        }

        public String getLogName()
        {
            return document.getInstanceName();
        }

        public DataSource getDataSource()
        {
            return DataSource.getInstance(document.getInstanceName());
        }

        public DocumentSettings getSettings()
        {
            return document.getOptions();
        }

        public void refresh()
        {
            document.reloadDocument();
        }

        /** Opens the file in the panel and waits up to 10 s for its first page. */
        public void addFile(String path)
        {
            document.openPage(path, 1);
            for (int i = 0; i < 100 && !document.isDocumentLoaded(); i++)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ex)
                {
                    break;
                }
            }
        }

        /**
         * The page shown by the panel, drawn as its view shows it at one pixel per page pixel (the
         * view's panel draws no page).
         */
        public BufferedImage getPageImage()
        {
            document.getImageView().setScale(1.0);
            Dimension d = document.getImageView().getDisplaySize();
            BufferedImage image = new BufferedImage(Math.max(d.width, 1), Math.max(d.height, 1), BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            document.getImageView().paintPage(g);
            g.dispose();
            return image;
        }

        void release()
        {
            document.releaseResources();
        }
    }
}
