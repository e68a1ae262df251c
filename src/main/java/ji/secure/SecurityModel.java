package ji.secure;

import java.util.Iterator;

import app.awt.ItemList;

/**
 * The security of an annotation: who made it and for what, its flags, the passwords that protect
 * it and its permissions, by type (0 primary, 1 secondary). While disabled it is not applied.
 */
public class SecurityModel
{
    private boolean enabled;
    private String creator;
    private String subject;
    private String title;
    private String owner;
    private String context;
    private int level;
    private int authorFlags;
    private int flags;
    private String keywords;
    private int mode;
    private int opacity;
    private int permissionFlag;
    private String extra;
    private String password;
    private String defaultPassword;
    private String typePassword;
    private ItemList permissions = new ItemList("securityModel");

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setCreator(String creator) { this.creator = creator; }
    public void setSubject(String subject) { this.subject = subject; }
    public void setTitle(String title) { this.title = title; }
    public void setOwner(String owner) { this.owner = owner; }
    public void setContext(String context) { this.context = context; }
    public void setLevel(int level) { this.level = level; }
    public void setAuthorFlags(int authorFlags) { this.authorFlags = authorFlags; }
    public void setFlags(int flags) { this.flags = flags; }
    public void setKeywords(String keywords) { this.keywords = keywords; }
    public void setMode(int mode) { this.mode = mode; }
    public void setOpacity(int opacity) { this.opacity = opacity; }
    public void setPermissionFlag(int permissionFlag) { this.permissionFlag = permissionFlag; }
    public void setExtra(String extra) { this.extra = extra; }

    public void setPassword(String password) { this.password = password; }
    public String getPassword() { return password; }
    public String getDefaultPassword() { return defaultPassword; }
    public String getTypePassword() { return typePassword; }

    /** True when any of the passwords is set. */
    public boolean isPasswordProtected()
    {
        return password != null || defaultPassword != null || typePassword != null;
    }

    /** Adds the permission unless an equal one is there. */
    public void addPermission(Permission permission)
    {
        if (!permissions.contains(permission))
        {
            permissions.addElement(permission);
        }
    }

    public void removePermission(Permission permission)
    {
        permissions.removeElement(permission);
    }

    /** The permissions of that type, in the order they were added. */
    public ItemList getPermissions(int type)
    {
        ItemList list = new ItemList("securityModel" + type);
        for (Iterator it = permissions.iterator(); it.hasNext();)
        {
            Permission p = (Permission)it.next();
            if (p.type == type)
            {
                list.addElement(p);
            }
        }
        return list;
    }
}
