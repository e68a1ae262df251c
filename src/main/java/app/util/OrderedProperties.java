package app.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import valritor.util.KeyUtil;

/**
 * Reads name=value parameter files into a table that remembers the order
 * in which the keys were added.
 *
 * Parameters are like name=value pairs.  In this case, when the parameter name
 * is not case sensitive, it is normalized internally, but the value
 * is left in whatever case it began.
 *
 * Comments in a file are designated with either leading # or !.
 */
public class OrderedProperties extends Hashtable {

    private static final long serialVersionUID = 1149967810542490114L;

    /**
     * keyOrder holds each stored key once, in the order it was first added. Slots from keyCount on
     * are null, and KeyEnumeration relies on that to find the end, since Hashtable itself keeps no
     * order.
     */
    private int keyCount = 0;
    /**
     * Grows by 10 slots whenever it is full: 10, then 20, then 30.
     */
    private String[] keyOrder = new String[10];

    private boolean caseSensitive;
    private boolean throwOnError;

    /**
     * Creates an empty property list with no default values
     * and case-insensitive.
     */
    public OrderedProperties() {
        this(false);
    }

    /**
     * Create properties from the passed in properties.
     * This uses a single key model (case-insensitive), which is appropriate.
     */
    public OrderedProperties( Properties p ) {
        this(false);

        // This goes through this class's putAll, so keys are recorded in order. Properties.keySet
        // lists no default values, so defaults of p are not copied.
        putAll(p);
    }

    /**
     * throwOnError is true here, so load throws on any line without an '='.
     */
    public OrderedProperties( boolean caseSensitive ) {
        this(caseSensitive, true);
    }

    public OrderedProperties( boolean caseSensitive,
      boolean throwOnError ) {
        this.caseSensitive = caseSensitive;
        this.throwOnError = throwOnError;
    }

    /**
     * Copy the contents of the given answer map to this properties object,
     * case-insensitive.
     *
     * @param answerMap    answermap to be copied.
     */
    public OrderedProperties( AnswerMap answerMap ) {
        this(false);

        putAll(answerMap);
    }

    /**
     * preprocessLine allows subclasses to preprocess input lines before any
     * action is taken on them to put them into value=name pairs.
     *
     * May be overridden.
     *
     * @param line     line from the input file.
     * @return modified line.
     * @throws Exception
     */
    protected String preprocessLine( String line ) throws Exception {
        return line;
    }

