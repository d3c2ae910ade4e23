/*
 * Drives the support library's nested-scrolling helpers through a real three-level view tree under
 * Robolectric, and checks the accessibility record helper against a platform record. The scroll
 * test wraps the leaf view in a NestedScrollingChildHelper and walks one nested scroll from start
 * through pre-scroll, scroll and flings to stop. Parent logs its start, scroll and stop callbacks
 * in calls so their order can be compared at the end. The test then switches the helper off while
 * the view's own scroll runs and checks a NestedScrollingParentHelper. The record test sets each
 * scroll property through AccessibilityRecordCompat and reads it back from the wrapped record.
 */
package android.support.v4.h;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.support.v4.h.a.AccessibilityRecordCompat;
import android.view.View;
import android.view.accessibility.AccessibilityRecord;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The nested-scrolling child and parent helpers and the accessibility record helper.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportHelpersTest
{
    /** Takes vertical nested scrolls, consumes half of each pre-scroll and moves the target by it. */
    static class Parent extends FrameLayout
    {
        /**
         * Only accept, scroll and stop add entries, so the test can compare whole lists without
         * pre-scroll or fling noise.
         */
        final List<String> calls = new ArrayList<String>();
        /**
         * Set on each start to the direct child the scroll came through; the test expects the
         * middle FrameLayout, not the leaf target.
         */
        View child;

        Parent(Context context)
        {
            super(context);
        }

        public boolean onStartNestedScroll(View child, View target, int axes)
        {
            this.child = child;
            // Vertical only, so a horizontal start finds no accepting ancestor.
            return axes == View.SCROLL_AXIS_VERTICAL;
        }

        public void onNestedScrollAccepted(View child, View target, int axes)
        {
            calls.add("accepted");
        }

        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed)
        {
            // Integer halving: dy 40 consumes 20, dy 2 consumes 1.
            consumed[1] = dy / 2;
            // Moving the target by the same half gives the helper a window offset to report, -20
            // for dy 40.
            target.offsetTopAndBottom(-dy / 2);
        }

        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed)
        {
            calls.add("scroll " + dyConsumed + " " + dyUnconsumed);
        }

        public boolean onNestedPreFling(View target, float velocityX, float velocityY)
        {
            // Claims only positive velocityY, so the 100f pre-fling below is claimed.
            return velocityY > 0;
        }

        public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed)
        {
            // Echoes the child's flag, so the dispatch returns what the child passed.
            return consumed;
        }

        public void onStopNestedScroll(View target)
        {
            calls.add("stop");
        }
    }

    @Test
    public void childHelperScrollsWithTheNearestAcceptingAncestor()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Parent root = new Parent(activity);
        FrameLayout middle = new FrameLayout(activity);
        View view = new View(activity);
        root.addView(middle);
        middle.addView(view);
        activity.setContentView(root);
        NestedScrollingChildHelper child = new NestedScrollingChildHelper(view);

        // A new helper has nested scrolling disabled, so even an accepted axis fails.
        assertFalse(child.startNestedScroll(View.SCROLL_AXIS_VERTICAL));
        child.setNestedScrollingEnabled(true);
        assertFalse(child.startNestedScroll(View.SCROLL_AXIS_HORIZONTAL));
        assertFalse(child.hasNestedScrollingParent());
        assertTrue(child.startNestedScroll(View.SCROLL_AXIS_VERTICAL));
        // The helper walked past middle, which does not accept, to root, and root was handed
        // middle as its child.
        assertSame(middle, root.child);
        // With a parent already held, start returns true without asking again, even for an axis
        // Parent refuses, so calls still holds one "accepted".
        assertTrue(child.startNestedScroll(View.SCROLL_AXIS_HORIZONTAL));
        assertEquals(Arrays.asList("accepted"), root.calls);

        // Starting at 7 shows the helper overwrites the array: Parent writes 20 into it and the
        // view's move of -20 comes back in offset.
        int[] consumed = { 7, 7 };
        int[] offset = new int[2];
        assertTrue(child.dispatchNestedPreScroll(0, 40, consumed, offset));
        assertArrayEquals(new int[] { 0, 20 }, consumed);
        assertArrayEquals(new int[] { 0, -20 }, offset);
        // Null arrays are allowed; dy 2 is still a non-zero delta and reaches the parent.
        assertTrue(child.dispatchNestedPreScroll(0, 2, null, null));
        // A zero delta reaches no parent, returns false and resets offset from {0, -20} to {0, 0}.
        assertFalse(child.dispatchNestedPreScroll(0, 0, null, offset));
        assertArrayEquals(new int[] { 0, 0 }, offset);
        assertTrue(child.dispatchNestedScroll(0, 5, 0, 3, null));
        assertTrue(child.dispatchNestedPreFling(0f, 100f));
        assertTrue(child.dispatchNestedFling(0f, 100f, true));
        // Notifies the parent ("stop") and drops it, so the next dispatch returns false.
        child.stopNestedScroll();
        assertFalse(child.hasNestedScrollingParent());
        assertFalse(child.dispatchNestedPreScroll(0, 40, consumed, offset));
        assertEquals(Arrays.asList("accepted", "scroll 5 3", "stop"), root.calls);

        // Turning the helper off stops the view's own nested scroll, and only when it was on.
        view.setNestedScrollingEnabled(true);
        view.startNestedScroll(View.SCROLL_AXIS_VERTICAL);
        // The helper was on, so turning it off stops the view's running scroll and root logs a
        // second "stop".
        child.setNestedScrollingEnabled(false);
        // Already off: no third "stop" is logged.
        child.setNestedScrollingEnabled(false);
        assertFalse(view.hasNestedScrollingParent());
        assertEquals(Arrays.asList("accepted", "scroll 5 3", "stop", "accepted", "stop"), root.calls);
        assertFalse(child.startNestedScroll(View.SCROLL_AXIS_VERTICAL));

        // The parent helper records the axes it is given; no scroll has to be running.
        NestedScrollingParentHelper parent = new NestedScrollingParentHelper(root);
        parent.onNestedScrollAccepted(middle, view, View.SCROLL_AXIS_VERTICAL);
        assertEquals(View.SCROLL_AXIS_VERTICAL, parent.getNestedScrollAxes());
    }

    @Test
    public void recordHelperSetsEachPropertyOfItsRecord()
    {
        // obtain() wraps a new record, so it does not equal a wrapper around null.
        assertNotEquals(new AccessibilityRecordCompat(null), AccessibilityRecordCompat.obtain());
        AccessibilityRecord record = AccessibilityRecord.obtain();
        AccessibilityRecordCompat helper = new AccessibilityRecordCompat(record);
        helper.setScrollable(true);
        helper.setItemCount(1);
        helper.setFromIndex(2);
        helper.setToIndex(3);
        helper.setScrollX(4);
        helper.setScrollY(5);
        helper.setMaxScrollX(6);
        helper.setMaxScrollY(7);
        assertTrue(record.isScrollable());
        assertEquals(1, record.getItemCount());
        assertEquals(2, record.getFromIndex());
        assertEquals(3, record.getToIndex());
        assertEquals(4, record.getScrollX());
        assertEquals(5, record.getScrollY());
        assertEquals(6, record.getMaxScrollX());
        assertEquals(7, record.getMaxScrollY());
        // Equality and hash code follow the wrapped record, so two wrappers of one record match.
        assertEquals(new AccessibilityRecordCompat(record), helper);
        assertEquals(record.hashCode(), helper.hashCode());
    }
}
