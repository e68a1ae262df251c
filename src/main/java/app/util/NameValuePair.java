/*
 * Holds a name and a value, either given directly or split from "name=value" text.
 */
package app.util;

public class NameValuePair {
   private String name;
   private String value;

   public NameValuePair(String nameVal) {
      if (nameVal == null) {
         this.name = null;
         this.value = null;
      } else {
         // Splits at the first '=', so "a=b=c" gives name "a" and value "b=c". Text without '='
         // becomes a name with an empty value, and a trailing '=' also gives an empty value.
         int index = nameVal.indexOf("=");
         if (index == -1) {
            this.name = nameVal;
            this.value = "";
         } else {
            this.name = nameVal.substring(0, index);
            ++index;
            if (index < nameVal.length()) {
               this.value = nameVal.substring(index);
            } else {
               this.value = "";
            }
         }
      }

   }

   public NameValuePair(String name, String value) {
      this.name = name;
      this.value = value;
   }

   public String getName() {
      return this.name;
   }

   public String getValue() {
      return this.value;
   }

   /**
    * A null name or value prints as "null".
    */
   public String toString() {
      return this.name + "=" + this.value;
   }
}
