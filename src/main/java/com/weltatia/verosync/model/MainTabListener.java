/*
 * Connects one action-bar tab to one fragment inside MainActivity. Selecting the tab shows the
 * fragment if it is already added, or else adds it to the frag_content container. Unselecting
 * removes it, so the fragment is added again on each later selection, and both callbacks then pass
 * the tab's position to the activity and rebuild the menu. Reselecting the My Files tab while the
 * activity is resumed asks that fragment to return to its home folder. Every log call here goes to
 * an empty method and produces no output.
 */
package com.weltatia.verosync.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.weltatia.verosync.FavoritesFragment;
import com.weltatia.verosync.FileListFragment;
import com.weltatia.verosync.MainActivity;
import com.weltatia.verosync.NotificationsFragment;
import com.weltatia.verosync.R;
import com.weltatia.verosync.SettingsFragment;

@SuppressLint("NewApi")
public class MainTabListener implements ActionBar.TabListener
{
    private Activity activity;
    /**
     * The fragment this tab controls; it is fixed at construction and shared by all three tab
     * callbacks.
     */
    private SherlockFragment fragment;

    //=============================
    //
    // MainTabListener (constructor)
    //
    //=============================

    public MainTabListener(MainActivity activity, SherlockFragment fragment)
    {
        super();
        this.activity = activity;
        this.fragment = fragment;
    }

    //=============================
    //
    //        getTabName
    //
    //=============================

    String getTabName(SherlockFragment fragment)
    {
        if (fragment == null)
            return "null";

        // These names appear only in log messages; a FileListFragment reports as MyFilesFragment.
        if (fragment instanceof FileListFragment)
            return "MyFilesFragment";
        else if (fragment instanceof FavoritesFragment)
            return "FavoritesFragment";
        else if (fragment instanceof NotificationsFragment)
            return "NotificationsFragment";
        else if (fragment instanceof SettingsFragment)
            return "SettingsFragment";
        else
            return "unknown";
    }

    //=============================
    //
    //    bindTabPosition
    //
    //=============================

    void bindTabPosition(ActionBar.Tab tab)
    {

        if ((activity != null) && (fragment != null) && (activity instanceof MainActivity))
        {
            MainActivity mainActivity = (MainActivity)activity;

            // Positions are My Files 0, Favorites 1, Settings 2 and Notifications 3; a fragment of
            // any other type binds nothing.
            if (fragment instanceof FileListFragment)
            {
                log("TabListener: setInitialDisplayTab: myFiles");
                mainActivity.bindTab(tab, 0, fragment);
            }
            else if (fragment instanceof FavoritesFragment)
            {
                log("HcTabListener: setInitialDisplayTab: favorites");
                mainActivity.bindTab(tab, 1, fragment);
            }
            else if (fragment instanceof NotificationsFragment)
            {
                log("HcTabListener: setInitialDisplayTab: notifications");
                mainActivity.bindTab(tab, 3, fragment);
            }
            else if (fragment instanceof SettingsFragment)
            {
                log("HcTabListener: setInitialDisplayTab: settings");
                mainActivity.bindTab(tab, 2, fragment);
            }
        }
    }

    //=============================
    //
    // onTabReselected
    //
    //=============================

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {

        MainActivity mainActivity = (MainActivity)activity;
        // Reselect events that arrive while the activity is not resumed are ignored, so no
        // navigation happens then.
        if (!mainActivity.isActivityResumed())
            return;

        log("HcTabListener: onTabReselected: " + getTabName(fragment) + ": called");

        // Only the My Files fragment has a home to return to, and the cast relies on
        // isMyFilesFragment having confirmed that type.
        if (mainActivity.isMyFilesFragment(fragment)) {
            FileListFragment fileListFragment = (FileListFragment) fragment;
            fileListFragment.resetToHomeIfNeeded();
        }
    }

    //=============================
    //
    // onTabSelected
    //
    //=============================

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

        MainActivity mainActivity = (MainActivity)activity;

        // A fragment that is already attached is shown instead of added, because the fragment
        // manager rejects adding an attached fragment a second time.
        if (fragment.isAdded())
        {
            log("HcTabListener: onTabSelected: show "+getTabName(fragment)+" fragment");
            ft.show(fragment);
        }
        else
        {
            log("HcTabListener: onTabSelected: add "+getTabName(fragment)+" fragment");
            // No tag is given, so the fragment can later be reached only through the reference
            // this listener holds.
            ft.add(R.id.frag_content, fragment, null);
        }

        if (mainActivity != null)
        {
            bindTabPosition(tab);
            mainActivity.invalidateMenu();
        }

        log("HcTabListener: onTabSelected: " + getTabName(fragment) + ": called");
    }

    //=============================
    //
    // onTabUnselected
    //
    //=============================

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

        MainActivity mainActivity = (MainActivity)activity;

        // Removing rather than hiding detaches the fragment, so its isAdded check fails on the
        // next selection and it is added again.
        ft.remove(fragment);

        if (mainActivity != null)
        {
            bindTabPosition(tab);
            mainActivity.invalidateMenu();
        }

        log("HcTabListener: onTabUnselected: " + getTabName(fragment) + ": called");

    }

    //=============================
    //
    // log
    //
    //=============================

    public void log(String msg)
    {
    }
}
