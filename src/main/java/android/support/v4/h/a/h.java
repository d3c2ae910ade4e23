package android.support.v4.h.a;

import android.os.Build;

/**
 * Wraps an object b and forwards each setter to one strategy, picked once per process by SDK
 * level.
 */
public class h {
   private static h.c a;
   private final Object b;

   static {
      // Checks run from the highest level down, so each device gets the most specific branch.
      // Below 14, e ignores every call and creates null.
      if(Build.VERSION.SDK_INT >= 16) {
         a = new h.d();
      } else if(Build.VERSION.SDK_INT >= 15) {
         a = new h.b();
      } else if(Build.VERSION.SDK_INT >= 14) {
         a = new h.a_2();
      } else {
         a = new h.e();
      }

   }

   public h(Object info) {
      this.b = info;
   }

   /**
    * On SDK below 14 this wraps null.
    */
   public static h a() {
      return new h(a.a());
   }

   /**
    * Forwarding is not name-for-name: a(int) goes to b, b to a, c to e, d to c and e to d. Keep
    * this mapping when editing.
    */
   public void a(int value) {
      a.b(this.b, value);
   }

   public void a(boolean flag) {
      a.a(this.b, flag);
   }

   public void b(int value) {
      a.a(this.b, value);
   }

   public void c(int value) {
      a.e(this.b, value);
   }

   public void d(int value) {
      a.c(this.b, value);
   }

   public void e(int value) {
      a.d(this.b, value);
   }

   public void f(int value) {
      a.f(this.b, value);
   }

   public void g(int value) {
      a.g(this.b, value);
   }

   @Override
   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(other == null) {
         return false;
      } else if(this.getClass() != other.getClass()) {
         return false;
      } else {
         h that = (h)other;
         if(this.b == null) {
            if(that.b != null) {
               return false;
            }
         } else if(!this.b.equals(that.b)) {
            return false;
         }

         return true;
      }
   }

   @Override
   public int hashCode() {
      return this.b == null?0:this.b.hashCode();
   }

   static class e implements h.c {
      @Override
      public Object a() {
         return null;
      }

      @Override
      public void a(Object info, int value) {
      }

      @Override
      public void a(Object info, boolean flag) {
      }

      @Override
      public void b(Object info, int value) {
      }

      @Override
      public void c(Object info, int value) {
      }

      @Override
      public void d(Object info, int value) {
      }

      @Override
      public void e(Object info, int value) {
      }

      @Override
      public void f(Object info, int value) {
      }

      @Override
      public void g(Object info, int value) {
      }
   }

   interface c {
      Object a();

      void a(Object info, int value);

      void a(Object info, boolean flag);

      void b(Object info, int value);

      void c(Object info, int value);

      void d(Object info, int value);

      void e(Object info, int value);

      void f(Object info, int value);

      void g(Object info, int value);
   }

   /**
    * Forwards a through e to i. f and g stay the no-ops inherited from e.
    */
   static class a_2 extends h.e {
      @Override
      public Object a() {
         return i.a();
      }

      @Override
      public void a(Object info, int value) {
         i.a(info, value);
      }

      @Override
      public void a(Object info, boolean flag) {
         i.a(info, flag);
      }

      @Override
      public void b(Object info, int value) {
         i.b(info, value);
      }

      @Override
      public void c(Object info, int value) {
         i.c(info, value);
      }

      @Override
      public void d(Object info, int value) {
         i.d(info, value);
      }

      @Override
      public void e(Object info, int value) {
         i.e(info, value);
      }
   }

   /**
    * Adds f and g on top of a_2, through j.
    */
   static class b extends h.a_2 {
      @Override
      public void f(Object info, int value) {
         j.a(info, value);
      }

      @Override
      public void g(Object info, int value) {
         j.b(info, value);
      }
   }

   /**
    * Adds nothing, so it behaves exactly like b.
    */
   static class d extends h.b {
   }
}
