/*
 * Turns the lines of an annotation file into an AnnotationList. readSections splits the lines into
 * named sections of upper case KEY=VALUE pairs and keeps the section names in the order it meets
 * them. parse then makes one untyped annotation for each name, lets apply set TYPE first and then
 * each other property through set, and keeps only the annotations that end up with a type. Small
 * helpers read points, colours, flags and URL encoded text, and apply logs and skips each bad
 * value rather than stopping the read.
 */
package app.annotate;

import java.awt.Color;
import java.awt.Font;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import app.awt.LongPoint;
import app.awt.LongRectangle;
import app.awt.PolygonExt;
import app.document.DocumentPanel;
import ji.font.FontInfo;
import ji.secure.Permission;
import ji.v1event.ActivationListener;

import valritor.logging.jiLogManager;

/**
 * Reads annotations from the lines of an annotation file: a [name] line starts each annotation,
 * and KEY=VALUE lines give its properties (see DefaultAnnotationModel for what is written). Text
 * values are URL encoded, so no value holds a comment mark or a line break.
 */
public class AnnotationParser {

    /**
     * Names every list that parse builds and tags the messages it logs.
     */
    private String documentKey;
    private String user;

    /**
     * Of the arguments, only the document key and the user are kept.
     */
    public AnnotationParser(String documentKey, int version, String user, boolean checkOwner, AnnotationHost host,
            Object unused1, Object unused2) {
        this.documentKey = documentKey;
        this.user = user;
    }

