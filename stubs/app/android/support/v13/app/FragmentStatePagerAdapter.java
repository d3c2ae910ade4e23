// Replacement for support-v13's FragmentStatePagerAdapter (not served): pages are android.app.Fragments.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Keeps the live page fragments by position and removes the others, keeping the saved state of a
 * page that went off screen so it comes back as it was. A page dropped by notifyDataSetChanged
 * (getItemPosition gave POSITION_NONE) loses its state and is built anew by getItem.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * saveState and restoreState are not overridden, so these states are lost when the activity is
     * recreated, unlike support-v13's adapter, which saves and restores them.
     */
    private final ArrayList<Fragment.SavedState> savedStates = new ArrayList<>();
    private FragmentTransaction transaction;
    private Fragment primaryItem;
    private boolean dataChanging;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = get(fragments, position);
        if (fragment != null)
            return fragment;
        fragment = getItem(position);
        Fragment.SavedState state = get(savedStates, position);
        if (state != null)
            fragment.setInitialSavedState(state);
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        set(fragments, position, fragment);
        transaction().add(container.getId(), fragment);
        return fragment;
    }

    /**
     * Unlike support-v13, which saves the state of any added page it destroys, this stub saves
     * none while dataChanging is set.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        set(savedStates, position, dataChanging || !fragment.isAdded() ? null : fragmentManager.saveFragmentInstanceState(fragment));
        set(fragments, position, null);
        if (fragment == primaryItem)
            primaryItem = null;
        transaction().remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment == primaryItem)
            return;
        if (primaryItem != null) {
            primaryItem.setMenuVisibility(false);
            primaryItem.setUserVisibleHint(false);
        }
        if (fragment != null) {
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
        }
        primaryItem = fragment;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // The pager drops POSITION_NONE pages first and ends that round with this call.
        dataChanging = false;
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        dataChanging = true;
        super.notifyDataSetChanged();
        dataChanging = false;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    private FragmentTransaction transaction() {
        if (transaction == null)
            transaction = fragmentManager.beginTransaction();
        return transaction;
    }

    private static <T> T get(ArrayList<T> list, int position) {
        return position < list.size() ? list.get(position) : null;
    }

    private static <T> void set(ArrayList<T> list, int position, T value) {
        while (list.size() <= position)
            list.add(null);
        list.set(position, value);
    }
}
