/*
 * Supplies the main screen's pager with two fixed fragments, the Apps list then the SD card list,
 * and their titles. Both fragments are built when the adapter is built, and the page count comes
 * from that array's length.
 */
package com.midevex.app2sdcard.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.midevex.app2sdcard.fragment.AllAppsFragment;
import com.midevex.app2sdcard.fragment.SdCardFragment;

/**
 * The main screen's two pages. Each fragment is created once, so getItem hands back the very
 * fragment that the pager shows.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * Indexed by page position, so it must hold at least as many entries as the fragment array,
     * two.
     */
    private final String[] titles;
    private final Fragment[] fragments = {new AllAppsFragment(), new SdCardFragment()};

    public TabPagerAdapter(FragmentManager fm, String[] titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
