/*
 * Serves a fixed list of fragments as pager pages, where position n is the list's n-th fragment.
 */
package com.teldario.turgoscope.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The home screen's four tabs as pages.
 */
public class HomeFragmentAdapter extends FragmentPagerAdapter {
    private final List<Fragment> mFragments;

    public HomeFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        // The list is kept by reference, not copied, so changing it changes what the pager shows.
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
