package android.support.v4.h.a;

import android.os.Build;

/**
 * Wraps a record and forwards each setter to one implementation, picked once per process by SDK
 * level.
 */
public class AccessibilityRecordCompat {
   private static AccessibilityRecordImpl IMPL;
   private final Object record;

   static {
      // Checks run from the highest level down, so each device gets the most specific branch.
      // Below 14, the stub ignores every call and creates null.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
         IMPL = new AccessibilityRecordJellyBeanImpl();
      } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
         IMPL = new AccessibilityRecordIcsMr1Impl();
      } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
         IMPL = new AccessibilityRecordIcsImpl();
      } else {
         IMPL = new AccessibilityRecordStubImpl();
      }

   }

   public AccessibilityRecordCompat(Object info) {
      this.record = info;
   }

   /**
    * On SDK below 14 this wraps null.
    */
   public static AccessibilityRecordCompat obtain() {
      return new AccessibilityRecordCompat(IMPL.a());
   }

   /**
    * The implementations' methods go by letter: setItemCount is b, setScrollable a(Object,
    * boolean), setFromIndex a(Object, int), setToIndex e, setScrollX c, setScrollY d, and the
    * maximum scroll offsets f and g.
    */
   public void setItemCount(int value) {
      IMPL.b(this.record, value);
   }

   public void setScrollable(boolean flag) {
      IMPL.a(this.record, flag);
   }

   public void setFromIndex(int value) {
      IMPL.a(this.record, value);
   }

   public void setToIndex(int value) {
      IMPL.e(this.record, value);
   }

   public void setScrollX(int value) {
      IMPL.c(this.record, value);
   }

   public void setScrollY(int value) {
      IMPL.d(this.record, value);
   }

   public void setMaxScrollX(int value) {
      IMPL.f(this.record, value);
   }

   public void setMaxScrollY(int value) {
      IMPL.g(this.record, value);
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
         AccessibilityRecordCompat that = (AccessibilityRecordCompat)other;
         if(this.record == null) {
            if(that.record != null) {
               return false;
            }
         } else if(!this.record.equals(that.record)) {
            return false;
         }

         return true;
      }
   }

   @Override
   public int hashCode() {
      return this.record == null?0:this.record.hashCode();
   }

   static class AccessibilityRecordStubImpl implements AccessibilityRecordImpl {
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

   interface AccessibilityRecordImpl {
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
    * Forwards a through e to i. f and g stay the no-ops inherited from the stub.
    */
   static class AccessibilityRecordIcsImpl extends AccessibilityRecordStubImpl {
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
    * Adds f and g on top of the ICS implementation, through j.
    */
   static class AccessibilityRecordIcsMr1Impl extends AccessibilityRecordIcsImpl {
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
    * Adds nothing, so it behaves exactly like the ICS MR1 implementation.
    */
   static class AccessibilityRecordJellyBeanImpl extends AccessibilityRecordIcsMr1Impl {
   }
}