    /**
     * load reads name=value pairs from the given properties file.
     * Comments begin with either # or !.
     *
     * Lines are read and trimmed before comparing for
     * #, or !.
     *
     * After a line is determined not to be a comment, it is trimmed again
     * and searched for the first equals sign.  The trimmed text to the right
     * of that sign is taken as the value.
     *
     * If there are multiple params of the same name, the first one is kept
     * and the others are reported in the returned text.
     *
     * @param is    Input stream from which data is read.
     * @return the collected warnings, or null if there were none.
     * @throws java.io.IOException
     * @throws IllegalArgumentException on invalid input lines.
     */
    public String load( InputStream is ) throws Exception {
        StringBuffer errors = null;

        String line, name, value = null;
        boolean thrown = false;

        BufferedReader reader = null;
        try {
            // this reads each byte as one character; UTF-8 sequences are
            // left as separate single characters
            reader = new BufferedReader(new InputStreamReader(is, "ISO8859_1"));

            int idx;
            while ((line = reader.readLine()) != null) {
                String lline = line.trim();
                // preprocessLine sees the trimmed line before the comment test, so an override can
                // turn a line into a comment or blank it out. Lines joined by continuation below
                // do not pass through it.
                lline = preprocessLine(lline);

                // Only the first physical line is tested, before any joining, so a comment ending
                // in a backslash does not swallow the next line.
                if (lline.startsWith("#")
                 || lline.startsWith("!")
                 || lline.length() == 0) {
                    // # is standard java; ! is also accepted

                    continue;
                }

                // obey line continuation -- if line has a trailing \
                // just ditch it and concatenate what follows onto the line
                while (lline.endsWith("\\")) {
                    // Example: "path=a\" followed by "  b" gives "path=ab". At the end of input
                    // the trailing backslash is simply dropped.
                    lline = lline.substring(0, lline.length() - 1);
                    String nextLine = reader.readLine();
                    if (nextLine == null) {
                        break;
                    }
                   lline = lline + nextLine.trim();
                }
                lline = lline.trim();

                if ((idx = lline.indexOf("=")) == -1) {
                    // don't allow files with things like name and value
                    // on different lines -- require use of equals and
                    // make the user fix it.

                    if (errors == null) {
                        errors = new StringBuffer();
                    }
                    errors.append("invalid input:  ")
                          .append(lline)
                          .append("\n");
                    // Only a line without '=' sets thrown. Duplicates and empty values are
                    // returned as warnings but never make load throw.
                    thrown = true;
                    continue;
                } else {
                    // The name ends at the first '=', so the value may itself hold '='. For
                    // example, "url=a=b" gives the name "url" and the value "a=b".
                    name = lline.substring(0, idx).trim();
                    if (lline.length() > idx) {
                        value = lline.substring(idx + 1).trim();
                    }
                }

                // The first occurrence wins, and later ones are only reported.
                if (hasProperty(name)) {
                    if (errors == null) {
                        errors = new StringBuffer();
                    }
                    errors.append("\tduplicate parameter - ")
                          .append(name)
                          .append("=")
                          .append(value)
                          .append("\n");
                } else {
                    // An empty value, as in "name=", is reported and not stored, so the name stays
                    // absent.
                    if (value == null || "".equals(value)) {
                        if (errors == null) {
                            errors = new StringBuffer();
                        }
                        errors.append("\tmissing value - ")
                              .append(name)
                              .append("=")
                              .append(value)
                              .append("\n");
                    } else {
                        setProperty(name, value);
                    }
                }
            }
        } finally {
            // Closing the reader also closes the caller's stream.
            if (reader != null) {
                reader.close();
            }
        }

        // thrown is only set after errors has been created, so errors is never null here. The
        // message holds every warning collected, not just the invalid lines.
        if (throwOnError && thrown) {
            throw new IllegalArgumentException(errors.toString());
        }

        return errors == null ? null : errors.toString();
    }

    /**
     * Get the value associated with name.
     * @param name      name of the parameter to be retrieved.
     * @return value under "name" in the properties list
     */
    public String getProperty( String name ) {
        if (name == null) {
            return null;
        }

        // normalize the key for case-insensitive searching
        Object key = caseSensitive ? name : KeyUtil.normalizeKey(name);
        return (String)super.get(key);
    }

    /**
     * Get the value for name; if it is missing, look up the name with all
     * delimiter characters removed, or else use the default.
     */
    public String getPropertyCompact( String name,
      String delimeters, String defltValue ) {
        // For example, the name "max-line.length" with delimiters "-." falls back to
        // "maxlinelength". The default applies only after both lookups miss.
        String value = getProperty(name);
        if (value == null) {
            StringBuffer collapsedName =
              new StringBuffer();

            StringTokenizer t = new StringTokenizer(name, delimeters);
            while (t.hasMoreTokens()) {
                collapsedName.append(t.nextToken());
            }

            value =
              getPropertyOrDefault(collapsedName.toString(), defltValue);
        }

        return value;
    }

    /**
     * Retrieve the property value or else a default if there is not
     * property.
     *
     * @param name           Name of the property.
     * @param defaultValue   If the property value is not found, use this.
     */
    public String getPropertyOrDefault( String name, String defaultValue ) {
        String value = getProperty(name);
        if (value == null) {
            value = defaultValue;
        }

        return value;
    }

    public int getIntProperty( String name, int defaultValue ) {
        int answer = defaultValue;

        // A value that does not parse, such as "5x", yields defaultValue just as a missing name
        // does, so callers cannot tell the two apart.
        if (containsKey(name)) {
            try {
                answer = Integer.parseInt(getProperty(name));
            }
            catch (NumberFormatException nfe) {
                // ignore- answer is already the desired default
            }
        }

        return answer;
    }

