package android.support.v4.h.a;

import android.view.accessibility.AccessibilityRecord;

/**
 * Forwards the maximum scroll offsets to AccessibilityRecord: a is x, b is y.
 */
public class j {
   static void a(Object info, int value) {
      ((AccessibilityRecord)info).setMaxScrollX(value);
   }

   static void b(Object info, int value) {
      ((AccessibilityRecord)info).setMaxScrollY(value);
   }
}
