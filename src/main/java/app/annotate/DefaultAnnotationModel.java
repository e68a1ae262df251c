/*
 * Writes an annotation list as text sections and clears the modified flags once the list is saved.
 * encode walks the list by its keys and skips entries that are null, that fail includes, that are
 * unselected when selectedOnly is set, or that are info or rotation entries when annotOnly is set.
 * Each remaining annotation goes through write, which emits one line per property through line.
 * The result is turned into bytes, or is null when nothing was written and saveBlank is false.
 * Subclasses change which annotations go out only by overriding includes.
 */
package app.annotate;

import java.awt.Color;
import java.awt.Font;
import java.net.URLEncoder;

import app.awt.ElementIterator;
import app.awt.ItemList;
import app.awt.LongPoint;
import app.awt.LongRectangle;
import app.awt.PolygonExt;
import app.document.DocumentPanel;
import ji.secure.Permission;

/**
 * The annotation model that writes every annotation of the list in the "ini" format: a [name]
 * line, then KEY=VALUE lines. Text values are URL encoded; colours are R,G,B or "none".
 */
public class DefaultAnnotationModel implements AnnotationSaveListener {

    protected AnnotationHost host;
    protected String documentKey;

    public DefaultAnnotationModel(AnnotationHost host, String documentKey) {
        this.host = host;
        this.documentKey = documentKey;
    }

    public int getType() {
        return 0;
    }

    public int getFormat() {
        return 0;
    }

    /** Whether the annotation is written; this model writes all but deleted ones. */
    protected boolean includes(Annotation a) {
        return !a.isDeleted();
    }

    public byte[] encode(AnnotationList list, DocumentPanel panel, boolean annotOnly, boolean[] lockFlags, String encoding,
            boolean saveBlank, boolean checkOwner, boolean[] saveFlags, boolean selectedOnly, ResourceListener listener)
            throws Exception {
        StringBuffer out = new StringBuffer();
        int n = 0;
        if (list != null) {
            // Keys come from list.keys() and each value is fetched with list.get, so the sections
            // follow the key order the list gives. A key with no value is skipped by the null
            // check.
            for (ElementIterator it = list.keys(); it.hasNext();) {
                Annotation a = (Annotation) list.get(it.next());
                if (a == null || !includes(a) || (selectedOnly && !a.isSelected())) {
                    continue;
                }
                // With annotOnly set, the document-info and page-rotation entries are left out, so
                // only drawn annotations are written.
                if (annotOnly && (a.getType() == Annotation.ANNOTINFO || a.getType() == Annotation.PAGEROTATION)) {
                    continue;
                }
                write(a, out);
                n++;
            }
        }
        // n counts the sections written. With none written, saveBlank decides between null
        // (nothing to save) and an empty byte array.
        if (n == 0 && !saveBlank) {
            return null;
        }
        // A null encoding uses the platform's default charset. An encoding name the platform does
        // not know throws out of encode.
        return encoding == null ? out.toString().getBytes() : out.toString().getBytes(encoding);
    }

