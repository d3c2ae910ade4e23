package android.support.v4.h;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewParentCompat;
import android.view.View;
import android.view.ViewParent;

/**
 * Tracks one view: c is an enabled flag and b is the ancestor that accepted in a(int). b stays
 * null until a(int) succeeds and again after c().
 */
public class x {
   private final View a;
   private ViewParent b;
   private int[] d;
   private boolean c;

   public x(View view) {
      this.a = view;
   }

   /**
    * ViewCompat.stopNestedScroll is called whenever the flag was already set, even if it stays
    * set. It runs before the new value is stored.
    */
   public void a(boolean enabled) {
      if(this.c) {
         ViewCompat.stopNestedScroll(this.a);
      }

      this.c = enabled;
   }

   public boolean a() {
      return this.c;
   }

   public boolean a(float x, float y, boolean flag) {
      return !this.a()?false:(this.b != null?ViewParentCompat.onNestedFling(this.b, this.a, x, y, flag):false);
   }

   public boolean a(float x, float y) {
      return !this.a()?false:(this.b != null?ViewParentCompat.onNestedPreFling(this.b, this.a, x, y):false);
   }

   /**
    * Returns true at once while an ancestor is held. Otherwise it walks up the parent chain, and
    * child follows as the ancestor just below parent, only when parent is a View. The first
    * ancestor that accepts onStartNestedScroll is stored and gets onNestedScrollAccepted. Returns
    * false when disabled or when none accepts.
    */
   public boolean a(int flags) {
      if(this.b()) {
         return true;
      } else if(this.a()) {
         ViewParent parent = this.a.getParent();

         for(View child = this.a; parent != null; parent = parent.getParent()) {
            if(ViewParentCompat.onStartNestedScroll(parent, child, this.a, flags)) {
               this.b = parent;
               ViewParentCompat.onNestedScrollAccepted(parent, child, this.a, flags);
               return true;
            }

            if(parent instanceof View) {
               child = (View)parent;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Returns false without calling onNestedScroll when disabled, when no ancestor is held, or when all four
    * values are zero. In the zero case offsetInWindow is reset to 0,0.
    */
   public boolean a(int x1, int y1, int x2, int y2, int[] offsetInWindow) {
      if(this.a() && this.b != null) {
         if(x1 == 0 && y1 == 0 && x2 == 0 && y2 == 0) {
            if(offsetInWindow != null) {
               offsetInWindow[0] = 0;
               offsetInWindow[1] = 0;
            }

            return false;
         } else {
            int startX = 0;
            int startY = 0;
            if(offsetInWindow != null) {
               this.a.getLocationInWindow(offsetInWindow);
               startX = offsetInWindow[0];
               startY = offsetInWindow[1];
            }

            // offsetInWindow ends up holding how far the view moved in the window during this
            // call. For example, a y of 300 before and 280 after gives -20.
            ViewParentCompat.onNestedScroll(this.b, this.a, x1, y1, x2, y2);
            if(offsetInWindow != null) {
               this.a.getLocationInWindow(offsetInWindow);
               offsetInWindow[0] -= startX;
               offsetInWindow[1] -= startY;
            }

            return true;
         }
      } else {
         return false;
      }
   }

   public boolean a(int dx, int dy, int[] consumed, int[] offsetInWindow) {
      if(this.a() && this.b != null) {
         if(dx == 0 && dy == 0) {
            if(offsetInWindow != null) {
               offsetInWindow[0] = 0;
               offsetInWindow[1] = 0;
            }

            return false;
         } else {
            int startX = 0;
            int startY = 0;
            if(offsetInWindow != null) {
               this.a.getLocationInWindow(offsetInWindow);
               startX = offsetInWindow[0];
               startY = offsetInWindow[1];
            }

            // When no consumed array is passed, d is reused as scratch so the result can still be
            // read. It is cleared first so stale values do not count.
            int[] result = consumed;
            if(consumed == null) {
               if(this.d == null) {
                  this.d = new int[2];
               }

               result = this.d;
            }

            result[0] = 0;
            result[1] = 0;
            ViewParentCompat.onNestedPreScroll(this.b, this.a, dx, dy, result);
            if(offsetInWindow != null) {
               this.a.getLocationInWindow(offsetInWindow);
               offsetInWindow[0] -= startX;
               offsetInWindow[1] -= startY;
            }

            // True only if something was reported consumed on either axis.
            return result[0] != 0 || result[1] != 0;
         }
      } else {
         return false;
      }
   }

   public boolean b() {
      return this.b != null;
   }

   /**
    * Does nothing when no ancestor is held. Otherwise it calls onStopNestedScroll and then forgets the ancestor.
    */
   public void c() {
      if(this.b != null) {
         ViewParentCompat.onStopNestedScroll(this.b, this.a);
         this.b = null;
      }

   }
}
