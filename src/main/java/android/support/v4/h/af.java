package android.support.v4.h;

import android.view.View;

public class af {
   static void n(View view) {
      view.stopNestedScroll();
   }
}
