package android.support.v4.h;

import android.view.View;
import android.view.ViewGroup;

public class z {
   private final ViewGroup a;
   private int b;

   public z(ViewGroup viewGroup) {
      this.a = viewGroup;
   }

   public int a() {
      return this.b;
   }

   /**
    * Only value is stored; child and target are ignored.
    */
   public void a(View child, View target, int value) {
      this.b = value;
   }
}
