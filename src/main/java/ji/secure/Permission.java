package ji.secure;

/**
 * One permission of an annotation's security: its value (a security description), its type (0
 * primary, 1 secondary) and a flag.
 */
public class Permission
{
    /** The permission level granted to the user: none until one is granted. */
    public static String level = "(NONE)";

    public String value;
    public int type;
    public int flag;

    public Permission(String value, int type, int flag)
    {
        this.value = value;
        this.type = type;
        this.flag = flag;
    }

    /** Equal when value and type are equal. */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Permission))
        {
            return false;
        }
        Permission other = (Permission)obj;
        return type == other.type && (value == null ? other.value == null : value.equals(other.value));
    }

    public int hashCode()
    {
        return (value == null ? 0 : value.hashCode()) * 31 + type;
    }
}