    /** The annotations of the lines; an annotation without a known type is left out. */
    public AnnotationList parse(AnnotationHost host, ActivationListener listener, String source, String[] lines,
            boolean mutable, boolean strict, boolean encoded) {
        // Each annotation goes in under the document key, and add lets a later annotation with the
        // same id take the place of the earlier one.
        AnnotationList list = new AnnotationList(documentKey);
        Vector names = new Vector();
        // Fills names in the order the sections appear. A name given twice keeps only its last
        // section, and because the name is listed twice, that section is read twice.
        Hashtable sections = readSections(lines, names);
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            Hashtable properties = (Hashtable) sections.get(name);
            Annotation a = AnnotationFactory.getInstance().create((DocumentPanel) null);
            apply(a, properties);
            // The factory annotation starts at type 0, so 0 here means TYPE was missing or typeOf
            // did not know it.
            if (a.getType() == 0) {
                jiLogManager.logAnnotText(documentKey, "Annotation without a type left out: [" + name + "]");
                continue;
            }
            // Cleared only after all properties are set, so an annotation just read counts as
            // unchanged when hasPageChanges checks isModified.
            a.setModified(false);
            list.add(a, (DocumentPanel) null);
        }
        return list;
    }

    /** The sections of a text of lines, by upper case name, each a table of upper case keys. */
    public static Hashtable readSections(String text) {
        if (text == null) {
            return new Hashtable();
        }
        Vector lines = new Vector();
        // Splitting on both CR and LF drops empty lines, which readSections would skip anyway.
        for (StringTokenizer st = new StringTokenizer(text, "\r\n"); st.hasMoreTokens();) {
            lines.addElement(st.nextToken());
        }
        String[] a = new String[lines.size()];
        lines.copyInto(a);
        // This caller has no use for the order of names, so a throwaway vector takes it.
        return readSections(a, new Vector());
    }

    private static Hashtable readSections(String[] lines, Vector names) {
        Hashtable sections = new Hashtable();
        Hashtable current = null;
        // A null array or a null line is read as empty, so it yields no sections.
        for (int i = 0; lines != null && i < lines.length; i++) {
            String line = lines[i] == null ? "" : lines[i].trim();
            // For example, the line "  [Line1] " opens section LINE1. Lines before the first
            // header have no table to go into and are dropped.
            if (line.startsWith("[") && line.endsWith("]")) {
                String name = line.substring(1, line.length() - 1).trim().toUpperCase();
                current = new Hashtable();
                sections.put(name, current);
                names.addElement(name);
            } else if (current != null) {
                // Only the first '=' splits, so "text = a=b" gives key TEXT and value "a=b". A
                // line with no '=', or with an empty key (eq is 0), is skipped, and a repeated key
                // keeps its last value.
                int eq = line.indexOf('=');
                if (eq > 0) {
                    current.put(line.substring(0, eq).trim().toUpperCase(), line.substring(eq + 1).trim());
                }
            }
        }
        return sections;
    }

    /** Sets the properties given on the annotation. */
    static void apply(Annotation a, Hashtable p) {
        // TYPE is set before the loop because Hashtable keys come in no fixed order and set has no
        // branch for it.
        String type = (String) p.get("TYPE");
        if (type != null) {
            a.setType(Annotation.typeOf(type));
        }
        for (Enumeration e = p.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String value = (String) p.get(key);
            // Each property is tried on its own, so one bad value, such as WIDTH=abc, is logged
            // and the rest still apply.
            try {
                set(a, key, value);
            } catch (Exception ex) {
                jiLogManager.logAnnotText(null, "Bad annotation property " + key + "=" + value);
            }
        }
    }

    private static void set(Annotation a, String key, String value) throws Exception {
        // Keys match exactly, except PERMISSION, which matches as a prefix. A key that no branch
        // matches is ignored.
        if (key.equals("ID")) {
            a.setId(value);
        } else if (key.equals("PAGE")) {
            a.setPage(Integer.parseInt(value));
        } else if (key.equals("INDEX")) {
            a.setIndex(Integer.parseInt(value));
        } else if (key.equals("X")) {
            // X, Y, WIDTH and HEIGHT each replace one part of the current rectangle, so they may
            // come in any order.
            LongRectangle r = a.getRectangle();
            a.setRectangle(Long.parseLong(value), r.y, r.width, r.height);
        } else if (key.equals("Y")) {
            LongRectangle r = a.getRectangle();
            a.setRectangle(r.x, Long.parseLong(value), r.width, r.height);
        } else if (key.equals("WIDTH")) {
            LongRectangle r = a.getRectangle();
            a.setRectangle(r.x, r.y, Long.parseLong(value), r.height);
        } else if (key.equals("HEIGHT")) {
            LongRectangle r = a.getRectangle();
            a.setRectangle(r.x, r.y, r.width, Long.parseLong(value));
        } else if (key.equals("START")) {
            LongPoint pt = point(value);
            a.setStartPoint(pt.x, pt.y);
        } else if (key.equals("END")) {
            LongPoint pt = point(value);
            a.setEndPoint(pt.x, pt.y);
        } else if (key.equals("POINTS")) {
            PolygonExt poly = new PolygonExt();
            StringTokenizer st = new StringTokenizer(value, ",");
            // Tokens are read in x,y pairs: "10,20,30,40,50" gives (10,20) and (30,40), and the
            // odd 50 is dropped.
            while (st.countTokens() >= 2) {
                poly.addPoint(new LongPoint(Long.parseLong(st.nextToken().trim()), Long.parseLong(st.nextToken().trim())));
            }
            a.setPolygon(poly);
        } else if (key.equals("LINECOLOR")) {
            a.setColor(color(value));
        } else if (key.equals("FILLCOLOR")) {
            a.setFillColor(color(value));
        } else if (key.equals("LINEWIDTH")) {
            a.setLineWidth(Integer.parseInt(value));
        } else if (key.equals("ARROWSIZE")) {
            a.setArrowSize(Integer.parseInt(value));
        } else if (key.equals("FILLED")) {
            a.setFilled(bool(value));
        } else if (key.equals("TRANSPARENT")) {
            a.setTransparent(bool(value));
        } else if (key.equals("ROTATION")) {
            a.setRotation(Integer.parseInt(value));
        } else if (key.equals("TEXT")) {
            a.setText(text(value));
        } else if (key.equals("FONT")) {
            // Written as name,style,size with only the name URL encoded. A missing part throws,
            // and apply logs it.
            StringTokenizer st = new StringTokenizer(value, ",");
            String name = text(st.nextToken());
            int style = Integer.parseInt(st.nextToken().trim());
            int size = Integer.parseInt(st.nextToken().trim());
            a.setFont(new FontInfo(new Font(name, style, size)));
        } else if (key.equals("UNDERLINE")) {
            a.setUnderline(bool(value));
        } else if (key.equals("STRIKETHROUGH")) {
            a.setStrikethrough(bool(value));
        } else if (key.equals("NAME")) {
            a.setName(text(value));
        } else if (key.equals("LABEL")) {
            a.setLabel(text(value));
        } else if (key.equals("LINK")) {
            a.setLink(text(value));
        } else if (key.equals("TITLE")) {
            a.setTitle(text(value));
        } else if (key.equals("AUTHOR")) {
            a.setAuthorName(text(value), false);
        } else if (key.equals("MODIFIEDBY")) {
            a.setModifiedBy(text(value));
        } else if (key.equals("CREATED")) {
            // CREATED and MODIFIED hold milliseconds since the epoch, as java.util.Date counts
            // them.
            a.setNote(new Date(Long.parseLong(value)), null, false);
        } else if (key.equals("MODIFIED")) {
            a.setLastModified(new Date(Long.parseLong(value)), a.getBWName());
        } else if (key.equals("HIDDEN")) {
            a.setHidden(bool(value));
        } else if (key.equals("LOCKED")) {
            a.setLocked(bool(value));
        } else if (key.equals("BURN")) {
            a.setBurnState(bool(value));
        } else if (key.equals("REDACT")) {
            a.setRedact(bool(value));
        } else if (key.equals("PASSWORD")) {
            a.getSecurityModel().setPassword(text(value));
        } else if (key.startsWith("PERMISSION")) {
            // Because the match is on the prefix, keys such as PERMISSION1 and PERMISSION2 can
            // each add one permission, written as type,name with the name URL encoded.
            StringTokenizer st = new StringTokenizer(value, ",");
            int type = Integer.parseInt(st.nextToken().trim());
            a.getSecurityModel().addPermission(new Permission(text(st.nextToken()), type, 0));
        } else if (key.equals("DATA")) {
            Vector entries = new Vector();
            // Entries are split on commas before they are decoded, which works because URL
            // encoding writes a comma inside an entry as %2C.
            for (StringTokenizer st = new StringTokenizer(value, ","); st.hasMoreTokens();) {
                entries.addElement(text(st.nextToken()));
            }
            String[] data = new String[entries.size()];
            entries.copyInto(data);
            a.setData(data);
        }
    }

    private static LongPoint point(String value) {
        StringTokenizer st = new StringTokenizer(value, ",");
        // Only the first two tokens count. Fewer than two throws, and apply logs it.
        return new LongPoint(Long.parseLong(st.nextToken().trim()), Long.parseLong(st.nextToken().trim()));
    }

    /** A colour written as R,G,B; "none" is no colour. */
    private static Color color(String value) {
        if (value.equalsIgnoreCase("none")) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(value, ",");
        // For example, "255,128,0" gives new Color(255,128,0). A part outside 0 to 255 makes Color
        // throw IllegalArgumentException, which apply logs.
        return new Color(Integer.parseInt(st.nextToken().trim()), Integer.parseInt(st.nextToken().trim()),
                Integer.parseInt(st.nextToken().trim()));
    }

    private static boolean bool(String value) {
        // Anything else, such as "yes", "0" or an empty value, reads as false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    private static String text(String value) throws UnsupportedEncodingException {
        // URLDecoder turns '+' into a space and %XX escapes into bytes read as UTF-8. A broken
        // escape throws, which apply logs.
        return URLDecoder.decode(value, "UTF-8");
    }

    /** Applies the annotation defaults of the settings to an annotation read from a file. */
    public static void applyDefaults(Annotation annotation, String settings, Object unused, String author, DocumentPanel panel) {
        AnnotationUtil.applyDefaults(annotation, settings, panel, false);
    }

    /** An annotation may be burnt when burning is allowed for it and it is not locked. */
    public static boolean canBurn(DocumentPanel panel, Annotation annotation) {
        // A null panel gives false without asking AnnotationUtil.
        return panel != null && AnnotationUtil.isBurnAllowed(panel, annotation);
    }
}
