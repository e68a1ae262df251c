package app.annotate;

import java.util.Hashtable;
import java.util.StringTokenizer;

import app.document.DocumentFlags;
import app.document.DocumentPanel;
import ji.secure.Permission;
import ji.secure.SecurityModel;

/**
 * Rules on annotations: type names, the properties the annotation defaults give a type, the
 * defaults and permissions new annotations take, and whether one may be burnt or redacts.
 * Annotation defaults are written like an annotation file: a [TYPENAME] section of KEY=VALUE
 * lines for each type.
 */
public class AnnotationUtil {

    /** The name of a type as shown to the user, such as "Rectangle". */
    public static String getTypeName(int type, String documentKey) {
        String name = Annotation.typeFor(type, null);
        return name.length() == 0 ? "" : name.charAt(0) + name.substring(1).toLowerCase();
    }

    /** A property of a type in the document's annotation defaults, or null. */
    public static String getProperty(DocumentPanel panel, String documentKey, String typeName, String key) {
        if (panel == null) {
            return null;
        }
        Hashtable section = (Hashtable) AnnotationParser.readSections(panel.getStringSetting(DocumentFlags.ANNOTATION_DEFAULTS))
                .get(typeName.toUpperCase());
        return section == null ? null : (String) section.get(key.toUpperCase());
    }

    /** Applies the section of the defaults for the annotation's type, and the common [ALL] section first. */
    public static void applyDefaults(Annotation annotation, String defaults, DocumentPanel panel, boolean isNew) {
        Hashtable sections = AnnotationParser.readSections(defaults);
        Hashtable all = (Hashtable) sections.get("ALL");
        if (all != null) {
            AnnotationParser.apply(annotation, all);
        }
        Hashtable own = (Hashtable) sections.get(annotation.getTypeName());
        if (own != null) {
            AnnotationParser.apply(annotation, own);
        }
    }

    /** The font height for a size shown at an angle: glyphs keep their size when turned. */
    public static int scaleByAngle(int size, int otherSize, int angle, boolean compat) {
        return Math.max(size, otherSize);
    }

    /** Records the history stamp of a new annotation. */
    public static void stampType(Annotation annotation, String stamp, DocumentPanel panel) {
        annotation.setHistory(stamp);
    }

    /** The document's security info becomes a primary permission; the owner is the user. */
    public static SecurityModel applySecurityModel(Annotation annotation, SecurityModel model, DocumentPanel panel) {
        Object info = panel.getSecurityInfo();
        if (info != null) {
            model.addPermission(new Permission(info.toString(), 0, 0));
        }
        return model;
    }

    /** Adds the comma separated permissions of the settings as primary permissions. */
    public static void applyPermissions(Annotation annotation, String settings, String type, String user, DocumentPanel panel) {
        for (StringTokenizer st = new StringTokenizer(settings, ","); st.hasMoreTokens();) {
            String p = st.nextToken().trim();
            if (p.length() > 0) {
                annotation.getSecurityModel().addPermission(new Permission(p, 0, 0));
            }
        }
    }

    /** A redaction: its defaults ask for a solid fill, or the defaults of its type say so. */
    public static boolean isRedactType(DocumentPanel panel, Annotation annotation, Annotation2 defaults) {
        if (defaults != null && defaults.solidFill) {
            return true;
        }
        return "true".equalsIgnoreCase(getProperty(panel, null, annotation.getTypeName(), "redact"));
    }

    /** Any annotation not locked may be burnt unless the defaults of its type say it is not burnable. */
    public static boolean isBurnAllowed(DocumentPanel panel, Annotation annotation) {
        return !annotation.isLocked() && !"false".equalsIgnoreCase(getProperty(panel, null, annotation.getTypeName(), "burnable"));
    }
}
