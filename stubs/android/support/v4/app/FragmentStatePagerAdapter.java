/*
 * Small stand-in for the Android Support Library's FragmentStatePagerAdapter: gives a ViewPager
 * its pages as Fragments made by getItem(position), added to the pager through the fragment
 * manager; a page that is destroyed keeps its saved state for when it is made again.
 */
package android.support.v4.app;

import android.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Not a PagerAdapter here, and there is no saveState, so kept page states live only in this
 * object, unlike the library.
 */
public abstract class FragmentStatePagerAdapter {
    private final android.app.FragmentManager manager;
    private final SparseArray<Fragment> fragments = new SparseArray<Fragment>();
    private final SparseArray<android.app.Fragment.SavedState> savedStates =
            new SparseArray<android.app.Fragment.SavedState>();
    private FragmentTransaction transaction;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        manager = fm.manager;
    }

    public abstract int getCount();

    public abstract Fragment getItem(int position);

    /** The page's Fragment, made and added (on the next finishUpdate) when it does not exist. */
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = fragments.get(position);
        if (fragment != null) {
            return fragment;
        }
        fragment = getItem(position);
        android.app.Fragment.SavedState state = savedStates.get(position);
        if (state != null) {
            fragment.setInitialSavedState(state);
        }
        fragments.put(position, fragment);
        if (transaction == null) {
            transaction = manager.beginTransaction();
        }
        transaction.add(container.getId(), fragment);
        return fragment;
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment.isAdded()) {
            savedStates.put(position, manager.saveFragmentInstanceState(fragment));
        }
        fragments.remove(position);
        if (transaction == null) {
            transaction = manager.beginTransaction();
        }
        transaction.remove(fragment);
    }

    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /** Runs the adds and removes gathered since the last update. */
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }
}