    /**
     * Get the property value as a boolean.
     * Parsing is case-insensitive:
     * <ul>
     * <li>true: yes, true, 1
     * <li>false: no, false, 0
     * <li>default: anything else (no such param is default too though)
     * </ul>
     * Blanks are trimmed.
     */
    public boolean getBooleanProperty( String name, boolean defaultValue ) {
        boolean answer = defaultValue;

        String value = getProperty(name);
        if (value != null) {
            value = value.trim();

            if (value.length() > 0) {
                if (value.equalsIgnoreCase("yes")
                 || value.equalsIgnoreCase("true")
                 || value.equalsIgnoreCase("1")) {
                    answer = true;
                }
                else if (value.equalsIgnoreCase("no")
                 || value.equalsIgnoreCase("false")
                 || value.equalsIgnoreCase("0")) {
                    answer = false;
                }
                // else use the given defaultValue.
            }
        }

        return answer;
    }

    /**
     * Set the value of the given name/value pair.
     *
     * If this is a new parameter, also remember that for
     * keeping the keys in their proper order.
     *
     * @param   name    Name of the parameter.
     * @param   value   Value for the parameter name.
     * @return The old value in the property list.
     */
    public String setProperty( String name, String value ) {
        Object oldValue = null;

        if (name == null) {
            return null;
        }

        // force to lowercase for case-insensitive searching
        Object key = caseSensitive ? name : name.toLowerCase(Locale.ENGLISH);

        // null value means remove the key
        if (value == null) {
            // A removed key leaves keyOrder; setting it again later puts it at the end.
            forgetKey(key.toString());
            oldValue = super.remove(key);
        } else {
            oldValue = super.put(key, value);
            // Only a new key is recorded, so replacing a value keeps its first position. For
            // example, setting a=1, b=2, then a=3 enumerates as a, b.
            if (oldValue == null) {
                // this is a new param
                recordKey(key.toString());
            }
        }

        return (String)oldValue;
    }

    /**
     * Check whether a parameter with the given name exists.
     * @return  true if the param exists and is not null
     */
    public boolean hasProperty( String name ) {
        if (name == null) {
            return false;
        }

        // force to lowercase for case-insensitive searching
        Object key = caseSensitive ? name : name.toLowerCase(Locale.ENGLISH);
        return super.containsKey(key);
    }

    public String removeProperty( String name ) {
        return setProperty(name, null);
    }

    ////////////////////////////////////////////////////////////
    // override Hashtable methods to apply the key case handling
    ////////////////////////////////////////////////////////////

    public boolean containsKey( Object key ) {
        if (key == null) {
            return false;
        }

        return hasProperty(key.toString());
    }

    public Object put( Object key, Object value ) {
        if (key == null) {
            return null;
        } else if (value == null) {
            // remove the key entirely for null value
            return removeProperty(key.toString());
        }

        // Values are stored as their text, so putting the Integer 5 stores "5". The old value also
        // comes back as a String.
        return setProperty(key.toString(), value.toString());
    }

    public boolean containsValue( Object value ) {
        if (value == null) {
            return false;
        }

        // The comparison uses the value's text, matching how put stores values.
        return super.contains(value.toString());
    }

    public Object get( Object key ) {
        if (key == null) {
            return null;
        }

        return getProperty(key.toString());
    }

    public Object remove( Object key ) {
        if (key == null) {
            return null;
        }

        return removeProperty(key.toString());
    }

    /**
     * Return an enumeration of the keys that are in the same
     * order in which they were entered into this property object
     * from a file or other source of key=value pairs.
     * @return A Keys Enumeration -- not a mutable object, for safety.
     */
    public synchronized Enumeration keys() {
        // The enumeration works on its own copy, so adding or removing properties while it is in
        // use does not change what it returns.
        return new KeyEnumeration(keyOrder);
    }

    private class KeyEnumeration implements Enumeration {
        private int index;
        private String[] keys;

