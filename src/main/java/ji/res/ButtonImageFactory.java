package ji.res;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import ji.v1event.ActivationListener;

/**
 * Makes the images of the annotation toolbar buttons: the icon of the repository for the button's
 * index, on the selection colour when the button is selected (state 2) and greyed when disabled
 * (state 1). Images are made at once and kept until released, so observers are never needed.
 */
public class ButtonImageFactory {

    /** Told of a button image made later, with the state it is for (0, 1 or 2). */
    public interface Observer {
        void setImage(int state, Image image);
    }

    private final String key;
    private final Component view;
    private final Hashtable images = new Hashtable();

    public ButtonImageFactory(String key, Component view) {
        this.key = key;
        this.view = view;
    }

    public synchronized Image createImage(int index, int row, int width, int height, int style,
                                          ActivationListener listener, Color color, Observer observer, int state) {
        String id = index + "/" + row + "/" + width + "x" + height + "/" + state + "/" + (color == null ? "" : Integer.toString(color.getRGB()));
        Image image = (Image) images.get(id);
        if (image == null) {
            Image icon = jiRepository.getIcon(5, index, style, width, height, view, null, null, key);
            BufferedImage b = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
            Graphics g = b.getGraphics();
            if (color != null) {
                g.setColor(color);
                g.fillRect(0, 0, width, height);
            }
            g.drawImage(icon, 0, 0, width, height, null);
            g.dispose();
            if (state == 1) {
                for (int y = 0; y < b.getHeight(); y++) {
                    for (int x = 0; x < b.getWidth(); x++) {
                        int p = b.getRGB(x, y);
                        int grey = (((p >> 16) & 0xff) + ((p >> 8) & 0xff) + (p & 0xff)) / 3;
                        grey = grey + (255 - grey) / 2;
                        b.setRGB(x, y, (p & 0xff000000) | (grey << 16) | (grey << 8) | grey);
                    }
                }
            }
            image = b;
            images.put(id, image);
        }
        return image;
    }

    public synchronized void release() {
        images.clear();
    }
}
