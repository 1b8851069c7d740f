package com.nornetec.booga.application.uicomponent;

import android.app.ActionBar;
import android.app.FragmentTransaction;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nornetec.booga.application.activity.BaseWebViewFragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the activity's pager, one action bar tab each (text = title, tag = icon resource).
 * It sets itself as the adapter of the activity's pager and keeps pager and tabs in step.
 */
public class ScrollerPagerAdapter extends FragmentPagerAdapter
        implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

    private static boolean ignoreTabChange = false;

    private final BaseWebViewFragmentActivity activity;
    private final ActionBar actionBar;
    private final ViewPager viewPager;
    private final List<Fragment> fragments = new ArrayList<>();
    private int currentPage = 0;

    public ScrollerPagerAdapter(BaseWebViewFragmentActivity activity, FragmentManager fragmentManager,
                                ActionBar actionBar) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
        this.actionBar = actionBar;
        this.viewPager = activity.getViewPager();
        viewPager.setAdapter(this);
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * The next tab selection (one the framework makes itself, e.g. on a configuration change) does
     * not move the pager.
     */
    public static void setIgnoreTabChange() {
        ignoreTabChange = true;
    }

    public void addTab(int titleRes, int iconRes, Fragment fragment) {
        fragments.add(fragment);
        actionBar.addTab(actionBar.newTab().setText(titleRes).setTag(iconRes).setTabListener(this));
        notifyDataSetChanged();
    }

    public void setTabTitle(int index, int titleRes) {
        actionBar.getTabAt(index).setText(titleRes);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (ignoreTabChange) {
            ignoreTabChange = false;
            return;
        }
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        int previousPage = currentPage;
        currentPage = position;
        BaseWebViewFragmentActivity.state.setSelectedPage(position);
        if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_STANDARD
                && actionBar.getSelectedNavigationIndex() != position) {
            actionBar.setSelectedNavigationItem(position);
        }
        activity.notifyPageChanged(position, previousPage, viewPager.getCurrentItem());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