        KeyEnumeration( String[] keys ) {
            // find the actual number of keys for sizing the local array
            int len = 0;
            // Stopping at the first null works because forgetKey keeps the used slots packed at
            // the front.
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] == null) {
                    break;
                }
                len++;
            }

            this.keys = new String[len];
            System.arraycopy(keys, 0, this.keys, 0, this.keys.length);
            index = 0;
        }

        public boolean hasMoreElements() {
            return index < keys.length;
        }

        public Object nextElement() {
            return keys[index++];
        }
    }

    /**
     * Add the new key to the list of ordered keys.
     * @param key     key of a new property being added to this object.
     */
    private void recordKey( String key ) {
        if (keyCount == keyOrder.length) {
            String[] newList = new String[keyOrder.length + 10];
            System.arraycopy(keyOrder, 0, newList, 0, keyOrder.length);
            keyOrder = newList;
        }

        keyOrder[keyCount++] = key;
    }

    /**
     * Remove the given key from the list of keys in this property object.
     * @param key     key of the property for which all data should be removed.
     */
    private void forgetKey( String key ) {
        int idx = -1;
        for (int i = 0; i < keyCount; i++) {
            if (key.equals(keyOrder[i])) {
                idx = i;
                break;
            }
        }

        if (idx != -1) {
            keyCount--;

            // Every later key shifts down one slot, so the remaining keys keep their order and no
            // gap is left.
            for (int i = idx + 1; i < keyOrder.length; i++) {
                keyOrder[idx++] = keyOrder[i];
            }
            // the last slot was shifted down; clear it
            keyOrder[keyOrder.length - 1] = null;
        }
    }

    /**
     * Copy values from the m map into this object.
     *
     * For each keyName, the value stored in m under addendum + keyName
     * is placed in this object under keyName.
     *
     * @param    m          Map from which values should be copied.
     * @param    addendum   String piece put before each keyName to form
     *                       the key looked up in m.
     * @param    keyNames   names under which the values are put
     *                       into this properties object.
     */
    public void putEntries( Map m, String addendum, String[] keyNames ) {
        // A name absent from m gives a null value, which removes that name here. For example,
        // addendum "db." with name "host" copies m's "db.host" to "host". The order of keyNames
        // sets the order of new keys.
        for (int i = 0; i < keyNames.length; i++) {
            put(keyNames[i], m.get(addendum + keyNames[i]));
        }
    }

    /**
     * Copy every entry of m whose key starts with prefix into this object,
     * under the key with the prefix removed.
     */
    public void putEntriesWithPrefix( Map m, String prefix) {
        // For example, prefix "mail." copies m's "mail.host" under "host".
        int pl = prefix.length();

        String[] keys;
        ArrayList keyList = new ArrayList();

        // Every key of m must be a String, or the cast below fails. New keys follow m's iteration
        // order.
        Iterator i = m.keySet().iterator();
        while (i.hasNext()) {
            String name = (String)i.next();
            if (name.startsWith(prefix)) {
                keyList.add(name.substring(pl));
            }
        }

        keys = new String[keyList.size()];
        for (int k = 0; k < keys.length; k++) {
            keys[k] = (String)keyList.get(k);
        }

        putEntries(m, prefix, keys);
    }

    /**
     * Copy the values from the given key=value map into this OrderedProperites
     * object.
     *
     * @param   m   Map containing the values that should be added to this.
     */
    public void putAll( Map m ) {
        Iterator keys = m.keySet().iterator();

        Object okey, value = null;

        boolean isAnsM = false;

        // an AnswerMap is read through its own lookup

        AnswerMap am = null;
        if (m instanceof AnswerMap) {
            isAnsM = true;

            am = (AnswerMap)m;
        }

        String key;

        while (keys.hasNext()) {
            okey = keys.next();
            if (okey instanceof String) {
                key = (String)okey;

                // Only String keys with String values are copied; any other entry is skipped
                // without notice.
                if (! isAnsM) {
                    value = m.get(okey);
                } else {
                    value = am.getAnswer(key);
                }

                if (value instanceof String) {
                    put(key, value);
                }
            }
        }
    }

}
