/*
 * Parses text-annotation key bindings from strings of the form key, mapped text, modifiers into
 * parallel arrays indexed by entry position. Each accessor checks the index against count and
 * returns false or an empty string when it is out of range. The no-argument constructor leaves the
 * arrays null and count at zero, so it yields an empty mapping that never touches them.
 */
package app.annotate;

import java.util.StringTokenizer;

import valritor.logging.jiLogManager;

public class KeyMapping {

  /**
   * These bit flags are OR-ed into modifiers, so naming a modifier twice sets the same bit again.
   */
  private static int CTRL_MASK = 0x0001;
  private static int SHIFT_MASK = 0x0002;
  private static int ALT_MASK = 0x0004;

  private static String CTRL_NAME = "CTRL";
  private static String SHIFT_NAME = "SHIFT";
  private static String ALT_NAME = "ALT";

  private int[] modifiers;
  private String[] mappedText;
  private String[] keyChars;
  private int count;

  public KeyMapping() {}

  public KeyMapping(String[] keyValues, String sourceName) {
    count = keyValues.length;

    modifiers = new int[count];
    keyChars = new String[count];
    mappedText = new String[count];

    for (int i = 0; i < count; i++)
    {
      try
      {
        StringTokenizer st = new StringTokenizer(keyValues[i], ",");
        // An entry needs at least three tokens, so it must name a modifier; a shorter entry leaves
        // its slot with a null key and text and no modifier bits.
        if (st.countTokens() > 2)
        {
          String key = st.nextToken().trim();
          String mapText = st.nextToken().trim();

          while (st.hasMoreTokens())
          {
            String modifier = st.nextToken().trim();
            // Names are matched case-sensitively, and unknown names are ignored.
            if (modifier.equals(SHIFT_NAME))
            {
              modifiers[i] |= SHIFT_MASK;
            }
            else if (modifier.equals(CTRL_NAME))
            {
              modifiers[i] |= CTRL_MASK;
            }
            else if (modifier.equals(ALT_NAME))
            {
              modifiers[i] |= ALT_MASK;
            }
          }

          if (key.indexOf("0x") > -1)
          {
            // Integer.decode accepts the 0x prefix, so "0x41" becomes the one-character string
            // "A".
            keyChars[i] = new String(new char[]{(char) Integer.decode(key).intValue()});
          }
          else
          {
            keyChars[i] = key;
          }

          // a text containing 0x is a run of hex character codes
          if (mapText.indexOf("0x") > -1)
          {
            String text = new String(mapText);
            mappedText[i] = "";
            // Each pass cuts off one code up to the next 0x: "0x480x69" gives "0x48" and then
            // "0x69", which build "Hi".
            while (text.startsWith("0x"))
            {
              String hexStr;
              if (text.indexOf("0x",2) > -1)
              {
                hexStr = text.substring(0, text.indexOf("0x",2));
                text = text.substring(text.indexOf("0x", 2));
              }
              else
              {
                hexStr = text;
                text = "";
              }
              mappedText[i] = new StringBuffer().append(mappedText[i]).append(new String(new char[]{(char) Integer.decode(hexStr).intValue()})).toString();
            }
          }
          else
          {
            mappedText[i] = mapText;
          }
        }
      }
      catch (Exception e)
      {
        // A bad entry, such as a code Integer.decode rejects, is logged and parsing goes on with
        // the next one; any fields already set for that slot stay.
        jiLogManager.logText(sourceName, new StringBuffer().append("failed to load text annotation key mapping: ").append(keyValues[i]).toString());
      }
    }
  }

  public int size() {return count;}

  public boolean hasShift(int pos)
  {
    if ((pos >= 0) && (pos < count))
    {
      return ((modifiers[pos] & SHIFT_MASK) > 0);
    }
    else
    {
      return false;
    }
  }

  public boolean hasCtrl(int pos)
  {
    if ((pos >= 0) && (pos < count))
    {
      return ((modifiers[pos] & CTRL_MASK) > 0);
    }
    else
    {
      return false;
    }
  }

  public boolean hasAlt(int pos)
  {
    if ((pos >= 0) && (pos < count))
    {
      return ((modifiers[pos] & ALT_MASK) > 0);
    }
    else
    {
      return false;
    }
  }

  /**
   * An entry that is in range but was not parsed returns null here, not the empty string.
   */
  public String getText(int pos)
  {
    if ((pos >= 0) && (pos < count))
    {
      return mappedText[pos];
    }
    else
    {
      return "";
    }
  }

  public String getKey(int pos)
  {
    if ((pos >= 0) && (pos < count))
    {
      return keyChars[pos];
    }
    else
    {
      return "";
    }
  }
}
