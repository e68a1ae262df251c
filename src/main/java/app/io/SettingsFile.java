package app.io;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The standalone viewer's settings file in the user's home folder. It keeps the main window
 * bounds of each storage name from one session to the next.
 */
public class SettingsFile
{
    static final String FILE_NAME = ".viewer.settings";

    private String storageName;

    public SettingsFile(String storageName)
    {
        this.storageName = (storageName == null) ? "" : storageName;
    }

    static File getFile()
    {
        return (new File(System.getProperty("user.home"), FILE_NAME));
    }

    /**
     * Stores the window bounds under this storage name; other names' entries are kept.
     */
    public void saveBounds(Rectangle bounds)
    {
        Properties props = load();
        props.setProperty(this.storageName + ".bounds",
            bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height);

        OutputStream out = null;
        try
        {
            out = new FileOutputStream(getFile());
            props.store(out, null);
        }
        catch (Exception ex)
        {
        }
        finally
        {
            try { if (out != null) out.close(); } catch (Exception ex) {}
        }
    }

    /**
     * Returns the bounds stored under this storage name, or null when there are none.
     */
    public Rectangle loadBounds()
    {
        String value = load().getProperty(this.storageName + ".bounds");
        if (value == null)
        {
            return (null);
        }
        try
        {
            StringTokenizer st = new StringTokenizer(value, ",");
            int x = Integer.parseInt(st.nextToken().trim());
            int y = Integer.parseInt(st.nextToken().trim());
            int w = Integer.parseInt(st.nextToken().trim());
            int h = Integer.parseInt(st.nextToken().trim());
            return (new Rectangle(x, y, w, h));
        }
        catch (Exception ex)
        {
            return (null);
        }
    }

    private static Properties load()
    {
        Properties props = new Properties();
        File file = getFile();
        if (file.exists())
        {
            InputStream in = null;
            try
            {
                in = new FileInputStream(file);
                props.load(in);
            }
            catch (Exception ex)
            {
            }
            finally
            {
                try { if (in != null) in.close(); } catch (Exception ex) {}
            }
        }
        return (props);
    }
}
