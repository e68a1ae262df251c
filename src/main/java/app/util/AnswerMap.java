/*
 * A HashMap of answers keyed by string, where each key normally holds a String array built by
 * addAnswer. Readers turn whatever is stored into one string, a String array, a list, an iterator,
 * a number or a prefix-filtered submap. The methods here pass each key through normalizeKey,
 * either through the overridden put, get and containsKey or by direct calls before super.get and
 * remove. strictMode makes get unwrap the first array element and makes the constructor keep only
 * the first element of each copied array. When ignoreCase is set, getAnswer and getAnswers throw
 * IllegalStateException instead of returning a missing answer.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class AnswerMap extends HashMap {
   private static final long serialVersionUID = -369843450429625617L;
   /**
    * When set, getAnswer and getAnswers throw IllegalStateException for a missing or empty answer,
    * and subMap passes it on to the new map. It plays no part in how keys are normalized.
    */
   boolean ignoreCase;
   /**
    * When set, get returns only the first element of an array value, and the constructor copies
    * only the first element of each String[] value.
    */
   boolean strictMode;
   /**
    * When set, normalizeKey keeps keys as given. When clear, it lowercases them, so "Name" and
    * "name" then share one entry.
    */
   boolean lowerKeys;

   /**
    * Copies only String keys, and only String or String[] values; other entries are skipped. Each
    * value goes through addAnswer, so a plain String value is stored as a one-element array.
    */
   public AnswerMap(Map aMap, boolean ignoreCase, boolean strictMode, boolean lowerKeys) {
      this.strictMode = strictMode;
      this.ignoreCase = ignoreCase;
      this.lowerKeys = lowerKeys;
      if (aMap != null) {
         Iterator keyIterator = aMap.keySet().iterator();

         keyLoop:
         while(true) {
            while(true) {
               Object key;
               do {
                  if (!keyIterator.hasNext()) {
                     break keyLoop;
                  }

                  key = keyIterator.next();
               } while(!(key instanceof String));

               Object val = aMap.get(key);
               String answer;
               if (val instanceof String) {
                  answer = (String)val;
                  this.addAnswer((String)key, answer);
               } else if (val instanceof String[]) {
                  String[] answers = (String[])val;

                  for(int i = 0; i < answers.length; ++i) {
                     if (answers[i] != null) {
                        answer = answers[i];
                        this.addAnswer((String)key, answer);
                     }

                     // This break runs after the first index whether or not that element was null,
                     // so in strict mode a String[] whose first element is null adds nothing for
                     // its key.
                     if (this.strictMode) {
                        break;
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Defaults: missing answers give null rather than an exception, strict mode is on, and keys are
    * kept as given.
    */
   public AnswerMap() {
      this((Map)null, false, true, true);
   }

   public AnswerMap(boolean ignoreCase) {
      this((Map)null, ignoreCase, true, true);
   }

   public AnswerMap(Map aMap) {
      this(aMap, false, true, true);
   }

   /**
    * Keys are cast to String, so a map with any other key type throws ClassCastException. Values
    * are stored as they are, not wrapped in arrays, while put still normalizes each key.
    */
   public void putAllAnswers(Map map) {
      if (map != null) {
         Iterator keyIterator = map.keySet().iterator();

         while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            this.put(key, map.get(key));
         }

      }
   }

   /**
    * When addToArray is true, or the key has no values yet, the key is reset to a one-element
    * array holding answer; otherwise answer is appended to a copy of the current values. Example:
    * with "a" stored as a plain String, getAnswers gives {"a"} and adding "b" stores {"a", "b"}.
    */
   public void addAnswer(String key, String answer, boolean addToArray) {
      key = this.normalizeKey(key);
      Object stored = super.get(key);
      // A stored String[] is used directly. Any other value of a present key, including null, is
      // first converted by getAnswers, so a null value becomes {""} and the new array then starts
      // with an empty string.
      String[] values = stored instanceof String[] ? (String[])stored : (this.containsKey(key) ? this.getAnswers(key) : null);
      String[] newValues;
      if (values != null && !addToArray) {
         newValues = new String[values.length + 1];
         System.arraycopy(values, 0, newValues, 0, values.length);
         newValues[newValues.length - 1] = answer;
         this.put(key, newValues);
      } else {
         newValues = new String[]{answer};
         this.put(key, newValues);
      }

   }

   public void addAnswer(String key, String answer) {
      this.addAnswer(key, answer, false);
   }

   /**
    * Sums countValues over the stored keys, so a key holding {"a", "b"} counts two and a key
    * holding a plain String or null counts one.
    */
   public int countAll() {
      int size = 0;

      Object key;
      for(Iterator keyIterator = this.keySet().iterator(); keyIterator.hasNext(); size += this.countValues(key)) {
         key = keyIterator.next();
      }

      return size;
   }

   /**
    * Gives 0 for an absent key, the array length for an object array (0 for an empty one), and 1
    * for any other value including null. A primitive array throws IllegalArgumentException.
    */
   public final int countValues(Object key) {
      int count = 0;
      if (this.containsKey(key)) {
         ++count;
         Object aValue = super.get(this.normalizeKey(key));
         if (aValue != null && aValue.getClass().isArray()) {
            if (aValue instanceof Object[]) {
               Object[] values = (Object[])aValue;
               count = values.length;
            } else {
               throw new IllegalArgumentException("Unsupport object type value: " + aValue.getClass().getName());
            }
         }
      }

      return count;
   }

   /**
    * Each key is written on a new line after two tabs, followed by its values in brackets, e.g.
    * "\n\t\tcolor [red, blue]". Values come from answerIterator, so a key with a null value prints
    * as "[]".
    */
   public String toString() {
      Iterator iter = null;
      Iterator keys = this.keySet().iterator();
      String key = null;

      StringBuffer buf;
      for(buf = new StringBuffer(); keys.hasNext(); buf.append("]")) {
         key = (String)keys.next();
         buf.append("\n\t\t").append(key).append(" [");
         iter = this.answerIterator(key);
         if (iter.hasNext()) {
            buf.append(iter.next());
         }

         while(iter.hasNext()) {
            buf.append(", ").append(iter.next());
         }
      }

      return buf.toString();
   }

   /**
    * Normalizing here lets entries written through put be found by get and containsKey.
    */
   public Object put(Object key, Object v) {
      return super.put(this.normalizeKey(key), v);
   }

   /**
    * In strict mode an array value yields its first element, null for an empty array, and
    * IllegalArgumentException for a primitive array; other values come back unchanged. Outside
    * strict mode the stored object is returned as is.
    */
   public Object get(Object key) {
      Object answer = null;
      key = this.normalizeKey(key);
      if (this.strictMode) {
         Object answerObj = super.get(key);
         if (answerObj != null) {
            if (answerObj.getClass().isArray()) {
               if (answerObj instanceof Object[]) {
                  Object[] answers = (Object[])answerObj;
                  if (answers.length > 0) {
                     answer = answers[0];
                  }
               } else {
                  throw new IllegalArgumentException("Unsupport object type value: " + answerObj.getClass().getName());
               }
            } else {
               answer = answerObj;
            }
         }
      } else {
         answer = super.get(key);
      }

      return answer;
   }

   /**
    * Works on what get returns, so in non-strict mode it unwraps the first array element itself.
    * Any value is turned into text with toString.
    */
   public final String getAnswer(String key) {
      String answer = null;
      Object answerObj = this.get(key);
      if (answerObj != null) {
         if (answerObj.getClass().isArray()) {
            if (answerObj instanceof Object[]) {
               Object[] answers = (Object[])answerObj;
               if (answers.length > 0) {
                  answer = answers[0].toString();
               }
            } else {
               throw new IllegalArgumentException("Unsupport object type value: " + answerObj.getClass().getName());
            }
         } else {
            answer = answerObj.toString();
         }
      }

      if (this.ignoreCase && answer == null) {
         throw new IllegalStateException("No answer provided for " + key);
      } else {
         return answer;
      }
   }

   /**
    * Because getAnswer throws when ignoreCase is set and nothing is found, aDefault is used only
    * when ignoreCase is clear.
    */
   public String getAnswerOrDefault(String key, String aDefault) {
      String answer = this.getAnswer(key);
      if (answer == null) {
         answer = aDefault;
      }

      return answer;
   }

   /**
    * Reads the first answer before removing, and normalizes the key itself because remove is not
    * overridden. With ignoreCase set, an absent key throws before anything is removed.
    */
   public final String removeAnswer(String key) {
      String answer = this.getAnswer(key);
      this.remove(this.normalizeKey(key));
      return answer;
   }

   public final String[] getAnswers(String key) {
      return this.getAnswers(key, false);
   }

   public final String[] getAnswers(String key, boolean nullEmpty) {
      return this.getAnswers(key, nullEmpty, (String)null);
   }

   /**
    * An absent key gives null. A present key with a null value gives {""}, or null when nullEmpty
    * is set. All stored values come back, in strict mode too.
    */
   public final String[] getAnswers(String key, boolean nullEmpty, String separators) {
      String[] result = null;
      if (this.containsKey(key)) {
         Object value = super.get(this.normalizeKey(key));
         if (value instanceof String[]) {
            // The stored array itself is returned, so changing the result changes the map's entry.
            result = (String[])value;
         } else if (value == null) {
            if (!nullEmpty) {
               result = new String[]{""};
            }
         } else {
            // A collection is turned into an array and handled as one below, with null elements
            // becoming empty strings.
            if (value instanceof Collection) {
               Collection collection = (Collection)value;
               value = collection.toArray();
            }

            StringTokenizer t;
            if (value.getClass().isArray()) {
               if (value instanceof String[]) {
                  result = (String[])value;
               } else {
                  if (!(value instanceof Object[])) {
                     throw new IllegalArgumentException("Unsupport array type value: " + value.getClass().getName());
                  }

                  Object[] objArray = (Object[])value;
                  result = new String[objArray.length];

                  for(int i = 0; i < objArray.length; ++i) {
                     String val;
                     if (objArray[i] == null) {
                        val = "";
                     } else {
                        val = objArray[i].toString();
                     }

                     result[i] = val;
                  }
               }
            } else if (value instanceof String) {
               // Separators apply only to a single String value; array and collection values are
               // never split. Example: "a, b" with separators ", " gives {"a", "b"}, and a value
               // made only of separators gives an empty array.
               if (separators == null) {
                  result = new String[]{(String)value};
               } else {
                  t = new StringTokenizer((String)value, separators);
                  result = new String[t.countTokens()];

                  int i;
                  for(i = 0; t.hasMoreTokens(); result[i++] = t.nextToken()) {
                  }
               }
            } else {
               throw new IllegalArgumentException("Unsupport object type value: " + value.getClass().getName());
            }
         }
      }

      // An empty array counts as missing here, so a stored empty String[] throws when ignoreCase
      // is set.
      if (this.ignoreCase && (result == null || result.length == 0)) {
         throw new IllegalStateException("No answer provided for " + key);
      } else {
         return result;
      }
   }

   /**
    * Returns an empty list for an absent key, unless ignoreCase makes getAnswers throw.
    */
   public List getAnswerList(String key, String separators) {
      List l = new ArrayList();
      String[] answers = this.getAnswers(key, false, separators);
      if (answers != null) {
         for(int i = 0; i < answers.length; ++i) {
            l.add(answers[i]);
         }
      }

      return l;
   }

   public List getAnswerList(String key) {
      return this.getAnswerList(key, (String)null);
   }

   public Iterator answerIterator(String key, String separators) {
      List l = this.getAnswerList(key, separators);
      return l.iterator();
   }

   public Iterator answerIterator(String key) {
      List l = this.getAnswerList(key);
      return l.iterator();
   }

   public Enumeration keyEnumeration() {
      return new AnchorState(this.keySet());
   }

   /**
    * The new map uses strict mode and keeps keys as given, whatever this map's settings. It takes
    * only the first answer of each matching key. Example: with prefix "db.", key "db.host" becomes
    * "host", while a key equal to "db." itself is skipped.
    */
   public AnswerMap subMap(String prefix) {
      AnswerMap subMap = new AnswerMap(this.ignoreCase);
      String key = null;
      Iterator keyIterator = this.keySet().iterator();

      while(keyIterator.hasNext()) {
         key = (String)keyIterator.next();
         if (key.startsWith(prefix) && key.length() > prefix.length()) {
            String subKey = key.substring(prefix.length());
            String value = this.getAnswerOrDefault(key, (String)null);
            if (value != null) {
               subMap.addAnswer(subKey, value);
            }
         }
      }

      return subMap;
   }

   public Enumeration valueEnumeration(String key) {
      return new AnchorState(this.answerIterator(key));
   }

   /**
    * The ignoreCase parameter, not the field, decides whether both sides are lowercased. A null
    * prefix gives false, and the loop stops at the first value that matches.
    */
   public boolean containsPrefix(String key, String prefix, boolean ignoreCase) {
      boolean couldPrefix = false;
      if (prefix != null) {
         String ucPrefix = prefix;
         if (ignoreCase) {
            ucPrefix = prefix.toLowerCase();
         }

         String[] valueList = this.getAnswers(key, false);
         if (valueList != null) {
            for(int i = 0; i < valueList.length; ++i) {
               if (valueList[i] != null) {
                  if (ignoreCase && valueList[i].toLowerCase().startsWith(ucPrefix)) {
                     couldPrefix = true;
                     break;
                  }

                  // Also reached when ignoreCase is set but the lowercased value did not match; it
                  // then compares the original value against the lowercased prefix.
                  if (valueList[i].startsWith(ucPrefix)) {
                     couldPrefix = true;
                     break;
                  }
               }
            }
         }
      }

      return couldPrefix;
   }

   /**
    * get runs first, so a stored Integer, or in strict mode an array whose first element is an
    * Integer, is returned directly. Otherwise the first answer as text is parsed, e.g. {"42"}
    * gives 42 and {"x"} throws IllegalArgumentException.
    */
   public final Integer getInteger(String key) {
      Integer result = null;
      Object value = this.get(key);
      if (value instanceof Integer) {
         result = (Integer)value;
      } else {
         String stringValue = this.getAnswer(key);
         if (value != null) {
            try {
               result = new Integer(stringValue);
            } catch (NumberFormatException e) {
               throw new IllegalArgumentException("Invalid response type for " + key + ": " + value);
            }
         }
      }

      return result;
   }

   /**
    * Returns -1 for an absent key, so a stored -1 cannot be told apart from no value.
    */
   public final int getIntOrDefault(String key) {
      int result = -1;
      Integer mapInt = this.getInteger(key);
      if (mapInt != null) {
         result = mapInt;
      }

      return result;
   }

   /**
    * Like getInteger, but the parse is guarded by the text itself being non-null, so a key with no
    * answer gives null.
    */
   public final Long getLong(String key) {
      Long result = null;
      Object value = this.get(key);
      if (value instanceof Long) {
         result = (Long)value;
      } else {
         String stringValue = this.getAnswer(key);
         if (stringValue != null) {
            try {
               result = new Long(stringValue);
            } catch (NumberFormatException e) {
               throw new IllegalArgumentException("Invalid response type for " + key + ": " + stringValue);
            }
         }
      }

      return result;
   }

   /**
    * -1 stands for an absent value, as in getIntOrDefault.
    */
   public final long getLongOrDefault(String key) {
      Long mapLong = this.getLong(key);
      return mapLong == null ? -1L : mapLong;
   }

   public boolean containsKey(Object oKey) {
      return super.containsKey(this.normalizeKey(oKey));
   }

   /**
    * A null key stays null. Non-String keys are converted with toString first, so the Integer 5
    * and the String "5" name the same entry.
    */
   private final String normalizeKey(Object oKey) {
      String key = null;
      if (oKey != null) {
         String skey = null;
         if (oKey instanceof String) {
            skey = (String)oKey;
         } else {
            skey = oKey.toString();
         }

         key = this.lowerKeys ? skey : skey.toLowerCase();
      }

      return key;
   }
}
