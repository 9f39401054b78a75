/*
 * Serves a caller-built list of fragments to a pager, one page per entry, in list order.
 */
package org.linphone.navigation;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages the home screen's tabs: dialer, history and contacts.
 */
public class InitPagerAdapter extends FragmentPagerAdapter {

    /**
     * The caller's list is kept by reference, not copied, and its size is the page count.
     */
    private List<Fragment> fragments;

    public InitPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
