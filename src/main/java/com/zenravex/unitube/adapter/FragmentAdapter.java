/*
 * Builds each pager page on demand from the FragmentType constant whose ordinal is the position,
 * so the page count and order follow that enum. A position past the enum's size throws from the
 * array index. Any constant not named in the switch, the home page among them, gets the icon-grid
 * fragment.
 */
package com.zenravex.unitube.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zenravex.unitube.fragments.DownloadFragment;
import com.zenravex.unitube.fragments.FilesFragment;
import com.zenravex.unitube.fragments.IndexFragment;
import com.zenravex.unitube.fragments.NewIconsFragment;
import com.zenravex.unitube.tools.FragmentType;

/**
 * The host's four pages, in FragmentType order: home, web, downloads, files.
 */
public class FragmentAdapter extends FragmentPagerAdapter {

    public FragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The web page receives its own position, the downloads page a fixed 1.
        switch (FragmentType.values()[position]) {
            case WEB:
                return IndexFragment.newInstance(position);
            case DOWNLOAD:
                return DownloadFragment.newInstance(1);
            case FILES:
                return FilesFragment.newInstance("", "");
            default:
                return NewIconsFragment.newInstance("", "");
        }
    }

    @Override
    public int getCount() {
        return FragmentType.values().length;
    }
}
