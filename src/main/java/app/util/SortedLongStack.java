/*
 * Keeps numeric strings in StringQueue's queue in ascending order of their long value, so poll
 * hands out the smallest first.
 */
package app.util;

public class SortedLongStack extends StringQueue {
   public SortedLongStack(int defaultSize) {
      super(defaultSize);
   }

   /**
    * Inserts before the first strictly larger value, so equal values keep arrival order; for
    * example, "1","5" plus "3" gives "1","3","5". Text that is not a long throws
    * NumberFormatException before anything is inserted.
    */
   public void add(String longValStr) {
      int index = 0;
      long longVal = Long.parseLong(longValStr);

      for(; index < this.queue.size(); ++index) {
         long stackVal = Long.parseLong(this.queue.elementAt(index).toString());
         if (longVal < stackVal) {
            break;
         }
      }

      this.queue.insertElementAt(longValStr, index);
   }

   /**
    * Returns null when the queue is empty.
    */
   public String poll() {
      String longValStr = null;
      if (this.queue.size() > 0) {
         longValStr = this.queue.elementAt(0).toString();
         this.queue.removeElementAt(0);
      }

      return longValStr;
   }
}
