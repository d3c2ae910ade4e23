package android.support.v4.h.a;

import android.view.accessibility.AccessibilityRecord;

/**
 * Forwards to AccessibilityRecord: a obtains one, then the scrollable flag and a to e set the
 * from index, item count, scroll x, scroll y and to index.
 */
public class i {
   static Object a() {
      return AccessibilityRecord.obtain();
   }

   static void a(Object info, boolean flag) {
      ((AccessibilityRecord)info).setScrollable(flag);
   }

   static void a(Object info, int value) {
      ((AccessibilityRecord)info).setFromIndex(value);
   }

   static void b(Object info, int value) {
      ((AccessibilityRecord)info).setItemCount(value);
   }

   static void c(Object info, int value) {
      ((AccessibilityRecord)info).setScrollX(value);
   }

   static void d(Object info, int value) {
      ((AccessibilityRecord)info).setScrollY(value);
   }

   static void e(Object info, int value) {
      ((AccessibilityRecord)info).setToIndex(value);
   }
}
