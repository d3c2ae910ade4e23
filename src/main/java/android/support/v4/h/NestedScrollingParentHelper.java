/*
 * Remembers the scroll axes from the latest accepted nested scroll so a parent can report them
 * through getNestedScrollAxes.
 */
package android.support.v4.h;

import android.view.View;
import android.view.ViewGroup;

public class NestedScrollingParentHelper {
   private final ViewGroup viewGroup;
   /**
    * Holds 0 until onNestedScrollAccepted first runs; each later call overwrites it.
    */
   private int nestedScrollAxes;

   public NestedScrollingParentHelper(ViewGroup viewGroup) {
      this.viewGroup = viewGroup;
   }

   public int getNestedScrollAxes() {
      return this.nestedScrollAxes;
   }

   /**
    * Only axes is stored; child and target are ignored.
    */
   public void onNestedScrollAccepted(View child, View target, int axes) {
      this.nestedScrollAxes = axes;
   }
}