    private static void write(Annotation a, StringBuffer out) throws Exception {
        // The annotation key serves both as the section header and as the ID value.
        out.append('[').append(a.getKey(null)).append("]\r\n");
        line(out, "TYPE", a.getTypeName());
        line(out, "ID", a.getKey(null));
        line(out, "PAGE", "" + a.getPage(-1));
        line(out, "INDEX", "" + a.getIndex());
        if (a.getData() != null) {
            StringBuffer data = new StringBuffer();
            String[] d = a.getData();
            // Each entry is URL encoded before joining, and a comma inside an entry becomes %2C,
            // so the joining commas stay unambiguous: {"a b","c,d"} gives DATA=a+b,c%2Cd.
            for (int i = 0; i < d.length; i++) {
                data.append(i > 0 ? "," : "").append(text(d[i]));
            }
            line(out, "DATA", data.toString());
        }
        LongRectangle r = a.getRectangle();
        line(out, "X", "" + r.x);
        line(out, "Y", "" + r.y);
        line(out, "WIDTH", "" + r.width);
        line(out, "HEIGHT", "" + r.height);
        LongPoint s = a.getStartPoint(), e = a.getEndPoint();
        line(out, "START", s.x + "," + s.y);
        line(out, "END", e.x + "," + e.y);
        PolygonExt p = a.getPolygon();
        if (p != null && p.count() > 0) {
            StringBuffer pts = new StringBuffer();
            for (int i = 0; i < p.count(); i++) {
                LongPoint pt = p.getPoint(i);
                // Points are flattened into x,y pairs, so (1,2),(3,4) gives POINTS=1,2,3,4.
                pts.append(i > 0 ? "," : "").append(pt.x).append(',').append(pt.y);
            }
            line(out, "POINTS", pts.toString());
        }
        line(out, "LINECOLOR", color(a.getColor()));
        line(out, "FILLCOLOR", color(a.getFillColor()));
        line(out, "LINEWIDTH", "" + a.getLineWidth());
        line(out, "ARROWSIZE", "" + a.getArrowSize());
        line(out, "FILLED", a.isFilled() ? "1" : "0");
        line(out, "TRANSPARENT", a.isTransparent() ? "1" : "0");
        line(out, "ROTATION", "" + a.getRotation());
        line(out, "TEXT", text(a.getText()));
        Font f = a.getFont();
        // Only the font name is encoded; style and size are written as plain ints, for example
        // Arial,1,12.
        line(out, "FONT", text(f.getName()) + "," + f.getStyle() + "," + f.getSize());
        line(out, "UNDERLINE", a.isUnderline() ? "1" : "0");
        line(out, "STRIKETHROUGH", a.isStrikethrough() ? "1" : "0");
        line(out, "NAME", text(a.getName()));
        line(out, "LABEL", text(a.getLabel()));
        line(out, "LINK", text(a.getLink()));
        line(out, "TITLE", text(a.getTitle()));
        line(out, "AUTHOR", text(a.getAuthor()));
        line(out, "MODIFIEDBY", text(a.getBWName()));
        line(out, "CREATED", "" + a.getCreated());
        // MODIFIED is written only when a positive modify time is set.
        if (a.getModifyTime() > 0) {
            line(out, "MODIFIED", "" + a.getModifyTime());
        }
        line(out, "HIDDEN", a.isHidden() ? "1" : "0");
        line(out, "LOCKED", a.isLocked() ? "1" : "0");
        line(out, "BURN", a.isBurnedIn() ? "1" : "0");
        line(out, "REDACT", a.isRedact() ? "1" : "0");
        line(out, "PASSWORD", text(a.getSecurityModel().getPassword()));
        // Permission lists 0 and 1 are written as PERMISSION<type>_<i>=<type>,<encoded value>, for
        // example PERMISSION1_0=1,edit.
        for (int type = 0; type < 2; type++) {
            ItemList perms = a.getSecurityModel().getPermissions(type);
            for (int i = 0; i < perms.size(); i++) {
                line(out, "PERMISSION" + type + "_" + i, type + "," + text(((Permission) perms.elementAt(i)).value));
            }
        }
    }

    private static void line(StringBuffer out, String key, String value) {
        // A null or empty value drops the key entirely, so a null text never appears as an empty
        // KEY= line. Flags written as "0" are still kept.
        if (value != null && value.length() > 0) {
            out.append(key).append('=').append(value).append("\r\n");
        }
    }

    private static String color(Color c) {
        // Alpha is dropped. Opaque red gives 255,0,0.
        return c == null ? "none" : c.getRed() + "," + c.getGreen() + "," + c.getBlue();
    }

    private static String text(String s) throws Exception {
        // UTF-8 URL encoding turns a space into "+" and keeps null as null, so line then omits the
        // key.
        return s == null ? null : URLEncoder.encode(s, "UTF-8");
    }

    /** Saved annotations are no longer changed. */
    public void onSaved(AnnotationList list, int version, boolean useCaches, String documentKey) {
        // A null list does nothing. Otherwise each element is reached by index and marked
        // unmodified.
        for (int i = 0; list != null && i < list.size(); i++) {
            ((Annotation) list.elementAt(i)).setModified(false);
        }
    }

    public void close() {
        // Only the host reference is dropped; documentKey stays set.
        host = null;
    }
}
