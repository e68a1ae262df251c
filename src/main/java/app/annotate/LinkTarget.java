package app.annotate;

import ji.res.MessageResources;

/**
 * The target of an annotation hyperlink: 0 a page, 1 another annotation (on a page), 2 a URL, 3 a
 * URL opened in a named window. Encoded as "type;value", "1;page;name" or "3;window;url".
 */
public class LinkTarget {
    private int type;
    private int page = 1;
    private String value = null;
    private String target = null;
    private final String documentKey;

    public LinkTarget(int type, int page, String documentKey) {
        this.type = type;
        this.page = page;
        this.documentKey = documentKey;
    }

    public LinkTarget(int type, String value, String documentKey) {
        this.type = type;
        this.value = value;
        this.documentKey = documentKey;
    }

    public LinkTarget(int type, String value, String target, String documentKey) {
        this(type, value, documentKey);
        this.target = target;
    }

    /** A target from its encoding. */
    public LinkTarget(String encoded, String documentKey) {
        this.documentKey = documentKey;
        int a = encoded.indexOf(';');
        type = Integer.parseInt(encoded.substring(0, a).trim());
        String rest = encoded.substring(a + 1);
        switch (type) {
            case 0:
                page = Integer.parseInt(rest.trim());
                break;
            case 1: {
                int b = rest.indexOf(';');
                page = Integer.parseInt(rest.substring(0, b).trim());
                value = rest.substring(b + 1);
                break;
            }
            case 3: {
                int b = rest.indexOf(';');
                target = rest.substring(0, b);
                value = rest.substring(b + 1);
                break;
            }
            default:
                value = rest;
        }
    }

    public String encode() {
        switch (type) {
            case 0: return "0;" + page;
            case 1: return "1;" + page + ";" + value;
            case 3: return "3;" + target + ";" + value;
            default: return type + ";" + value;
        }
    }

    /** A page is shown as "Page n" (resource 302), an annotation by its name, a URL as itself. */
    public String getDisplayText() {
        if (type == 0) {
            return MessageResources.getMessage(302, documentKey) + " " + page;
        }
        return value;
    }

    public int getType() {
        return type;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getTarget() {
        return target;
    }
}
