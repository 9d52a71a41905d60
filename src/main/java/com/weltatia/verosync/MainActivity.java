package com.weltatia.verosync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltatia.verosync.model.EulaManager;
import com.weltatia.verosync.model.MainTabListener;
import com.weltatia.verosync.model.Notification;
import com.weltatia.verosync.model.SelectableItem;
import com.weltatia.verosync.model.SelectableNameAdapter;
import com.weltatia.verosync.model.StackTraceReporter;
import com.weltatia.verosync.model.VersionUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The main activity, hosting the My Files, Favorites, Notifications and Settings
 * fragments. Navigation between them is done with action bar tabs or, where the
 * application asks for it, with a navigation drawer. The fragments themselves are
 * kept by the application instance so that they survive a recreation of this
 * activity.
 */

public class MainActivity 

extends SherlockFragmentActivity

implements ActionBar.OnNavigationListener {

	Activity activity;
	BisApplication app;
	
	/**
	 * The prefix of the names given to photos taken by the camera
	 */
	final String photoPrefix;
	
	/**
	 * The suffix of the names given to photos taken by the camera
	 */
	final String photoSuffix;
	
	/**
	 * The action bar of this activity
	 */
	ActionBar actionBar;
	
	/**
	 * The index of the last displayed view
	 */
	int lastViewIndex;
	
	/**
	 * The currently selected tab in the bar (can still change)
	 */
	ActionBar.Tab currentTab;
	
	/**
	 * The My Files tab button
	 */
	ActionBar.Tab myFilesTab;
	
	/**
	 * The notifications tab button, used to allow changes to its image with the
	 * number of unread notifications
	 */
	ActionBar.Tab notificationsTab;

	/**
	 * Records that a fragment is selected in the application
	 */
	boolean fragmentSelected;
	
	/**
	 * True when the camera option may be offered in the options menu
	 */
	boolean cameraEnabled;
	
	/**
	 * Set true when a saved state is detected for this activity on creation
	 */
	boolean hasSavedState;
	
	/**
	 * True until the first call of onResume has been handled
	 */
	boolean firstResume = true;
		
    /**
    * True when after onResume and before onPause, the activity is running.
    */
	boolean resumed;
	
// Navigation Drawer
	
    /**
     * Our Drawer Layout
     */
    private DrawerLayout drawerLayout = null;
    /**
     * Our drawer list
     */
    private ListView drawerList = null;
    
    /**
     * A simple manager of the activities title display
     */
    private DrawerTitleController titleController = null;

    /**
     * The drawer toggle shown in the action bar
     */
    private com.a.a.a.b drawerToggle = null;
	
    /**
     * True when our drawer is open
     */
	boolean drawerOpen = false;
	
    
// Navigation Drawer
	
	
	/**
	 * The Navigation Drawer list adapter, used only on versions before ICS to
	 * highlight the selected entry in the drawers list.
	 */
	SelectableNameAdapter drawerAdapter = null;
		
    /**
     * @return - our application instance
     */
    public BisApplication getApp()
    {
        return this.app;
    }

    private void log(String msg)
	{
	    if(app != null)
	    {
	        this.app.logWithTimestamp("MainActivity: "+ msg);
	    }
	}
	
	public MainActivity()
	{
		photoPrefix = "photo_";
		photoSuffix = ".jpg";
	}
	
	private DrawerTitleController createTitleController()
	{
		return new DrawerTitleController();
	}
	
    /**
     * Resolves the icon to show on the notifications tab
     * @param unreadCount - the number of unread notifications to apply to the tab image
     * @return - the drawable for this number of unread notifications
     */
	Drawable getNotificationIcon(int unreadCount)
	{
		// Counts of 1 to 3 have their own icons. Zero and negative counts use the plain icon, and
		// any count of 4 or more uses the 4-plus icon; for example, 7 unread shows the 4-plus
		// icon.
		Drawable icon = null;
		
		if (unreadCount < 0)
		{
            icon = this.getResources().getDrawable(R.drawable.ic_menu_notifications);
		}
		else
		{
		
			switch (unreadCount) 
			{
			case 0:
				
	            icon = this.getResources().getDrawable(R.drawable.ic_menu_notifications);
	            
				break;
				
			case 1:
				
	            icon = this.getResources().getDrawable(R.drawable.ic_menu_notifications_1);
				
				break;
				
			case 2:
				
				icon = this.getResources().getDrawable(R.drawable.ic_menu_notifications_2);
					
				break;
				
			case 3:
				
				icon = this.getResources().getDrawable(R.drawable.ic_menu_notifications_3);
				
				break;
	
			default:
			case 4:
							
				icon = this.getResources().getDrawable(R.drawable.ic_menu_notifications_4_plus);
				
				break;
			}
	
		}
		    
		return icon;
	}
  	
	public String getPathFromUri(Activity context, Uri uri)
	{		
		String result = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		
		Cursor cursor = this.getContentResolver().query(uri, proj, null, null, null);
		
		// Returns null when the query yields no cursor.
		if(cursor != null)
		{
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			
			// No column or no row gives null too.
			if(column_index != -1 && cursor.moveToFirst())
			{
				result = cursor.getString(column_index);
			}
			
			cursor.close();
		}
		
		return result; 
	}
	
	String getFileName(String filePath)
	{
		String result = null;
		
		// A null or empty path gives null, as does a path whose last part is empty, such as "/".
		if(TextUtils.isEmpty(filePath) == false)
		{
			File file = new File(filePath);
			String name = file.getName();
			
			if(TextUtils.isEmpty(name) == false)
			{
				result = name;
			}
		}
		
		return result;
	}

	String formatDate(Date date)
	{
		// Locale.US keeps digits and separators the same whatever the device locale. HH is a
		// 24-hour clock. A null date gives "Unknown".
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM_dd_yyyy__HH_mm_ss", Locale.US);
		
		String dateTimeStr = "Unknown";
		
		if(date != null)
		{
			dateTimeStr = dateFormat.format(date);
		}
		
		return dateTimeStr;
	}
	
	void selectTab(final ActionBar.Tab i_tab)
	{
		if(i_tab != null)
		{
			i_tab.select();
			
			// The menu is rebuilt because its items depend on the current view.
			this.invalidateMenu();
		}
	}
	
	public void bindTab(final ActionBar.Tab i_tab, int i_index, SherlockFragment i_fragment)
	{
		// Keeps the app's view index and current fragment in step with the tab; currentTab is the
		// tab onStart selects again.
		currentTab = i_tab;
		
		app.setCurrentViewIndex(i_index);
		app.setCurrentFragment(i_fragment);		
	}
	
	@SuppressLint("NewApi")
	void logFragmentState(SherlockFragment i_frag)
	{
		String state = "displayFragmentState: fragment state: ";
		
		if(i_frag == null)
		{
			log(state + "is null ");
			return;
		}
		
		if(i_frag.isAdded())
		{
			state += "added ";
		}
		if(i_frag.isHidden())
		{
			state += "hidden ";
		}
		if(i_frag.isInLayout())
		{
			state += "in-layout ";
		}
		if(i_frag.isRemoving())
		{
			state += "removing ";
		}
		if(i_frag.isResumed())
		{
			state += "resumed ";
		}
		if(i_frag.isVisible())
		{
			state += "visible ";
		}
		
		log(state);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		
		log("onActivityResult: called, requestCode: "+ requestCode + ", resultCode: " + resultCode);

		// Camera photo result
		
		if(requestCode == 1)
		{
			// Request code 1 comes from startCameraActivity. An accepted photo is only checked by
			// onPhotoTaken; every other result clears the pending photo state.
			switch (resultCode) 
			{
				case Activity.RESULT_OK:
					
					log("onActivityResult: Camera photo accepted");
					
					onPhotoTaken();
					
					break;
			
				case Activity.RESULT_CANCELED:
					
					log("onActivityResult: Camera photo rejected");
					
					app.clearPhotoTaken();
					break;
				
				default:
				
					log("onActivityResult: Unknown camera photo result code: "+ resultCode);
					
					app.clearPhotoTaken();
			}
			
		}
		else
		// File chooser result
		if(requestCode == 2)
		{
			// For request code 2, a result other than RESULT_OK is dropped without a message,
			// unlike the last branch.
			String name = null;
			String path = null;
			
			if (resultCode == Activity.RESULT_OK)
			{
			   Uri uri = data.getData();
			   path = this.getPathFromUri(this, uri);
			   
			   if(path == null)
			   {
				   // Falls back to the URI's own path when the media store gives no path for it.
				   path = uri.getPath();
			   }
			   
				if(path == null)
				{
				   log("onActivityResult: error processing Intent");
				}
				else
				{
					name = this.getFileName(path);
					
					onAddFile(name, path, false);
				}
			}
		}
		else
		// Media picker result
		if(requestCode == 0 && resultCode == Activity.RESULT_OK && data != null)
		{
			// Request code 0 is handled only on RESULT_OK with data; otherwise it falls through to
			// the cancelled message below.
			Uri uri = data.getData();
			
			String path = getPathFromUri(this, uri);
			
			onAddFile(getFileName(path), path, false);
		}
		else
		{
			// Also reached for any unhandled request code, which is then reported as cancelled.
			log("onActivityResult: Operation cancelled"+ "requestCode: "+ requestCode);
			
			Toast.makeText(this, "Operation cancelled", Toast.LENGTH_SHORT).show();
		}
	}
	
	void onAddFile(String name, String filePath, boolean isTakenPhoto)
	{				
		// Every failure below clears the pending photo state when isTakenPhoto is true, so a
		// failed add never leaves a photo marked as taken.
		if(TextUtils.isEmpty(filePath) || TextUtils.isEmpty(name))
		{
			String traceInfo = "onAddFile: Error, empty file values detected";
			
			traceInfo += ", filePath: ";
			traceInfo += filePath == null ? "null": filePath;
			traceInfo += ", name: ";
			traceInfo += name == null ? "null": name;

			log(traceInfo);
			
			Toast.makeText(this, "Error, not able to add file, name is empty", Toast.LENGTH_SHORT).show();
			
			if(isTakenPhoto)
			{
				app.clearPhotoTaken();
			}
			
			return;				
		}
		
		File file = new File(filePath);
		
		if(!file.exists())
		{
			log("onAddFile: Error, no file detected");
			
			Toast.makeText(this, "Error, not able to add file, input file is missing", Toast.LENGTH_SHORT).show();
			
			if(isTakenPhoto)
			{
				app.clearPhotoTaken();
			}
			return;				
		}
		
		// If our input file is the camera photo, go create a
		// date/time name for it [since camera photos always use
		// a single name and, so, need to be renamed for each add.]
				
		if(isTakenPhoto)
		{
			// Only the fixed camera file name is replaced, compared without case; a taken photo
			// under any other name keeps its name.
			if(name.equalsIgnoreCase(app.getPhotoFileName()))
			{
				log("onAddFile: adding camera photo file");
				
				name = createPhotoFileName();

				log("onAddFile: use camera photo file name: "+ name);
			}
		}
				
		FileListFragment myFilesFrag = null;
		
		SherlockFragment frag = this.app.getCurrentFragment();
		
		if (this.isMyFilesFragment(frag))
		{
			myFilesFrag = (FileListFragment)frag;
		}

		// A file is added only while My Files is the current fragment and a folder view exists.
		// The target folder id comes from that view.
		if(myFilesFrag != null)
		{
			if( this.app.getMyFilesTree() != null)
			{
				int folderId = this.app.getMyFilesTree().getFolderId();
				
				myFilesFrag.doAddFile(folderId, name, filePath, isTakenPhoto);
			}
			else
			{
				String traceInfo = "onAddFile: ";
				
				String newFileMsg = "Error, not able to add file at this time";
				
				traceInfo += newFileMsg;
				
				traceInfo += ", null folder view";
				
				log(traceInfo);
				
				Toast.makeText(this, newFileMsg, Toast.LENGTH_SHORT).show();
				
				if(isTakenPhoto)
				{
					app.clearPhotoTaken();
				}
				
			}
		}
		else
		{
			String traceInfo = "onAddFile: ";
			
			String newFileMsg = "Error, not able to add file at this time";
			
			traceInfo += newFileMsg;
			
			traceInfo += ", null filesFrag";
			
			log(traceInfo);
			
			Toast.makeText(this, newFileMsg, Toast.LENGTH_SHORT).show();
			
			if(isTakenPhoto)
			{
				app.clearPhotoTaken();
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
	    super.onConfigurationChanged(config);
	    
	    // Pass any configuration change to the drawer toggle
	    
	    if (drawerToggle != null) 
	    {
	    	drawerToggle.onConfigurationChanged(config);	    		
	    }
	}
	
	/**
	 * Sets up the application state, the content view and the tabs or the
	 * navigation drawer used to switch between the fragments.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
	    super.onCreate(savedInstanceState);

	    if(savedInstanceState == null)
	    {
	    	hasSavedState = false;
	    }
	    else
	    {
	    	hasSavedState = true;
	    }

	    this.activity = this;

	    // Save our app instance for later
	    
	    this.app = (BisApplication)this.getApplicationContext();
		
		// log does nothing while app is null, so this is the first call that can reach the log.
		log("onCreate: called");

		BisApplication.initialize();
		
		// Installed on every creation, replacing the default handler for all threads.
		Thread.setDefaultUncaughtExceptionHandler(new StackTraceReporter(app.getStackTraceDir(), null));

		setupAppState();
				
		this.app.setCurrentActivity(this);

		this.app.onMainActivityCreated();

	    cameraEnabled = this.app.isCameraEnabled();
		
		this.setTheme(R.style.Theme_Sherlock_Light);	
								
		// Set our content view, the drawer needs its own layout
		
		if (this.app.isLargeScreen())
		{
			// Labeled tabs take precedence over the drawer. drawerList and drawerLayout are only
			// set in the drawer branch, so every later drawer use sits behind the same two checks
			// in the same order.
			setContentView(R.layout.activity_main);			
		}
		else
		{
			if(BisApplication.useNavigationDrawer())
			{
				setContentView(R.layout.activity_main_nav_drawer);
				
				drawerList = (ListView) findViewById(R.id.left_drawer);
				drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
				
			}
			else
			{
				setContentView(R.layout.activity_main);			
			}
		}
		
		actionBar = getSupportActionBar();
		
		if (!BisApplication.useNavigationDrawer()) 
		{
    		actionBar.setHomeButtonEnabled(false);
		}
		
		// Build up the tabs on the action bar for this activity
				
		String myfiles = this.getString(R.string.title_section_home);
		String starred = this.getString(R.string.title_section_favorites);
		String notif  = this.getString(R.string.title_section_notifications);
		String settings = this.getString(R.string.title_section_settings);	

		// Recover the last displayed view when recreated
		
		if(savedInstanceState != null)
		{
			int viewIndex = savedInstanceState.getInt("com.weltatia.android.verosync.last_view");
			
			// Restored into the app before lastViewIndex reads it below, so tab and drawer
			// selection both use the saved view.
			app.setCurrentViewIndex(viewIndex);		
		}
		
		lastViewIndex = this.app.getCurrentViewIndex();
		
		if (this.app.isLargeScreen())
		{
			// Tabs with icons and labels
			
			actionBar.setDisplayShowTitleEnabled(false);
			
			ActionBar actionBar = this.getSupportActionBar();
			
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			
			// This MyFiles tab
			ActionBar.Tab myFilesTab = getSupportActionBar().newTab();
			
			myFilesTab.setIcon(getResources().getDrawable(R.drawable.ic_menu_archive));
			myFilesTab.setText("   "+ myfiles);
			// Building each tab listener calls getFragment, so all four fragments are created, or
			// reused from the app, during onCreate.
			myFilesTab.setTabListener(new MainTabListener(this, getFragment(0)));
			myFilesTab.setTag(myfiles);
			actionBar.addTab(myFilesTab);
			this.myFilesTab = myFilesTab;
			
			// Tab positions differ from view indexes: tabs are ordered My Files, Favorites,
			// Notifications, Settings, while Notifications is view 3 and Settings is view 2. For
			// any other index currentTab stays null, and selectTab then does nothing.
			if(lastViewIndex == 0)
			{
				this.currentTab = myFilesTab;
			}
				
			// This Favorites tab
			ActionBar.Tab favoritesTab = getSupportActionBar().newTab();
			
			favoritesTab.setIcon(getResources().getDrawable(R.drawable.ic_menu_star));
			favoritesTab.setText("   "+ starred);
			favoritesTab.setTabListener(new MainTabListener(this, getFragment(1)));
			favoritesTab.setTag(starred);
			actionBar.addTab(favoritesTab);
			
			if(lastViewIndex == 1)
			{
				this.currentTab = favoritesTab;
			}
				
			// This Notifications tab
			ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
			
			notificationsTab.setIcon(getInitialNotificationIcon());
			notificationsTab.setText("   "+ notif);
			notificationsTab.setTabListener(new MainTabListener(this, getFragment(3)));
			notificationsTab.setTag(notif);
			actionBar.addTab(notificationsTab);
			this.notificationsTab = notificationsTab;
			if(lastViewIndex == 3)
			{
				this.currentTab = this.notificationsTab;
			}
							
			// This Settings tab
			ActionBar.Tab settingsTab = getSupportActionBar().newTab();
			
			settingsTab.setIcon(getResources().getDrawable(R.drawable.ic_menu_preferences));
			settingsTab.setText("   "+ settings);
			settingsTab.setTabListener(new MainTabListener(this, getFragment(2)));
			settingsTab.setTag(settings);
			actionBar.addTab(settingsTab);
			
			if(lastViewIndex == 2)
			{
				this.currentTab = settingsTab;
			}
		}
		else if(BisApplication.useNavigationDrawer())
		{
			// Setup our various items
			
			setupDrawer();
			
			// The forwarder dereferences drawerToggle and titleController, so both must be
			// assigned before the first drawer event reaches it.
			drawerLayout.setDrawerListener(new DrawerEventForwarder());
            
            // set a custom shadow that overlays the main content when the drawer opens
            
			drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
            
            // set up the drawer's list view click listener
            
			drawerList.setOnItemClickListener(new DrawerItemClickListener());
                        
            // Configure the scrolling and caching of the drawer list
            
			drawerList.setCacheColorHint(Color.TRANSPARENT);
			drawerList.setScrollingCacheEnabled(false);
			drawerList.setScrollContainer(false);
			drawerList.setFastScrollEnabled(true);
			drawerList.setSmoothScrollbarEnabled(true);


            if (savedInstanceState == null) 
            {
            	// on first time display, view default selection
            	
            	drawerList.setItemChecked(0, true);
            	
				// Before ICS, highlighting is done by drawerAdapter, so it must follow each change
				// of the checked item.
				if (!VersionUtil.isIcsOrLater()) 
				{
					// Update new drawer item background and text color
					
					updateDrawerSelection(0);
				}
    
				// Immediately open side drawer
				
				drawerLayout.openDrawer(Gravity.LEFT);
            } 
            else 
            {
            	// on re-activate here, current selection is still selected
            	
            	drawerList.setItemChecked(drawerPlace(lastViewIndex), true);
            	
            	if (!VersionUtil.isIcsOrLater()) 
            	{
            		// Update new drawer item background and text color
            		
            		updateDrawerSelection(drawerPlace(lastViewIndex));
            	}
            }
            
        	// The controller reads the action bar when it is constructed, so it is created only
        	// after the content view and action bar are set up.
        	titleController = createTitleController();
        	
            titleController.init();
            
            drawerToggle = new com.a.a.a.b(this, drawerLayout,  R.drawable.ic_drawer_light, R.string.drawer_open, R.string.drawer_close);
            drawerToggle.syncState();
		}
		else
		{  	
			// Tabs with icons only
			
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			
			ActionBar actionBar = this.getSupportActionBar();
			
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			
			// This MyFiles tab
			ActionBar.Tab myFilesTab = getSupportActionBar().newTab();
			
			myFilesTab.setIcon(getResources().getDrawable(R.drawable.ic_menu_archive));
			myFilesTab.setTabListener(new MainTabListener(this, getFragment(0)));
			myFilesTab.setTag(myfiles);
			actionBar.addTab(myFilesTab);
			this.myFilesTab = myFilesTab;
			
			if(lastViewIndex == 0)
			{
				currentTab = myFilesTab;
			}
				
			// This Favorites tab
			ActionBar.Tab favoritesTab = getSupportActionBar().newTab();
			
			favoritesTab.setIcon(getResources().getDrawable(R.drawable.ic_menu_star));
			favoritesTab.setTabListener(new MainTabListener(this, getFragment(1)));
			favoritesTab.setTag(starred);
			actionBar.addTab(favoritesTab);
			
			if(lastViewIndex == 1)
			{
				currentTab = favoritesTab;
			}
				
			// This Notifications tab
			
			ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
			
			notificationsTab.setIcon(getInitialNotificationIcon());
			notificationsTab.setTabListener(new MainTabListener(this, getFragment(3)));
			notificationsTab.setTag(notif);
			actionBar.addTab(notificationsTab);
			this.notificationsTab = notificationsTab;
			if(lastViewIndex == 3)
			{
				currentTab = this.notificationsTab;
			}
							
			// This Settings tab
			ActionBar.Tab settingsTab = getSupportActionBar().newTab();
			
			settingsTab.setIcon(getResources().getDrawable(R.drawable.ic_menu_preferences));
			settingsTab.setTabListener(new MainTabListener(this, getFragment(2)));
			settingsTab.setTag(settings);
			actionBar.addTab(settingsTab);
			
			if(lastViewIndex == 2)
			{
				currentTab = settingsTab;
			}
		}
		
		// Show the EULA when it is not yet accepted
                
        if(!EulaManager.isEulaAccepted(this))
        {
			EulaManager.showEulaIfNeeded(this);
        }
	}
	
	/**
     * Our drawer shows four items, which are linked to the names from our 
     * strings.xml file
     * @return - the drawer titles
     */
    String[] getDrawerTitles()
    {
        String[] titles = new String[4];
        
        titles[0] = getString(R.string.title_section_home);
        titles[1] = getString(R.string.title_section_favorites);
        titles[2] = getString(R.string.title_section_notifications);
        titles[3] = getString(R.string.title_section_settings);

        return titles;
    }

    /**
     * The drawer lists Notifications (view 3) third and Settings (view 2) last, so places 2
     * and 3 are views 3 and 2; the same swap turns a view index into its place.
     */
    static int drawerPlace(int index)
    {
        return index < 2 ? index : 5 - index;
    }

	/**
     * Generates the drawer items, used with the SelectableNameAdapter 
     * @return - SelectableItem values for our drawer adapter
     */
    List<SelectableItem> createDrawerItems()
    {
    	List<SelectableItem> items = new ArrayList<SelectableItem>();

        items.add(new SelectableItem(getString(R.string.title_section_home)));
        items.add(new SelectableItem(getString(R.string.title_section_favorites)));
        items.add(new SelectableItem(getString(R.string.title_section_notifications)));
        items.add(new SelectableItem(getString(R.string.title_section_settings)));
        
        return items;
    }
    
	/**
	 * Inflates the options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{   
		this.getSupportMenuInflater().inflate(R.menu.bis_verosync, menu);

		return true;
	}

	@Override
	protected void onDestroy() 
	{
		log("onDestroy: called");

		super.onDestroy();
	}
		
	/**
	 * Handles the options menu items, passing them on to the currently
	 * displayed fragment.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem i_item) 
	{	
		boolean result;
		
		// The drawer toggle handles its own item
		
		if (drawerToggle != null &&  drawerToggle.onOptionsItemSelected(i_item)) 
		{
			result = true;
		}
		else
		{
			SherlockFragment frag = this.app.getCurrentFragment();
		
		    // id of the current frag as being my files
		
		    FileListFragment filesFrag = null;
		    
		    if(this.isMyFilesFragment(frag))
		    {
			    filesFrag =  (FileListFragment)frag;
		    }
		
		    // id of the current frag as being favorites
		
		    FavoritesFragment favoritesFrag = null;
		    
		    if(this.isFavoritesFragment(frag))
		    {
			    favoritesFrag = (FavoritesFragment)frag;
		    }
		
		    // id of the current frag as being notifications
		    
		    NotificationsFragment notificationsFrag = null;
		    
		    if(this.isNotificationsFragment(frag))
		    {	        
		    	notificationsFrag = (NotificationsFragment)frag;
		    }
		      
		    // Events are only allowed once we are ready
		    
		    if(!this.app.isReadyForEvents(this.activity))
		    {
		    	// Returning false leaves the item unhandled until the app is ready. The drawer
		    	// toggle above is still served before that check.
		    	return false;
		    }
		
		    // Handle list item selection
		
			switch (i_item.getItemId())
			{
			    case R.id.menu_option_add: 
			    				
			        if(filesFrag != null)
			        {
			        	filesFrag.showAddDialog();
			        }
			        
			        result = true;
			        
			        break;
			    
			    case R.id.menu_option_camera: 
				    
			    	this.startCameraActivity();
			    	
			    	result = true;
			    	
			        break;
			        
			    case R.id.menu_option_refresh: 
				    
			        if(filesFrag != null)
			        {
			        	filesFrag.refreshView();
			        }
			        else
			        if(favoritesFrag != null)
			        {
			        	// Refresh goes to whichever list is current; Settings has none.
			        	favoritesFrag.refreshFromServer();
			        }
			        else
			        if(notificationsFrag != null)
			        {
			        	notificationsFrag.reload();
			        }
			        
			        result = true;
			        
			        break;
			    
			    default:
			    	
					result = super.onOptionsItemSelected(i_item);
				}
		}

		return result;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		log("onPause: called");

		resumed = false;

		app.onMainActivityPaused();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{		
		super.onPrepareOptionsMenu(menu);
		    
	    boolean isRefreshVisible = false;
	    boolean isAddVisible = false;
	    boolean isCameraVisible = false;
	    boolean result = false;
	    
	    // Only My Files offers add and camera. Settings, view 2, offers no items at all.
	    if(this.app.getCurrentViewIndex() == 0)
	    {
	    	// My Files shown, we can refresh the folder contents and
	    	// also add a new item to the folder
	    	
	    	isRefreshVisible = true;
	    	isAddVisible = true;

	    	// When the camera is enabled, we can also add a photo
	    	// taken with the camera
	    	
	    	if(cameraEnabled)
	    	{
	    		isCameraVisible = true;
	    	}
	    }    
	    else
	    if(this.app.getCurrentViewIndex() == 1)
	    {
	    	// Favorites, we can refresh the list
	    	
	    	isRefreshVisible = true;
	    }  
	    else
	    if(this.app.getCurrentViewIndex() == 3)
	    {
	    	// Notifications, we can refresh the connected list of 'notification' entries
	    	
	    	isRefreshVisible = true;
	    }  	    	    	
	    
	    // An open drawer hides all three items whatever the view. DrawerTitleController
	    // invalidates the menu on open and close, so this runs again each time.
	    if(this.isDrawerOpen())
	    {
	    	isRefreshVisible = false;
	    	isAddVisible = false;
	    	
	    	isCameraVisible = false;
	    }
	    
	    // Enable/disable refresh
	    
	    MenuItem item = null;
		
	    item = menu.findItem(R.id.menu_option_refresh);
	    
	    // The lookups are nested: when refresh is missing, add and camera are not touched. The
	    // result is true only when all three items exist, and false keeps the menu from showing.
	    if(item != null)
		{
		    item.setEnabled(isRefreshVisible);
		    item.setVisible(isRefreshVisible);
		    
		    // Adding a file is only allowed from My Files

		    item = null;
		    item = menu.findItem(R.id.menu_option_add);
		    
		    if(item != null)
		    {
			    item.setEnabled(isAddVisible);
				item.setVisible(isAddVisible);
			    
			    // Camera photos are only allowed from My Files when the camera is enabled
			    
			    item = null;
			    item = menu.findItem(R.id.menu_option_camera);

			    if(item != null)
			    {
				    item.setEnabled(isCameraVisible);
					item.setVisible(isCameraVisible);
					
					result = true;
			    }
		    }
		}
	    
		return result;
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedState) 
	{
    	log("onRestoreInstanceState: called");

    	// The pending photo state and its parent folder are rebuilt here, so a camera result that
    	// arrives after a recreation still finds them.
    	if( (savedState != null) && (savedState.getBoolean("com.weltatia.android.verosync.photo.taken")) )
    	{
    		int folderId = savedState.getInt("com.weltatia.android.verosync.photo.folder_id");

    		log("onRestoreInstanceState: retrieve photo taken state, folder id: "+ folderId);

    		// Recreate the photo taken state from the saved info
    		
    		app.setPhotoTaken();
    		app.restorePhotoState();
    		
    		// Reload the parent folder of the photo

    		app.getMyFilesTree().setFolderId(folderId);

    		// A missing image file is only logged here; onPhotoTaken rejects it when the camera
    		// result arrives.
    		if(photoImageExists() == false)
    		{
    			log("onRestoreInstanceState: Warning, photo image file missing");
    		}

    		log("onRestoreInstanceState(): done");
    	}
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) 
	{
		selectFragment(itemPosition);

		return false;
	}
	
    @Override
	public void onResume() 
	{
        super.onResume();
        
		log("onResume: called");
		
	    resumed = true;
	    
	    updateCameraAvailability();
	    
	    // Restore the selected fragment, except on the first resume
	    // of the drawer or icon tab layouts
    
    	if( firstResume == false || this.app.isLargeScreen() )
    	{
    		// On the first resume with the drawer or icon-only tabs, onStart has just selected the
    		// fragment, so restoring here could select it a second time. Labeled tabs restore on
    		// every resume.
    		restoreFragment();
    	}
    	
    	firstResume = false;
	}
	
	void updateCameraAvailability()
	{
	    // Determine the presence of the camera application on this device

		PackageManager pm = this.getPackageManager();
	    
	    // The camera counts as available only when its package has a launch intent. This is
	    // checked again on each resume.
	    Intent launcher = pm.getLaunchIntentForPackage(BisApplication.CAMERA_PACKAGE);
	    
	    if(launcher != null)
	    {
	    	app.setCameraAvailable(true);
	    }
	    else
	    {
	    	app.setCameraAvailable(false);
	    }
	}
	
	/**
	 * True only for an ACTION_SEND intent while sharing is enabled; a missing intent gives false.
	 */
	boolean hasShareIntent()
	{
		boolean result = false;
		
		final Intent intent = getIntent();
		
		if(intent != null)
		{
			if(Intent.ACTION_SEND.equals(intent.getAction()) )
			{
				if(app.isShareEnabled())
				{
					result = true;
				}
			}
		}
		
		return result;
	}
    
	/**
	 * Saves the current view and, when a camera photo is pending, the
	 * folder id of the photo so that it can be added after a recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		log("onSaveInstanceState: called, isPhotoTaken: "+ app.isPhotoTaken());
		
		if(app.isPhotoTaken() == false)
		{
			// Unless a camera photo is pending, the current fragment is taken out of the container
			// before the state is saved. The recreated activity then adds it again when a view is
			// selected.
			removeCurrentFragment();
		}
		
		lastViewIndex = this.app.getCurrentViewIndex();
		
		// The key must match the one read in onCreate. View indexes are 0 My Files, 1 Favorites, 2
		// Settings and 3 Notifications.
		state.putInt("com.weltatia.android.verosync.last_view", this.app.getCurrentViewIndex());
		
		if(app.isPhotoTaken() == true)
		{
			log("onSaveInstanceState: save photo taken state, folder id: "+ this.app.getMyFilesTree().getFolderId());
			
			// Save camera photo taken state, save the parent folder id of this photo view
			
			state.putInt("com.weltatia.android.verosync.photo.folder_id", this.app.getMyFilesTree().getFolderId());
			
			// Both photo keys must match those read in onRestoreInstanceState. The folder id lets
			// the photo be added to the folder that was open when it was taken.
			state.putBoolean("com.weltatia.android.verosync.photo.taken", true);
		}
		else
		{
			state.putBoolean("com.weltatia.android.verosync.photo.taken", false);
		}
		
		log("onSaveInstanceState(): done");
    }

	@Override
	protected void onStart()
	{
		super.onStart();
		
		log("onStart: called");

		// Share Intents always go to My Files
		
		if( hasShareIntent() )
		{
			log("onStart: new share send intent detected");
			
			// Checks run in this order: a share intent, then a pending My Files selection, then
			// the saved or last clicked view.
			selectMyFilesTab();
		}
	
		else
		if(app.isMyFilesSelectPending() == true )
		{
			app.setCurrentActivity(this.activity);

			selectMyFilesTab();
			
			// A pending My Files selection takes effect once and is then cleared. A share intent
			// still wins over it and leaves the flag set.
			app.setMyFilesSelectPending(false);		
		}
		else
		{
			// Select the 'current' tab as saved when we restore
			// or by our last user click
			
			selectCurrentTab();
		}
		
		log("onStart: done");
	}
	
	public void selectMyFilesTab()
	{
		if(this.app.isLargeScreen())
		{
			this.selectTab(this.myFilesTab);
		}
		else
		if(BisApplication.useNavigationDrawer())
		{
			selectFragment(0);
		}
		else
		{
			this.selectTab(this.myFilesTab);
		}
	}
	
	void selectCurrentTab()
	{
		if(this.app.isLargeScreen())
		{
			this.selectTab(this.currentTab);
		}
		else
		if(BisApplication.useNavigationDrawer())
		{
			selectFragment(lastViewIndex);
		}
		else
		{
			this.selectTab(this.currentTab);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		log("onNewIntent: called");
		
		// Replacing the stored intent makes hasShareIntent, checked in onStart, see this intent
		// instead of the one that first launched the activity. A notification has no share
		// action, so the pending My Files selection brings My Files forward in onStart.
		setIntent(intent);		
		app.setMyFilesSelectPending(true);
	}
	
	@Override
	protected void  onStop()
	{
		log("onStop: called");
		
		super.onStop();
	}
	
    protected void startCameraActivity()
    {
    	log("startCameraActivity: called");
    	
	    // Start camera application with an assignment of the photo name,
    	// set in the application, to write it to a known spot
		
    	String localFileFullPath = app.getPhotoDirectory() +"/"+ app.getPhotoFileName();


    	// Delete this file name as input, so that it does not already exist when we do the add

    	File localFile = new File(localFileFullPath);

    	// The old photo file is deleted first, so photoImageExists later reports on this capture
    	// only. A failed delete is reported, but the camera is still started.
    	if(localFile.exists())
    	{
    		localFile.delete();
    	}

    	if(localFile.exists() == true)
    	{
    		log("startCameraActivity: error, not able to delete file: "+ localFileFullPath);

    		Toast.makeText(this, "Error, not able to take photo", Toast.LENGTH_SHORT).show();
    	}

    	Uri localPhotoFilePathUri = Uri.fromFile(localFile);

    	// Mark our state to indicate that we are waiting for the photo

    	this.app.setPhotoTaken();

    	// Request code 1 must match the camera branch in onActivityResult. The photo-taken state
    	// is set before the camera starts, so onSaveInstanceState can keep it across a recreation.
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	intent.putExtra(MediaStore.EXTRA_OUTPUT, localPhotoFilePathUri);
    	this.startActivityForResult(intent, 1);
    }
    
    boolean photoImageExists()
    {
    	boolean result = true;
    	String localFileFullPath = app.getPhotoDirectory() +"/"+ app.getPhotoFileName();
		
    	File localFile = new File(localFileFullPath);
	
    	if(!localFile.exists())
    	{
    		String message = "Error, missing photo image file: "+ localFileFullPath;
    		
    		log("foundTakenPhotoImage(): "+ message);

    		result = false;
    	}
    	
    	return result;
    }
    
    protected void onPhotoTaken()
    {
    	log("onPhotoTaken: called");
    	
    	// onPhotoTaken only validates and does not add the file. A missing image clears the
    	// pending state, so the next capture starts fresh.
    	if(!app.isPhotoTaken())
    	{
    		String msg =  "Error, not able to add file, logic error";		
    		
    		log("onPhotoTaken: "+ msg);
    		
    		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

    		return;
    	}

    	if(!photoImageExists())
    	{
    		String msg =  "Error, not able to add file, photo image file missing";		
    		
    		log("onPhotoTaken: "+ msg);
    		
    		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

    		// Clear our photo taken state for next taken photo
    		
    		app.clearPhotoTaken();
    	}
    }

    /**
     * Passing true makes onAddFile replace the fixed camera file name with a dated one. It also
     * clears the pending photo state on any failure.
     */
    public void addCameraPhoto ()
    {
        // Photo contains only file name, must add path
    	
    	String photoName = app.getPhotoFileName();
    	String photoPath = app.getPhotoDirectory();
    	
    	String photoFullPath = photoPath +"/"+ photoName;
    	
    	// We can now add this photo to the current view folder
    	
    	onAddFile(photoName, photoFullPath, true);
    }
    
    /**
     * Gives names shaped as photo_MM_dd_yyyy__HH_mm_ss.jpg. The time has one-second resolution, so
     * two photos added within the same second get the same name.
     */
    String createPhotoFileName()
    {
    	return photoPrefix + formatDate(new Date()) + photoSuffix;
    }
    
    /**
     * Handles the selection of a drawer item: selects the matching fragment, or
     * lets My Files handle a repeated selection of its own item.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener 
    {
		@Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 

		{
            // Update the title for selection and close the drawer
            
			titleController.setTitle(getDrawerTitles()[position]);
            
			int viewIndex = drawerPlace(position);
			// While My Files is shown, choosing its own entry again asks it to handle the
			// reselection instead of swapping the fragment.
			if(isMyFilesShown())
            {
    	    	if(position == 0)
    	    	{
    	    		resetMyFilesToHome();
    	    	}
    	    	else
    	    	{
        	    	selectFragment(viewIndex);
        	    	
    				if (!VersionUtil.isIcsOrLater()) 
    				{
    					// Change drawer background selection color and text color
    					
    					updateDrawerSelection(position);
    				}
    	    	}
            }
            else
            {
            	selectFragment(viewIndex);
            	
				if (!VersionUtil.isIcsOrLater()) 
				{
					// Change drawer background selection color and text color
					
					updateDrawerSelection(position);
				}
        	}
			
			drawerLayout.closeDrawer(drawerList);

        }
    }
	   
	/**
	 * Shows the fragment of the given index
	 * @return - 0 on success, else a code of the failed step
	 */
	public int selectFragment(int i_fragInx)
	{
		int errorCode = 0;
		
	    FragmentManager fm = getSupportFragmentManager();

	    app.setCurrentViewIndex(i_fragInx);
	    
	    // The previous fragment must be read before setCurrentFragment below replaces it; read
	    // afterwards, prevFrag would always be the new fragment.
	    SherlockFragment prevFrag = app.getCurrentFragment();
	    
	    log("selectFragment: called to select: "+ getFragmentTitle(i_fragInx));
	    
	    log("selectFragment: previous frag is: "+ getFragmentName(prevFrag));
	
	    // containerFrag is whatever fragment the container holds now, before this transaction runs. It
	    // only decides whether the remove/add or replace path can be taken.
	    Fragment containerFrag = fm.findFragmentById(R.id.frag_content);
	    
		app.setCurrentFragment(getFragment(i_fragInx));
	    
	    // With the drawer closed the title follows a selection made other than by a drawer click
	    if(titleController != null && !drawerOpen)
	    {
	    	titleController.setTitle(getDrawerTitles()[drawerPlace(i_fragInx)]);
	    	titleController.restoreTitle();
	    }
	    
	    logFragmentState(app.getCurrentFragment());
	    
		FragmentTransaction ft = fm.beginTransaction();
	
		try {
			// The first call after creation always takes the plain add path, because
			// fragmentSelected starts false, even when a fragment is already in the container.
			if(fragmentSelected && containerFrag != null && containerFrag.isAdded())
			{
				// Remove/add process
					
				if(isSameFragmentKind(prevFrag, app.getCurrentFragment()))
				{
					log("selectFragment: is same fragment: remove/add");

					if(prevFrag != null)
					{
						// Remove old from the layout
						
						try
						{
						    ft.remove(prevFrag);
						}
						catch(IllegalStateException e)
						{
							log("errck#1\n"+ e);
							
							// Error codes: 1 for remove, 2 for add or show, 4 for replace, and 5
							// for anything thrown by the outer add or by the commit. A later
							// failure overwrites an earlier code.
							errorCode = 1;
						}
					}
					
					// Add new to the layout
						
					try
					{
						ft.add(R.id.frag_content, app.getCurrentFragment());
					}
					catch(IllegalStateException e)
					{
						log("errck#2\n"+ e);
						
						errorCode = 2;
					}

					// Show the new fragment
					
					try
					{
						ft.show(app.getCurrentFragment());
					}
					catch(IllegalStateException e)
					{
						log("errck#2a\n"+ e);
						
						errorCode = 2;
					}
				}
				else
				{
					// Replace process
					
					log("selectFragment: is NOT same fragment: replace");
						
					try
					{
						ft.replace(R.id.frag_content, app.getCurrentFragment());
					}
					catch(IllegalStateException e)
					{
						log("errck#4\n"+ e);
						
						errorCode = 4;
					}
				}
			}
			else
			{
				log("selectFragment: add fragment");
				ft.add(R.id.frag_content, app.getCurrentFragment());
			}

			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();

			log("selectFragment: done");
		} catch (IllegalStateException e) {
			log("selectFragment: Error detected: "+ e);
			
			errorCode = 5;
		}

	    
	    logFragmentState(app.getCurrentFragment());

	    // Set even when a step failed, so every later call goes through the remove/add or replace
	    // path.
	    fragmentSelected = true;
	    
		// Update the options menu for the new fragment

	    this.invalidateMenu();
	    
	    return errorCode;
	}

	public void invalidateMenu()
	{
		this.supportInvalidateOptionsMenu();
	}

	/**
	 * Only MyFiles, Favorites and Settings pairs count as the same kind. Any other pair, or a null
	 * on either side, returns false, and selectFragment then replaces.
	 */
	boolean isSameFragmentKind(SherlockFragment i_prevFrag, SherlockFragment i_newFrag)
	{
		boolean result = false;
		
	    if(i_prevFrag != null && i_newFrag != null)
	    {
	    	if(i_prevFrag instanceof FileListFragment && i_newFrag instanceof FileListFragment)
		    {
		    	result = true;
		    }
		
	    	if(i_prevFrag instanceof FavoritesFragment && i_newFrag instanceof FavoritesFragment)
		    {
		    	result = true;
		    }
		    
	    	if(i_prevFrag instanceof SettingsFragment && i_newFrag instanceof SettingsFragment)
		    {
		    	result = true;
		    }
	    }
	    
	    return result;
	}
		
	/**
	 * Fragments are created on first use and kept by the app, so they outlive this activity. An
	 * index outside 0 to 3 returns null.
	 */
	SherlockFragment getFragment(int i_fragInx)
	{
		SherlockFragment result = null;
		
	    if(i_fragInx == 0)
	    {
	    	if(this.app.getMyFilesFragment() == null)
	    	{
	    		this.app.setMyFilesFragment(new FileListFragment());
	    	}
	    	
	    	result = this.app.getMyFilesFragment();
	    }
	    else
	    if(i_fragInx == 1)
	    {
	    	if(this.app.getFavoritesFragment() == null)
	    	{
	    		this.app.setFavoritesFragment(new FavoritesFragment());
	    	}

	    	result = this.app.getFavoritesFragment();
	    }
	    else
	    if(i_fragInx == 3)
	    {
	    	if(this.app.getNotificationsFragment() == null)
	    	{
	    		this.app.setNotificationsFragment(new NotificationsFragment());
	    	}

	    	result = this.app.getNotificationsFragment();
	    }
	    else
	    if(i_fragInx == 2)
	    {
	    	if(this.app.getSettingsFragment() == null)
	    	{
	    		this.app.setSettingsFragment(new SettingsFragment());
	    	}

	    	result = this.app.getSettingsFragment();
	    }
	    
	    return result;
	}
	
	String getFragmentName(SherlockFragment i_frag)
	{
		String result = "null";
		
	    if(i_frag == null)
	    {
	    	result = "null";
	    }
	    else
	    if(i_frag instanceof FileListFragment)
	    {
	    	result = "MyFiles";
	    	
	    }
	    else	    
	    if(i_frag instanceof FavoritesFragment)
	    {
	    	result = "Favorites";	    	
	    }
	    else	    
	    if(i_frag instanceof SettingsFragment)
	    {
	    	result = "Settings";	    	
	    }
	    else
	    {
	    	result = "unknown";
	    }
	    
	    return result;
	}
	
	String getFragmentTitle(int i_fragInx)
	{
		String result = null;
		
	    if(i_fragInx == 0)
	    {
	    	result = "MyFiles";
	    	
	    }
	    else	    
	    if(i_fragInx == 1)
	    {
	    	result = "Favorites";	    	
	    }
	    else	    
	    if(i_fragInx == 3)
	    {
	    	result = "Notifications";	    	
	    }
	    else	    
	    if(i_fragInx == 2)
	    {
	    	result = "Settings";	    	
	    }
	    else
	    {
	    	result = "Unknown: "+ i_fragInx;
	    }
	    
	    return result;
	}
	
	public boolean isMyFilesFragment(SherlockFragment i_currentFragment)
	{
		boolean result = false;
		
		if(i_currentFragment != null)	        
		{	        	
			if(i_currentFragment instanceof FileListFragment)
	        {	        
				result = true;
	        }
		}
		
		return result;
	}
        
	boolean isFavoritesFragment(SherlockFragment i_currentFragment)
	{
		boolean result = false;
		
		if(i_currentFragment != null)
	    {
	    	if(i_currentFragment instanceof FavoritesFragment)
	        {
	        	result = true;
	        }
	    }
		
	    return result;
	}

	boolean isNotificationsFragment(SherlockFragment i_currentFragment)
	{
		boolean result = false;
		
		if(i_currentFragment != null)
	    {
	    	if(i_currentFragment instanceof NotificationsFragment)
	        {
	        	result = true;
	        }
	    }
		
	    return result;		
	}
	
	boolean isMyFilesShown()
	{
		return isMyFilesFragment(this.app.getCurrentFragment());
	}
	
	void resetMyFilesToHome()
	{
		FileListFragment filesFrag = null;
		
		SherlockFragment frag = this.app.getCurrentFragment();
		
		if(isMyFilesFragment(frag))
		{
			filesFrag = (FileListFragment)frag;
		}
		
		if(filesFrag != null)
		{
			filesFrag.resetToHomeIfNeeded();
		}
	}
	
	void updateNotificationBadge()
	{
		// A null notification list counts as zero unread. Only the tab layouts set
		// notificationsTab and show the icon; the app's unread count is updated in every layout.
		int unreadNotifications = 0;
		
		{
			List<Notification> notifications =  app.getNotifications();
			
		    if(notifications != null)
		    {
		    	for(Notification item: notifications)
		    	{
		    		if(item.isSeen() == false)
		    		{
		    			unreadNotifications++;
		    		}
		    	}
		    }
		    
		    if(notificationsTab != null) notificationsTab.setIcon(getNotificationIcon(unreadNotifications));
		    
		    this.app.setUnreadNotificationCount(this.activity, unreadNotifications);
		}
	}
	
	/**
	 * Always the zero-count icon. The notifications tab starts with it until
	 * updateNotificationBadge sets the real count.
	 */
	Drawable getInitialNotificationIcon()
	{
		return getNotificationIcon(0);
	}
	
	/**
	 * Does nothing on ICS and later, or before setupDrawer has created the adapter.
	 */
	void updateDrawerSelection(int position)
	{
		// Only the pre-ICS drawer adapter highlights its selection itself
		
		if(!VersionUtil.isIcsOrLater() && drawerAdapter != null)
		{
			drawerAdapter.setSelectedPosition(position);
			drawerAdapter.notifyDataSetChanged();
		}
	}
	
	void removeCurrentFragment()
	{		
		log("removeCurrentFragment: called");
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		FragmentTransaction ft = fragmentManager.beginTransaction();

		SherlockFragment fragmentToRemove = null;
		
		fragmentToRemove = app.getCurrentFragment();	
		
		if(fragmentToRemove != null)
		{
			ft.remove(fragmentToRemove);
		}

		// Since Android 9 the state is saved after onStop, when a plain commit is refused.
		ft.commitAllowingStateLoss();
	}
	
	void setupAppState()
	{
		this.app.initializeDirectories();
	    this.app.loadAppState();
	    
	    // With a camera photo pending, the loaded state is kept. Resetting it would drop the
	    // pending photo state the camera result relies on.
	    if(this.app.isPhotoTaken() == false)
		{
			this.app.resetAppState();
		}
	}
	
	void restoreFragment()
	{
		// Falls back to My Files (index 0) when the saved index is 0 or unknown, or when the app
		// holds no fragment for that index yet.
		int fragIndx = 0;
		
		// Restore the fragment the user had selected at the time of the pause
		
		if(this.app.getCurrentViewIndex() == 2 && this.app.getSettingsFragment() != null)
        {
			fragIndx = 2;
        }
        else
        if(this.app.getCurrentViewIndex() == 1 && this.app.getFavoritesFragment() != null)
        {
			fragIndx = 1;
        }
        else
        if(this.app.getCurrentViewIndex() == 3 && this.app.getNotificationsFragment() != null)
        {
				fragIndx = 3;
        }
        
        // is the fragment not installed or visible at a time such as this one?
        
        SherlockFragment frag = getFragment(fragIndx);
        
        // Selection is repeated only when the fragment is not in the container or is hidden; a
        // visible fragment is left as it is.
        if( frag.isAdded() == false || frag.isHidden() == true )
        {
        	selectFragment(fragIndx);
        }
	}
	
	void setupDrawer()
	{	
		if (VersionUtil.isIcsOrLater()) 
		{
			drawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, getDrawerTitles()));
		} 
		else 
		{
			drawerAdapter =  createDrawerAdapter(R.layout.drawer_list_item_pre_v14); 				
			
			// Set the adapter for the list view
			
			drawerList.setAdapter(drawerAdapter);
		}		
	}
	
	SelectableNameAdapter createDrawerAdapter(int layout) 
	{
		return new SelectableNameAdapter(this, app, layout, android.R.id.text1, createDrawerItems());
	}
	
	public boolean isActivityResumed()
	{
		return resumed;
	}
	
	public boolean isDrawerOpen()
	{
		return drawerOpen;
	}

	/**
	 * Switches the action bar title between the drawer title and the title
	 * of the current selection as the drawer opens and closes.
	 */
	private class DrawerTitleController 
	{
	    private final ActionBar actionBar = MainActivity.this.getSupportActionBar();
	    private CharSequence drawerTitle;
	    private CharSequence currentTitle;
		
		public void init()
		{
	        actionBar.setDisplayHomeAsUpEnabled(true);
	        actionBar.setHomeButtonEnabled(true);
	        // Both titles start as the activity title. setTitle changes only the one shown when
	        // the drawer closes.
	        currentTitle = drawerTitle = MainActivity.this.getTitle();
		}

		public void setTitle(CharSequence i_title) 
		{
			currentTitle = i_title;
		}

		public void restoreTitle() 
		{
			// drawerOpen is cleared before the menu is invalidated, so onPrepareOptionsMenu shows
			// the items again.
			MainActivity.this.drawerOpen = false;
			MainActivity.this.invalidateMenu();
			actionBar.setTitle(currentTitle);
		}

		public void showDrawerTitle() 
		{
			// drawerOpen is set before the menu is invalidated, so onPrepareOptionsMenu hides the
			// items while the drawer is open.
			MainActivity.this.drawerOpen = true;
			MainActivity.this.invalidateMenu();
			actionBar.setTitle(drawerTitle);
		}
	}

	/**
	 * Forwards the drawer events to the drawer toggle and updates the title
	 * when the drawer opens or closes.
	 */
	private class DrawerEventForwarder implements DrawerLayout.DrawerListener 
	{
		@Override
		public void onDrawerClosed(View view) 
		{
			MainActivity.this.drawerToggle.onDrawerClosed(view);
			
			MainActivity.this.titleController.restoreTitle();
		}

		@Override
		public void onDrawerOpened(View view) 
		{
			MainActivity.this.drawerToggle.onDrawerOpened(view);
			
			MainActivity.this.titleController.showDrawerTitle();
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) 
		{
			MainActivity.this.drawerToggle.onDrawerSlide(drawerView, slideOffset);
		}

		@Override
		public void onDrawerStateChanged(int newState) 
		{
			MainActivity.this.drawerToggle.onDrawerStateChanged(newState);
		}
	}
}
