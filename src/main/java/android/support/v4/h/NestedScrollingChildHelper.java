package android.support.v4.h;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewParentCompat;
import android.view.View;
import android.view.ViewParent;

/**
 * Tracks one view: nestedScrollingEnabled is an enabled flag and nestedScrollingParent is the
 * ancestor that accepted in startNestedScroll. It stays null until startNestedScroll succeeds and
 * again after stopNestedScroll().
 */
public class NestedScrollingChildHelper {
   private final View view;
   private ViewParent nestedScrollingParent;
   private int[] tempNestedScrollConsumed;
   private boolean nestedScrollingEnabled;

   public NestedScrollingChildHelper(View view) {
      this.view = view;
   }

   /**
    * ViewCompat.stopNestedScroll is called whenever the flag was already set, even if it stays
    * set. It runs before the new value is stored.
    */
   public void setNestedScrollingEnabled(boolean enabled) {
      if(this.nestedScrollingEnabled) {
         ViewCompat.stopNestedScroll(this.view);
      }

      this.nestedScrollingEnabled = enabled;
   }

   public boolean isNestedScrollingEnabled() {
      return this.nestedScrollingEnabled;
   }

   public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
      return this.isNestedScrollingEnabled() && this.nestedScrollingParent != null
            && ViewParentCompat.onNestedFling(this.nestedScrollingParent, this.view, velocityX,
                  velocityY, consumed);
   }

   public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
      return this.isNestedScrollingEnabled() && this.nestedScrollingParent != null
            && ViewParentCompat.onNestedPreFling(this.nestedScrollingParent, this.view, velocityX,
                  velocityY);
   }

   /**
    * Returns true at once while an ancestor is held. Otherwise it walks up the parent chain, and
    * child follows as the ancestor just below parent, only when parent is a View. The first
    * ancestor that accepts onStartNestedScroll is stored and gets onNestedScrollAccepted. Returns
    * false when disabled or when none accepts.
    */
   public boolean startNestedScroll(int axes) {
      if(this.hasNestedScrollingParent()) {
         return true;
      } else if(this.isNestedScrollingEnabled()) {
         ViewParent parent = this.view.getParent();

         for(View child = this.view; parent != null; parent = parent.getParent()) {
            if(ViewParentCompat.onStartNestedScroll(parent, child, this.view, axes)) {
               this.nestedScrollingParent = parent;
               ViewParentCompat.onNestedScrollAccepted(parent, child, this.view, axes);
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
    * Returns false without calling onNestedScroll when disabled, when no ancestor is held, or when
    * all four values are zero. In the zero case offsetInWindow is reset to 0,0.
    */
   public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
         int dyUnconsumed, int[] offsetInWindow) {
      if(this.isNestedScrollingEnabled() && this.nestedScrollingParent != null) {
         if(dxConsumed == 0 && dyConsumed == 0 && dxUnconsumed == 0 && dyUnconsumed == 0) {
            if(offsetInWindow != null) {
               offsetInWindow[0] = 0;
               offsetInWindow[1] = 0;
            }

            return false;
         } else {
            int startX = 0;
            int startY = 0;
            if(offsetInWindow != null) {
               this.view.getLocationInWindow(offsetInWindow);
               startX = offsetInWindow[0];
               startY = offsetInWindow[1];
            }

            // offsetInWindow ends up holding how far the view moved in the window during this
            // call. For example, a y of 300 before and 280 after gives -20.
            ViewParentCompat.onNestedScroll(this.nestedScrollingParent, this.view, dxConsumed,
                  dyConsumed, dxUnconsumed, dyUnconsumed);
            if(offsetInWindow != null) {
               this.view.getLocationInWindow(offsetInWindow);
               offsetInWindow[0] -= startX;
               offsetInWindow[1] -= startY;
            }

            return true;
         }
      } else {
         return false;
      }
   }

   public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
      if(this.isNestedScrollingEnabled() && this.nestedScrollingParent != null) {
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
               this.view.getLocationInWindow(offsetInWindow);
               startX = offsetInWindow[0];
               startY = offsetInWindow[1];
            }

            // When no consumed array is passed, tempNestedScrollConsumed is reused as scratch so
            // the result can still be read. It is cleared first so stale values do not count.
            int[] result = consumed;
            if(consumed == null) {
               if(this.tempNestedScrollConsumed == null) {
                  this.tempNestedScrollConsumed = new int[2];
               }

               result = this.tempNestedScrollConsumed;
            }

            result[0] = 0;
            result[1] = 0;
            ViewParentCompat.onNestedPreScroll(this.nestedScrollingParent, this.view, dx, dy,
                  result);
            if(offsetInWindow != null) {
               this.view.getLocationInWindow(offsetInWindow);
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

   public boolean hasNestedScrollingParent() {
      return this.nestedScrollingParent != null;
   }

   /**
    * Does nothing when no ancestor is held. Otherwise it calls onStopNestedScroll and then forgets
    * the ancestor.
    */
   public void stopNestedScroll() {
      if(this.nestedScrollingParent != null) {
         ViewParentCompat.onStopNestedScroll(this.nestedScrollingParent, this.view);
         this.nestedScrollingParent = null;
      }

   }
}
