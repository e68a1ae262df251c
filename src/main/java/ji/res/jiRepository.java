package ji.res;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import app.util.Config;

/**
 * The viewer's resources: images and files read from the resource folder, the code base or a
 * local repository folder (under the user's home) that holds downloaded and cached files. The
 * leading number of several methods identifies the caller in traces.
 */
public class jiRepository
{
    private static String[] locations = null;
    private static final Hashtable images = new Hashtable();

    /** The local repository folder of an instance. */
    public static String getDirectory(String instance)
    {
        File dir = new File(System.getProperty("user.home"), ".viewer" + File.separator + "repository");
        dir.mkdirs();
        return dir.getPath();
    }

    /** The path of a file in an area of the local repository. */
    public static String resolvePath(String name, String area, String instance)
    {
        File dir = new File(getDirectory(instance), area);
        dir.mkdirs();
        return new File(dir, name).getPath();
    }

    /**
     * Where an image of a document tree is read from: its path (else its label) as given when
     * that file exists, else the resource of that name, else null.
     */
    public static String resolvePath(Object context, String instance, String label, String path, int kind, boolean local)
    {
        String name = (path != null) ? path : label;
        if (name == null)
        {
            return null;
        }
        if (name.indexOf("://") > 0 || new File(name).exists())
        {
            return name;
        }
        URL url = find(name);
        return (url == null) ? null : url.toString();
    }

    /** Sets the folders searched for resources before the resource folder. */
    public static void setLocations(String[] names)
    {
        locations = names;
    }

    /** True when a resource of that name is in the resource folder or a location. */
    public static boolean exists(String name)
    {
        return find(name) != null;
    }

    private static URL find(String name)
    {
        if (name == null)
        {
            return null;
        }
        if (locations != null)
        {
            for (int i = 0; i < locations.length; i++)
            {
                File f = new File(locations[i], name);
                if (f.exists())
                {
                    try
                    {
                        return f.toURI().toURL();
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        }
        URL base = Config.getResourceBase();
        if (base != null)
        {
            try
            {
                URL url = new URL(base, name);
                if ("file".equals(url.getProtocol()))
                {
                    File f;
                    try
                    {
                        f = new File(url.toURI());
                    }
                    catch (Exception ex)
                    {
                        f = new File(url.getPath());
                    }
                    return f.exists() ? url : null;
                }
                return url;
            }
            catch (Exception ex)
            {
            }
        }
        return null;
    }

    /** Reads a resource whole; null when it is not there. */
    public static byte[] readBytes(URL url)
    {
        InputStream in = null;
        try
        {
            in = url.openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
            {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
        catch (Exception ex)
        {
            return null;
        }
        finally
        {
            try { if (in != null) in.close(); } catch (Exception ex) {}
        }
    }

    /** Decodes image data; null when it is no image. */
    public static Image decodeImage(Component context, java.awt.Color background, String instance, byte[] data)
    {
        try
        {
            return ImageIO.read(new ByteArrayInputStream(data));
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /** Returns the image of that name in the resource folder, or null. */
    public static Image getImage(int caller, Component context, String name, String archive, Object observer, String instance)
    {
        Image image = (Image) images.get(name);
        if (image == null)
        {
            URL url = find(name);
            byte[] data = (url == null) ? null : readBytes(url);
            image = (data == null) ? null : decodeImage(context, null, instance, data);
            if (image != null)
            {
                images.put(name, image);
            }
        }
        return image;
    }

    /** Returns an image of the size given, filled with the component's background. */
    public static Image renderImage(int width, int height, int caller, int a, int b, Component context,
                                    Object c, Object d, String instance)
    {
        BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(context == null || context.getBackground() == null ? java.awt.Color.white : context.getBackground());
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        return image;
    }

    public static void release(String instance)
    {
    }

    public static void clear()
    {
        images.clear();
    }

    public static String getRepositoryId(String instance)
    {
        return new File(getDirectory(instance)).getName();
    }

    /** The repository keeps one copy of each file, with no version in its name. */
    public static boolean isVersioned(String instance)
    {
        return false;
    }

    /** The path of the first of the two names found in the repository, or null. */
    public static String findFile(String name, String versionedName, String instance)
    {
        File f = new File(getDirectory(instance), name);
        if (f.exists())
        {
            return f.getPath();
        }
        f = new File(getDirectory(instance), versionedName);
        return f.exists() ? f.getPath() : null;
    }

    /**
     * Opens a file of a repository folder or address; a query is the complete request to an address.
     */
    public static InputStream open(int caller, String repository, String name, String query, String instance, boolean local)
    {
        try
        {
            if (repository == null)
            {
                URL url = find(name);
                return (url == null) ? null : url.openStream();
            }
            if (repository.indexOf("://") < 0)
            {
                File f = new File(repository, name);
                return f.exists() ? new java.io.FileInputStream(f) : null;
            }
            String address = repository.endsWith("/") ? repository + name : repository + "/" + name;
            if (query != null)
            {
                address = query;
            }
            return new URL(address).openStream();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /** A small icon with a cross, shown in place of an image that failed. */
    public static Image getIcon(int caller, int kind, int style, int width, int height, Component context,
                                Object observer, Object spec, String instance)
    {
        BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(java.awt.Color.red);
        g.drawLine(0, 0, width - 1, height - 1);
        g.drawLine(0, height - 1, width - 1, 0);
        g.dispose();
        return image;
    }

    public static Image getImage(Component context, String name, Object observer, Object spec, String instance)
    {
        return getImage(0, context, name, null, observer, instance);
    }

    /**
     * Reads a file of the document base (or an absolute address) whole; null when it cannot be
     * read. The codec settings are those of packed files, which are not unpacked here.
     */
    public static byte[] readBytes(int caller, String name, String base, int retries, Object a, Object b,
                                   String instance, Object codec)
    {
        try
        {
            URL url = (base == null) ? new URL(name) : new URL(new URL(base), name);
            return readBytes(url);
        }
        catch (Exception ex)
        {
            File f = new File(name);
            try
            {
                return f.exists() ? readBytes(f.toURI().toURL()) : null;
            }
            catch (Exception ex2)
            {
                return null;
            }
        }
    }

    /**
     * Fetches a file from the server into the repository (targetPath) and tells the listener the
     * start (progress event 9 with the message) and the end (event 10). Throws when it cannot.
     */
    public static void download(int caller, String name, URL server, ji.v1event.ActivationListener listener,
                                Component context, String instance, String targetPath, String message,
                                Object codec, boolean silent) throws java.io.IOException
    {
        if (listener != null && !silent)
        {
            listener.onActivate(new ji.v1event.Event(context, 9, message));
        }
        try
        {
            byte[] data = readBytes((server == null) ? new URL(name) : new URL(server, name));
            if (data == null)
            {
                throw new java.io.FileNotFoundException(name);
            }
            java.io.FileOutputStream out = new java.io.FileOutputStream(targetPath);
            try
            {
                out.write(data);
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            if (listener != null && !silent)
            {
                listener.onActivate(new ji.v1event.Event(context, 10, ""));
            }
        }
    }

    /** Reads a file of the folder or address given whole; null when it is not there. */
    public static byte[] load(int caller, String name, URL base, int retries, Object a, Object b,
                              String instance, Object codec)
    {
        try
        {
            return (base == null) ? null : readBytes(new URL(base, name));
        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
