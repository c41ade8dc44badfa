/*
 * Lets the user browse the device's folders in a list, pick a file and hand its absolute path back
 * to the calling activity as a result, and change files and settings from a long-press context
 * menu. refreshList rebuilds the shared entries list from currentFolder, with directories first,
 * then case-insensitive names, and a ".." row on top. The adapter draws each row with an icon
 * chosen from the file extension and from the key-file, encryption-folder and decryption-folder
 * paths kept in the app's shared settings. Navigation handlers set lastDirectory, currentFolder
 * and currentDirectory before calling refreshList, which uses lastDirectory to re-select the row
 * of the folder just left. The context menu adds items by fixed ids and hides those that do not
 * apply; onContextItemSelected then stores a setting, opens a rename dialog, or confirms a delete
 * or a wipe, and the wipe runs on a background task behind a spinner dialog.
 */
package com.raldadex.Crypt4AllLite;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FileDirectoryPickerActivity extends ListActivity {
	/**
	 * Intent extra key used both ways: on the incoming intent it names the folder to start in, and
	 * on the result intent it carries the chosen file's absolute path.
	 */
	public static final String EXTRA_FILE_PATH = "fP";
	/** Saved-state key for the last visited directory */
	private static final String LAST_DIRECTORY_STATE = "lD";
	/**
	 * Saved-state key for currentDirectory, read back in onCreate to reopen the same folder after
	 * the activity is recreated.
	 */
	private static final String CURRENT_DIRECTORY_STATE = "cD";
	
	/**
	 * Folder being listed. Every navigation handler replaces it and then calls refreshList, which
	 * reads it.
	 */
	protected File currentFolder;
	/**
	 * Backing list shared with listAdapter; refreshList clears and refills it in place, then
	 * notifies the adapter, so it must stay the same object.
	 */
	protected ArrayList<File> entries;
	protected FilePickerListAdapter listAdapter;
	private TextView currentPath;
	
	/**
	 * Used only by SecureEraseFileAsync on its worker thread.
	 */
	NativeLib nativeLib;
	/**
	 * One dialog reused by every wipe; each SecureEraseFileAsync sets it up in its constructor,
	 * shows it before running and dismisses it afterwards.
	 */
	ProgressDialog progressBar;
	
	/**
	 * Each of these ids is used three ways at once: as the MenuItem id, as its order in the
	 * context menu, and as the index of its label in R.array.popup_menu, so a new value must match
	 * that array's order.
	 */
	private final int menuItemSelect = 0;
	private final int menuItemOpenFile = 1;
	private final int menuItemSelectKeyFile = 2;
	private final int menuItemDeSelectKeyFile = 3;
	private final int menuItemRename = 4;
	private final int menuItemDelete = 5;
	private final int menuItemWipe = 6;
	private final int menuItemSelectEncDir = 7;
	private final int menuItemDeSelectEncDir = 8;
	private final int menuItemSelectDecDir = 9;
	private final int menuItemDeSelectDecDir = 10;
	
	/**
	 * Path of the folder the user last left, or the parent of a file just chosen or opened;
	 * refreshList selects the row whose File equals it.
	 */
	private String lastDirectory = "";
	
	/**
	 * Mirrors currentFolder's path so it can be saved across recreation; empty means start in the
	 * default directory.
	 */
	private String currentDirectory = "";
	/**
	 * Overwritten from settings in onCreate; when false, refreshList keeps browsing inside the
	 * default directory.
	 */
	private boolean hasRootAccess = true;
	/**
	 * Read by the adapter; true lets long names wrap onto several lines.
	 */
	boolean showFullFilenames = true;
	
	SingleMediaScanner mediaScanner;
	
	/**
	 * When true, tapping a readable file opens its context menu instead of returning it straight
	 * away.
	 */
	private boolean showContextMenu = true;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		// Every step sits in one try; an exception is only logged, and the activity stays with
		// whatever was set up before it.
		try{
			super.onCreate(savedInstanceState);
			nativeLib = new NativeLib();
			progressBar = new ProgressDialog(this);
			
			if (CommonClass.fullscreenApp) {
		        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    }
			
			// A recreated activity restores both paths; a fresh start clears them so the default
			// or intent folder is used.
			if (savedInstanceState != null){
	            lastDirectory = savedInstanceState.getString(LAST_DIRECTORY_STATE);    
	            currentDirectory = savedInstanceState.getString(CURRENT_DIRECTORY_STATE);
	        }
	        else{
	            lastDirectory = "";
	            currentDirectory = "";
	        }
			
			CommonClass.HandleLanguage(this, 3);

			// Extra-large screens get their own page layout; the same test picks the row layout
			// below.
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
			{
				setContentView(R.layout.list_layout_large);
			}
			else
			{
				setContentView(R.layout.list_layout);
			}
			
			// Needed for long-presses to reach onCreateContextMenu, and for openContextMenu in
			// onListItemClick to show anything.
			registerForContextMenu(this.getListView());     

	    	// An empty saved directory falls back to the default, and so does a saved path that no
	    	// longer exists, such as a folder deleted while away.
	    	if (currentDirectory.trim().length() == 0)
	    	{
	    		currentFolder = new File(CommonClass.DEFAULT_INITIAL_DIRECTORY);
	    	}
	    	else
	    	{
	    		currentFolder = new File(currentDirectory);
	    		if (!currentFolder.exists())
	    		{
	    			currentFolder = new File(CommonClass.DEFAULT_INITIAL_DIRECTORY);
	    		}
	    	}
	    	
	    	entries = new ArrayList<File>();
			
			int resourceId;
			
			// Row layout follows the same screen-size test as the page; the adapter's getView
			// repeats it when it inflates a fresh row.
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
			{
				resourceId = R.layout.list_item_large;
			}
			else
			{
				resourceId = R.layout.list_item;
			}
			
			listAdapter = new FilePickerListAdapter(this, entries, resourceId);

	        setListAdapter(listAdapter);
	        
	        // The caller's start folder is used only while lastDirectory is empty, so after a
	        // recreation the restored folder wins over the intent. A fresh start with the extra
	        // set lists that folder even though currentDirectory is still empty.
	        if (this.getIntent().hasExtra(EXTRA_FILE_PATH) && lastDirectory.trim().length() == 0) {
	        	currentFolder = new File(this.getIntent().getStringExtra(EXTRA_FILE_PATH));
	        }
	        
	        // getActionBar exists only from Honeycomb on, hence the version test before hiding the
	        // title.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
	        	this.getActionBar().setDisplayShowTitleEnabled(false);
			}
	        
	        // Settings are read once per creation; a change made elsewhere takes effect the next
	        // time onCreate runs.
	        hasRootAccess = Crypt4AllLite.settings.getBoolean("cbAllowRootAccess", true);
	        showFullFilenames = Crypt4AllLite.settings.getBoolean("cbShowFullFileName", true);
	        showContextMenu = Crypt4AllLite.settings.getBoolean("cbOpenContextMenuTouch", true);
			
	        CommonClass.putAds(getWindow().getDecorView(), R.id.ad_container);
		} catch (Exception e) {
    		CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
    	}
	}
	
	/**
	 * Rebuilds the list for currentFolder. scrollMode 0 selects the row of lastDirectory, or the
	 * first row; 2 restores CommonClass.lastSelectedItemPosition; any other value, -1 as used
	 * here, leaves the scroll position alone.
	 */
	protected final void refreshList(int scrollMode)
	{
		try{
			// Without root access, a folder whose path does not start with the default directory
			// string ends the browse: currentFolder becomes "/", whose getParentFile is null, so
			// onBackPressed passes to the superclass and the activity leaves. Pressing home with
			// root access off reaches this path.
			if (hasRootAccess == false && currentFolder.getAbsolutePath().startsWith(CommonClass.DEFAULT_INITIAL_DIRECTORY) == false)
			{
				currentFolder = new File("/");
				onBackPressed();
				return;
			}
			
			// -1 stays when the folder is empty; the runnable then receives -1.
			int selection = -1;
			entries.clear();
			
			// Path label is looked up on every refresh and shows the absolute path of the listed
			// folder.
			currentPath = (TextView) findViewById(R.id.currentpath);
			currentPath.setText(currentFolder.getAbsolutePath());
	        // Refresh file-list...
	        File[] files = currentFolder.listFiles();
	        // Show the ".." entry first unless the current folder is "/"; without root access only below the default directory:
	        boolean showParentRow = !currentFolder.getAbsolutePath().equalsIgnoreCase("/") &&
	    			(hasRootAccess || 
	    			(!hasRootAccess && currentFolder.getAbsolutePath().startsWith(CommonClass.DEFAULT_INITIAL_DIRECTORY) && !currentFolder.getAbsolutePath().equals(CommonClass.DEFAULT_INITIAL_DIRECTORY)));
	        // listFiles returns null when the folder cannot be read or is not a directory; that
	        // case is treated the same as an empty folder.
	        if ((files != null) && (files.length > 0))
	        {
	        	// Add all to entry location list...
	        	for(File file : files)
	            	entries.add(file);
	        	
	        	// Sort list...
	        	Collections.sort(entries, new FileComparator());
	        	
	    		// Added after sorting so the ".." row stays at index 0 whatever its name would
	    		// sort to.
	    		if (showParentRow)
	                entries.add(0, new File(currentFolder.getAbsolutePath() + "/.."));
	    		
	    		// Searched after ".." is inserted, so the index already counts that row.
	    		// File.equals compares paths: going up from /sdcard/Music to /sdcard sets
	    		// lastDirectory to "/sdcard/Music", which equals that child's File, so its row is
	    		// selected.
	    		int position = entries.indexOf(new File(lastDirectory));
	    		
	    		// No match, as after the home or SD card buttons, where lastDirectory is the
	    		// folder itself, selects the first row.
	    		if (position == -1)
	    			selection = 0;
	    		else
	    		{
	    			selection = position;
	    			// Kept so a later refreshList(2), in onResume, can scroll back to this row.
	    			CommonClass.lastSelectedItemPosition = position;
	    		}
	        }
	        else
	        {
	        	// An empty folder shows only the ".." entry, under the same rule.
	        	if (showParentRow)
	            	entries.add(0, new File(currentFolder.getAbsolutePath() + "/.."));	                       	
	        	
	        	selection = -1;
	        }
	        
	        // Must run after entries is rebuilt, or the ListView draws stale rows.
	        listAdapter.notifyDataSetChanged();
	        
	        ListView list = getListView();
	        // Selection is posted rather than set directly so it runs after the list has laid out
	        // the new data.
	        if (scrollMode == 0)
	        {
	        	list.post(new SetSelectionRunnable(list, selection));
	        }
	        else
	        {
	        	if (scrollMode == 2)
	        	{
	        		int position = CommonClass.lastSelectedItemPosition;
	        		list.post(new SetLastSelectedRunnable(list, position));
	        	}
	        }
	        
		} catch (Exception e) {
    		CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
    	}
	}
	
	/**
	 * Shows a dialog with the current name filled in; renaming only happens when the positive
	 * button's RenameClickListener runs, and that listener also refreshes the list.
	 */
	private void RenameFileDialog(String fileName, String filePath)
	{
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 

			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.single_input_dialog, null);
						
			EditText txtRename = (EditText) view.findViewById(R.id.txtRename);
			txtRename.setText(fileName);
			
			builder.setTitle(R.string.dialog_changefilelabel);  
			builder.setView(view)  
			               .setPositiveButton(R.string.dialog_changebtn, new RenameClickListener(view, filePath, fileName))  
			               .setNegativeButton(R.string.dialog_cancelbtn, new CancelRenameListener());      
			builder.create().show();
		} catch (Exception e) {
    		CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
    	}
	}

	/**
	 * Deletes the files in directory and, when recursive is true, its subdirectories first. With
	 * recursive false, any subdirectory keeps directory from being deleted, and then false is
	 * returned. Only the final directory.delete() decides the result, and a directory that cannot
	 * be listed returns false; a non-directory argument returns true untouched.
	 */
	final boolean deleteRecursively(File directory, Boolean recursive)
	{
		boolean result = true;
		
		try{
		    if (directory.isDirectory())
		    {
		        // directory.list() may return null for a folder that cannot be read; the loop then
		        // throws, which the catch turns into false.
		        String[] children = directory.list();
		        
		        for (int i = 0; i < children.length; i++) {
		            File child = new File(directory, children[i]);
		            if (child.isDirectory()) {
		                // Results of the nested calls are ignored; a subdirectory that could not
		                // be emptied shows up only as a failed delete of this directory.
		                if (recursive == true)
		                	deleteRecursively(child, true);
		            } else {
		                // Result of each file delete is ignored too; any file left behind makes
		                // the directory delete below fail.
		                child.delete();
		            }
		        }
		        
		        // A directory still holding any entry cannot be deleted, so this single call
		        // reports whether the whole tree went.
		        if (!directory.delete())
		        	result = false;
		    }	
		} catch (Exception e) {
			result = false;
    		CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
    	}
	    return result;
	}
	
	/**
	 * Climbs one folder and remembers the folder just left so refreshList(0) selects its row. At
	 * "/" there is no parent, and after an exception control also falls through, so the superclass
	 * handles back and the activity leaves.
	 */
	@Override
	public void onBackPressed() {
		try{
			if (currentFolder.getParentFile() != null) {
				lastDirectory = currentFolder.getAbsolutePath();
				currentFolder = currentFolder.getParentFile();
				currentDirectory = currentFolder.getAbsolutePath();
				refreshList(0);
	            return;
	        }
		} catch (Exception e) {
    		CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
    	}
        // There is no parent directory so allow user to leave this activity.
        super.onBackPressed();
	}
	
	/**
	 * Jumps to "/"; without root access refreshList then sees a path outside the default directory
	 * and leaves the activity.
	 */
	public void onButtonHomeClick() {
		try{
			currentFolder = new File("/");
			// List the highest directory as the SD card button lists its own.
			lastDirectory = currentFolder.getAbsolutePath();
			currentDirectory = currentFolder.getAbsolutePath();
			refreshList(0);
		} catch (Exception e) {
    		CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
    	}
	}
	
	/**
	 * -1 rebuilds the list but keeps the current scroll position, for picking up changes made
	 * outside the app.
	 */
	public void onButtonRefreshClick() {
		try{
			refreshList(-1);
		} catch (Exception e) {
    		CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
    	}
	}
	
	/**
	 * Returns to the default directory; lastDirectory equals the folder itself, not one of its
	 * children, so the first row is selected.
	 */
	public void onButtonSDCardClick() {
		try{
			currentFolder = new File(CommonClass.DEFAULT_INITIAL_DIRECTORY);
			lastDirectory = currentFolder.getAbsolutePath();
			currentDirectory = currentFolder.getAbsolutePath();
			refreshList(0);
		} catch (Exception e) {
    		CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
    	}
	}
	
	/**
	 * Handles a tap on a context-menu item; info.position is the long-pressed row, read back from
	 * the list to get its File.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		try{
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuItem.getMenuInfo();
			int menuItemIndex = menuItem.getItemId();
			
			File fileItem = (File)getListView().getItemAtPosition(info.position);
			
			// Select has no return after finish(): control carries on into the chain below, which
			// matches none of its ids and returns true without refreshing.
			if (menuItemIndex == menuItemSelect)
			{
				Intent intent = new Intent();
				intent.putExtra(EXTRA_FILE_PATH, fileItem.getAbsolutePath());
				setResult(RESULT_OK, intent);
			    
				// Keeps the path up to the file name, trailing slash included; "/sdcard/a.txt"
				// leaves "/sdcard/". lastIndexOf finds the name at the end of the path.
				lastDirectory = fileItem.getAbsolutePath().substring(0, fileItem.getAbsolutePath().lastIndexOf(fileItem.getName()));
				finish();
			}
	
			if (menuItemIndex == menuItemOpenFile) {
				Intent intent = new Intent();  
			    intent.setAction(Intent.ACTION_VIEW);
			    String mimeType;

			    // Takes the text after the last dot as extension; a name with no dot gives
			    // lastIndexOf -1, plus 1 is 0, so the whole name is looked up.
			    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileItem.getName().substring(fileItem.getName().lastIndexOf(".") + 1));
			    intent.setDataAndType(Uri.fromFile(fileItem), mimeType);
			    lastDirectory = fileItem.getAbsolutePath().substring(0, fileItem.getAbsolutePath().lastIndexOf(fileItem.getName()));
			    startActivity(intent);
			}
			else
			{
			    // Accepts key files from 6 to 2050 bytes inclusive. A 5-byte file shows the
			    // too-small toast and returns without saving or refreshing; the menu already hides
			    // this item above 2050 bytes.
			    if (menuItemIndex == menuItemSelectKeyFile) {
			    	// Make sure the file is not too small or too large:
		            if (fileItem.length() < 6 || fileItem.length() > 2050) {
		            	String message = "";
		            	
		            	if (fileItem.length() < 6)
		            	{
		            		message = getString(R.string.message_keyfiletoosmall);
		            	}
		            	else if (fileItem.length() > 2050)
		            	{
		            		message = getString(R.string.message_keyfiletoolarge);
		            	}
		            	
		            	if (message.length() != 0)
		            	{
		            		CommonClass.showToastMessage(getApplicationContext(), message);
		            	}
		                
		            	return true;
		            }
	            	
	            	// commit writes synchronously, so the refreshList at the end already sees the
	            	// new key file and gives it the key icon.
	            	SharedPreferences.Editor editor = Crypt4AllLite.settings.edit();
					editor.putString("txtKeyFile", fileItem.getAbsolutePath());
					editor.commit();
	            }
	            // De-select key-file:
	            else if (menuItemIndex == menuItemDeSelectKeyFile) {		            	
	            	SharedPreferences.Editor editor = Crypt4AllLite.settings.edit();
					editor.putString("txtKeyFile", "");
					editor.commit();
	            }
	            // Rename:
	            else if (menuItemIndex == menuItemRename) {
	            	// Returns early because the dialog is still open; its listener refreshes after
	            	// renaming.
	            	RenameFileDialog(fileItem.getName(), fileItem.getAbsolutePath());
	            	return true;
		        }
	            // Delete:
		        else if (menuItemIndex == menuItemDelete) 
		        {
		            // Deletion waits for confirmation; DeleteClickListener reads the row at
		            // info.position only when the button is pressed.
		            AlertDialog alertDialog;
		            alertDialog = new AlertDialog.Builder(this)  
		            .setTitle(getString(R.string.dialog_title))  
		            .setMessage(getString(R.string.dialog_totalsure))  
		            .setPositiveButton(getString(R.string.dialog_delete), new DeleteClickListener(info))  
		            .setNeutralButton(getString(R.string.dialog_cancelbtn), null)  
		            .create();  
		  
		            alertDialog.show();    	            		            		           

		            return true;
		        }
				// Wipe:
		        else if (menuItemIndex == menuItemWipe) 
		        {
		            // Same confirmation texts as delete; the wipe itself only acts on files, and
		            // the menu hides this item for directories.
		            AlertDialog alertDialog;
		            alertDialog = new AlertDialog.Builder(this)  
		            .setTitle(getString(R.string.dialog_title))  
		            .setMessage(getString(R.string.dialog_totalsure))  
		            .setPositiveButton(getString(R.string.dialog_delete), new WipeClickListener(info))  
		            .setNeutralButton(getString(R.string.dialog_cancelbtn), null)  
		            .create();  
		  
		            alertDialog.show();
		            return true;
		        }
				else
				{
					// Only the four folder ids are left, and they apply to directories only; a
					// file returns here without refreshing.
					if (fileItem.isDirectory() == false)
	                	return true;
					
	                if (menuItemIndex == menuItemSelectEncDir)
	                {
						SharedPreferences.Editor editor = Crypt4AllLite.settings.edit();
						// Stored with a trailing slash; java.io.File drops a trailing separator
						// when it builds a path, so the new File made from this string in the menu
						// and adapter still equals the row's File.
						editor.putString("txtEncDir", fileItem.getAbsolutePath() + "/");
						editor.commit();
	                }
	                else if (menuItemIndex == menuItemDeSelectEncDir)
	                {
						SharedPreferences.Editor editor = Crypt4AllLite.settings.edit();
						editor.putString("txtEncDir", "");
						editor.commit();
	                }
	                else if (menuItemIndex == menuItemSelectDecDir)
	                {
						SharedPreferences.Editor editor = Crypt4AllLite.settings.edit();
						editor.putString("txtDecDir", fileItem.getAbsolutePath() + "/");
						editor.commit();
	                }
	                else if (menuItemIndex == menuItemDeSelectDecDir)
	                {
						SharedPreferences.Editor editor = Crypt4AllLite.settings.edit();
						editor.putString("txtDecDir", "");
						editor.commit();
	                }
	                else
	                {
	                	// Any id not handled above returns without refreshing.
	                	return true;
	                }
				}
				
				// -1 keeps the scroll position while the icons are redrawn from the new settings.
				refreshList(-1);
			}
		} catch (Exception e) {
    		CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
    	}
        // Returns true in every case, exceptions included, so the event counts as handled.
        return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try{
			MenuInflater inflater = getMenuInflater();
			// Chooses the menu resource by API level: one set for versions before Honeycomb and
			// another for later ones, matching where getActionBar exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				inflater.inflate(R.menu.folder_menu_no_home, menu);
			} else {
				inflater.inflate(R.menu.folder_menu_home, menu);
			}
		} catch (Exception e) {
    		CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
    	}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Builds the long-press menu for a list row. Every item is added with its id as order and as
	 * index into the label array; items that do not apply are mostly added and then hidden rather
	 * than left out.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		try{
			if (v.getId() == getListView().getId()) {
				AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
				String[] menuItems = getResources().getStringArray(R.array.popup_menu);
				
	    		File fileItem = (File)getListView().getItemAtPosition(info.position);
	    		Boolean isDir = false;
	    		Boolean canEdit = true;
	    		Boolean canRead = true;
	    		
	    		// Settings are read on each long-press, so choices made through this menu show up
	    		// the next time it opens.
	    		String encDirPath = Crypt4AllLite.settings.getString("txtEncDir", "").trim();
				String decDirPath = Crypt4AllLite.settings.getString("txtDecDir", "").trim();
				String keyFilePath = Crypt4AllLite.settings.getString("txtKeyFile", "").trim();
				Boolean sameDirSource = Crypt4AllLite.settings.getBoolean("cbSameDir", false);
				
				File encDir = new File(encDirPath);
				File decDir = new File(decDirPath);
				File keyFile = new File(keyFilePath);
				
	    		canEdit = fileItem.canWrite();
	    		canRead = fileItem.canRead();
	    		
	    		// The ".." row is treated as unreadable, and unreadable entries get no items at
	    		// all.
	    		if (fileItem.getAbsolutePath().endsWith("..") == true)
	    			canRead = false;
	    		
				if (canRead == true)
				{
					if (fileItem.isDirectory())
					{
						isDir = true;
					}
					
					menu.add(Menu.NONE, menuItemSelect, 0, menuItems[menuItemSelect]);
					
					if (isDir == true)
					{
						MenuItem menuSubItem = menu.add(Menu.NONE, menuItemOpenFile, 1, menuItems[menuItemOpenFile]);
						menuSubItem.setVisible(false);
					}
					else
					{
						menu.add(Menu.NONE, menuItemOpenFile, 1, menuItems[menuItemOpenFile]);
					}
					
					MenuItem menuSubItem;
					if (isDir == true)
					{
						menuSubItem = menu.add(Menu.NONE, menuItemSelectKeyFile, 2, menuItems[menuItemSelectKeyFile]);
						menuSubItem.setVisible(false);
					}
					else
					{
						// The key-file item is hidden for files over 2050 bytes and for the file
						// already chosen; the lower size limit is checked only when the item is
						// tapped.
						if (fileItem.length() > 2050 || fileItem.equals(keyFile))
						{
							menuSubItem = menu.add(Menu.NONE, menuItemSelectKeyFile, 2, menuItems[menuItemSelectKeyFile]);
							menuSubItem.setVisible(false);
						}
						else
							menu.add(Menu.NONE, menuItemSelectKeyFile, 2, menuItems[menuItemSelectKeyFile]);
					}
					
					if (isDir == true)
					{
		    			menuSubItem = menu.add(Menu.NONE, menuItemDeSelectKeyFile, 3, menuItems[menuItemDeSelectKeyFile]);
		    			menuSubItem.setVisible(false);
					}
					else
					{
						// De-select appears only when the stored key file exists and is this row;
						// otherwise the item is not added at all, not even hidden.
						if (keyFile.exists() && keyFile.equals(fileItem))
						{
			    			menu.add(Menu.NONE, menuItemDeSelectKeyFile, 3, menuItems[menuItemDeSelectKeyFile]);
						}
					}
					
					// Rename and delete need write permission on the entry itself.
					if (canEdit == true)
					{
		    			menu.add(Menu.NONE, menuItemRename, 4, menuItems[menuItemRename]);
					}
					else
					{
						menuSubItem = menu.add(Menu.NONE, menuItemRename, 4, menuItems[menuItemRename]);
						menuSubItem.setVisible(false);
					}
					
					if (canEdit == true)
					{
		    			menu.add(Menu.NONE, menuItemDelete, 5, menuItems[menuItemDelete]);
					}
					else
					{
						menuSubItem = menu.add(Menu.NONE, menuItemDelete, 5, menuItems[menuItemDelete]);
						menuSubItem.setVisible(false);
					}
					
					// Wipe is offered only for writable files, never for folders.
					if (isDir == true)
					{
						menuSubItem = menu.add(Menu.NONE, menuItemWipe, 6, menuItems[menuItemWipe]);
						menuSubItem.setVisible(false);
					}
					else
					{
		    			if (canEdit == true)
		    			{
		    				menu.add(Menu.NONE, menuItemWipe, 6, menuItems[menuItemWipe]);
		    			}
		    			else
		    			{
		    				menuSubItem = menu.add(Menu.NONE, menuItemWipe, 6, menuItems[menuItemWipe]);
		    				menuSubItem.setVisible(false);
		    			}
					}
					
					// Folder items need a writable directory. With the same-directory setting on,
					// only the encryption folder is chosen: its row offers de-select, any other
					// row offers select. With it off, the two roles are independent; a row that is
					// the encryption folder but not the decryption folder shows de-select
					// encryption and select decryption.
					if (isDir == true && canEdit == true)
					{
						if (encDir.exists() && encDir.equals(fileItem))
						{
							if (sameDirSource == true)
							{
								menuSubItem = menu.add(Menu.NONE, menuItemSelectEncDir, 7, menuItems[menuItemSelectEncDir]);
								menuSubItem.setVisible(false);
								menu.add(Menu.NONE, menuItemDeSelectEncDir, 8, menuItems[menuItemDeSelectEncDir]);
								menuSubItem = menu.add(Menu.NONE, menuItemSelectDecDir, 9, menuItems[menuItemSelectDecDir]);
								menuSubItem.setVisible(false);
								menuSubItem = menu.add(Menu.NONE, menuItemDeSelectDecDir, 10, menuItems[menuItemDeSelectDecDir]);
								menuSubItem.setVisible(false);
							}
							else
							{
								if (decDir.exists() && decDir.equals(fileItem))
								{
									menuSubItem = menu.add(Menu.NONE, menuItemSelectEncDir, 7, menuItems[menuItemSelectEncDir]);
									menuSubItem.setVisible(false);
									menu.add(Menu.NONE, menuItemDeSelectEncDir, 8, menuItems[menuItemDeSelectEncDir]);
									menuSubItem = menu.add(Menu.NONE, menuItemSelectDecDir, 9, menuItems[menuItemSelectDecDir]);
									menuSubItem.setVisible(false);
									menu.add(Menu.NONE, menuItemDeSelectDecDir, 10, menuItems[menuItemDeSelectDecDir]);
								}
								else
								{
									menuSubItem = menu.add(Menu.NONE, menuItemSelectEncDir, 7, menuItems[menuItemSelectEncDir]);
									menuSubItem.setVisible(false);
									menu.add(Menu.NONE, menuItemDeSelectEncDir, 8, menuItems[menuItemDeSelectEncDir]);
									menu.add(Menu.NONE, menuItemSelectDecDir, 9, menuItems[menuItemSelectDecDir]);
									menuSubItem = menu.add(Menu.NONE, menuItemDeSelectDecDir, 10, menuItems[menuItemDeSelectDecDir]);
									menuSubItem.setVisible(false);
								}
							}
						}
						else if (decDir.exists() && decDir.equals(fileItem))
						{
							if (sameDirSource == true)
							{
								if (encDir.exists() && encDir.equals(fileItem)) {
									menuSubItem = menu.add(Menu.NONE, menuItemSelectEncDir, 7, menuItems[menuItemSelectEncDir]);
									menuSubItem.setVisible(false);
									menuSubItem = menu.add(Menu.NONE, menuItemDeSelectEncDir, 8, menuItems[menuItemDeSelectEncDir]);
									menuSubItem.setVisible(false);
									menuSubItem = menu.add(Menu.NONE, menuItemSelectDecDir, 9, menuItems[menuItemSelectDecDir]);
									menuSubItem.setVisible(false);
									menu.add(Menu.NONE, menuItemDeSelectDecDir, 10, menuItems[menuItemDeSelectDecDir]);
								}
								else
								{
									menu.add(Menu.NONE, menuItemSelectEncDir, 7, menuItems[menuItemSelectEncDir]);
									menuSubItem = menu.add(Menu.NONE, menuItemDeSelectEncDir, 8, menuItems[menuItemDeSelectEncDir]);
									menuSubItem.setVisible(false);
									menuSubItem = menu.add(Menu.NONE, menuItemSelectDecDir, 9, menuItems[menuItemSelectDecDir]);
									menuSubItem.setVisible(false);
									menuSubItem = menu.add(Menu.NONE, menuItemDeSelectDecDir, 10, menuItems[menuItemDeSelectDecDir]);
									menuSubItem.setVisible(false);
								}
							}
							else
							{
								menu.add(Menu.NONE, menuItemSelectEncDir, 7, menuItems[menuItemSelectEncDir]);
								menuSubItem = menu.add(Menu.NONE, menuItemDeSelectEncDir, 8, menuItems[menuItemDeSelectEncDir]);
								menuSubItem.setVisible(false);
								menuSubItem = menu.add(Menu.NONE, menuItemSelectDecDir, 9, menuItems[menuItemSelectDecDir]);
								menuSubItem.setVisible(false);
								menu.add(Menu.NONE, menuItemDeSelectDecDir, 10, menuItems[menuItemDeSelectDecDir]);
							}
						}
						else
						{
							if (sameDirSource == true)
							{
								menu.add(Menu.NONE, menuItemSelectEncDir, 7, menuItems[menuItemSelectEncDir]);
								menuSubItem = menu.add(Menu.NONE, menuItemDeSelectEncDir, 8, menuItems[menuItemDeSelectEncDir]);
								menuSubItem.setVisible(false);
								menuSubItem = menu.add(Menu.NONE, menuItemSelectDecDir, 9, menuItems[menuItemSelectDecDir]);
								menuSubItem.setVisible(false);
								menuSubItem = menu.add(Menu.NONE, menuItemDeSelectDecDir, 10, menuItems[menuItemDeSelectDecDir]);
								menuSubItem.setVisible(false);							
							}
							else
							{
								menu.add(Menu.NONE, menuItemSelectEncDir, 7, menuItems[menuItemSelectEncDir]);
								menuSubItem = menu.add(Menu.NONE, menuItemDeSelectEncDir, 8, menuItems[menuItemDeSelectEncDir]);
								menuSubItem.setVisible(false);
								menu.add(Menu.NONE, menuItemSelectDecDir, 9, menuItems[menuItemSelectDecDir]);
								menuSubItem = menu.add(Menu.NONE, menuItemDeSelectDecDir, 10, menuItems[menuItemDeSelectDecDir]);
								menuSubItem.setVisible(false);
							}
						}
					}
					else
					{
						menuSubItem = menu.add(Menu.NONE, menuItemSelectEncDir, 7, menuItems[menuItemSelectEncDir]);
						menuSubItem.setVisible(false);
						menuSubItem = menu.add(Menu.NONE, menuItemDeSelectEncDir, 8, menuItems[menuItemDeSelectEncDir]);
						menuSubItem.setVisible(false);
						menuSubItem = menu.add(Menu.NONE, menuItemSelectDecDir, 9, menuItems[menuItemSelectDecDir]);
						menuSubItem.setVisible(false);
						menuSubItem = menu.add(Menu.NONE, menuItemDeSelectDecDir, 10, menuItems[menuItemDeSelectDecDir]);
						menuSubItem.setVisible(false);
					}
				}
			}
		} catch (Exception e) {
    		CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
    	}
	}
	
	/**
	 * A tap on ".." goes up; a tap on a readable file opens its menu or returns it. Anything else
	 * becomes the current folder, including an unreadable file, which lists nothing and so shows
	 * only the ".." row.
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		try{
			File fileItem = (File)list.getItemAtPosition(position);
			// Handle clicks on the '..' entry (Move back to parent directory):
			if (fileItem.getAbsolutePath().endsWith("..")) {
				onBackPressed();
				return;
			}
			else if (fileItem.isFile() && fileItem.canRead()) {
				if (showContextMenu == true)
				{	
					openContextMenu(view);
				}
				else
				{
					Intent intent = new Intent();
					intent.putExtra(EXTRA_FILE_PATH, fileItem.getAbsolutePath());
					setResult(RESULT_OK, intent);
					
					lastDirectory = fileItem.getAbsolutePath().substring(0, fileItem.getAbsolutePath().lastIndexOf(fileItem.getName()));
					// Saved so that refreshList(2) in onResume can restore the scroll position if
					// this activity is shown again.
					CommonClass.lastSelectedItemPosition = position;
					finish();
				}
			} else {		
				lastDirectory = currentFolder.getAbsolutePath();
				
				currentFolder = fileItem;
				currentDirectory = currentFolder.getAbsolutePath();
				refreshList(0);
			}
			// The superclass call runs after navigation, and also after finish() in the return
			// case.
			super.onListItemClick(list, view, position, id);
		} catch (Exception e) {
    		CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
    	}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			if (item.getItemId() == R.id.btnhome) {
				onButtonHomeClick();
				return true;
			} else if (item.getItemId() == R.id.btnrefresh) {
				onButtonRefreshClick();
				return true;
			} else if (item.getItemId() == R.id.btnsdcard) {
				onButtonSDCardClick();
				return true;
			}
		} catch (Exception e) {
    		CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
    	}
		
		// Ids other than the three buttons are left unhandled here.
		return false;
	}

	@Override
	public void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			// Mode 2 restores the last selected row. onResume also runs right after onCreate, so
			// this call is what fills the list the first time.
			refreshList(2);
		} catch (Exception e) {
    		CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
    	}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
    	
		// Both paths go into the bundle, so onCreate can reopen the same folder and re-select the
		// same row.
		outState.putString(LAST_DIRECTORY_STATE, lastDirectory);
	    outState.putString(CURRENT_DIRECTORY_STATE, currentDirectory);
	}
	
	/**
	 * Posted to the list's message queue so the selection is applied after layout; pos is -1 for
	 * an empty folder.
	 */
	class SetSelectionRunnable implements Runnable 
	{
		ListView list;
	    int pos;

	    SetSelectionRunnable(ListView list, int pos) { this.list = list; this.pos = pos; }

	    @Override
	    public void run()
	    {
	    	list.setSelection(pos);
	    }
	}
	
	/**
	 * Same behaviour as SetSelectionRunnable; used for the position restored in onResume.
	 */
	class SetLastSelectedRunnable implements Runnable 
	{
		ListView list;
	    int pos;

	    SetLastSelectedRunnable(ListView list, int pos) { this.list = list; this.pos = pos; }

	    @Override
	    public void run()
	    {
	    	list.setSelection(pos);
	    }
	}
	
	/**
	 * Empty on purpose: the dialog closes itself on any button, and cancelling has nothing to
	 * undo.
	 */
	class CancelRenameListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
		}
	}
	
	/**
	 * Renames the entry to the text typed in the dialog, then refreshes; filePath and fileName are
	 * captured when the dialog is built.
	 */
	class RenameClickListener implements DialogInterface.OnClickListener
	{
		String fileName = "";
		View view;
		String filePath = "";
		
		RenameClickListener(View dialogView, String filePath, String fileName) { this.view = dialogView; this.filePath = filePath; this.fileName = fileName; }
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String input = "";
			EditText txtRename = (EditText) view.findViewById(R.id.txtRename);
			// Trimmed, so leading or trailing spaces never reach the new name.
			input = txtRename.getText().toString().trim();
			File fileItem = new File(filePath);
			String destinationPath = "";
			
			if (fileItem.isFile())
			{
				// For files the prefix already ends with "/", and another is added:
				// "/sdcard/a.txt" renamed to "b.txt" gives "/sdcard//b.txt", which File reduces to
				// "/sdcard/b.txt". Folders join prefix and input directly, e.g. "/sdcard/" plus
				// "Music2".
				destinationPath =  filePath.substring(0, filePath.lastIndexOf(fileName)) + "/" + input;
			}
			else
			{
				destinationPath = filePath.substring(0, filePath.lastIndexOf(fileName)) + input;
			}
			// renameTo reports failure by returning false, not by throwing, so the result decides
			// whether the toast appears.
			if (!fileItem.renameTo(new File(destinationPath)))
				CommonClass.showToastMessage(getApplicationContext(), getString(R.string.message_renamefailure));
			refreshList(-1);
		}
	}
	
	/**
	 * Runs after the delete confirmation; the row's File is looked up again by the position saved
	 * with the menu.
	 */
	class DeleteClickListener implements DialogInterface.OnClickListener
	{
		AdapterContextMenuInfo info;
		DeleteClickListener(AdapterContextMenuInfo info) { this.info = info; }
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			File fileItem = (File)getListView().getItemAtPosition(info.position);
			// With the recursive-delete setting on, folders go through deleteRecursively;
			// otherwise File.delete, which only removes an empty folder. Folders and files get
			// different success and failure texts.
			Boolean bRecursive = Crypt4AllLite.settings.getBoolean("cbRecursiveDelete", false);
			String message = "";
			
			if (fileItem.isDirectory())
			{
				if (bRecursive == true)
				{
					if (deleteRecursively(fileItem, bRecursive) == false)
					{
						message = getString(R.string.message_deletefailure);
					}
					else
					{
						message = getString(R.string.message_deletesuccess) + ":" + "\n" + fileItem.getName();
					}
				}
				else
				{
					if (fileItem.delete() == false)
					{
						message = getString(R.string.message_deletefailure);
					}
					else
					{
						message = getString(R.string.message_deletesuccess) + ":" + "\n" + fileItem.getName();
					}
				}
			}
			else
			{
				if (fileItem.delete() == false)
				{
					message = getString(R.string.message_deletefilefailure);
				}
				else
				{
					message = getString(R.string.message_deletefilesuccess) + ":" + "\n" + fileItem.getName();
				}
			}
			CommonClass.showToastMessage(getApplicationContext(), message);
			
			// A scanner is built for the deleted path and the reference is dropped at once; the
			// field keeps nothing.
			mediaScanner = new SingleMediaScanner(getApplicationContext(), fileItem);
			mediaScanner = null;
			
			refreshList(-1);
		}
	}
	
	/**
	 * Starts the background wipe for files only; a folder row is ignored.
	 */
	class WipeClickListener implements DialogInterface.OnClickListener
	{
		AdapterContextMenuInfo info;
		WipeClickListener(AdapterContextMenuInfo info) { this.info = info; }
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			File fileItem = (File)getListView().getItemAtPosition(info.position);
			
			if (fileItem.isDirectory() == false)
			{
				// The path is the single argument that doInBackground reads as filename[0].
				new SecureEraseFileAsync().execute(fileItem.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Orders rows with directories first, files second, then by name ignoring case; "b" and "A"
	 * folders and "c.txt" sort as A, b, c.txt. Entries that are neither, such as vanished ones,
	 * fall through to name order.
	 */
	private class FileComparator implements Comparator<File>
	{
		public int compare(File f1, File f2)
		{
			// Reference identity, not path equality, only saves the other tests.
			if(f1 == f2)
	            return 0;
			else if((f1.isDirectory()) && f2.isFile())
	            // Show directories above files
	            return -1;
			else if(f1.isFile() && f2.isDirectory())
	            // Show directories above files
	            return 1;
			else // Compare the file names in order to display
				return f1.getName().compareToIgnoreCase(f2.getName());
		}
	}
	
	/**
	 * Draws each row's icon, name, size and date; mObjects is the same list as entries, so
	 * refreshList changes show up once it calls notifyDataSetChanged.
	 */
	class FilePickerListAdapter extends ArrayAdapter<File>
	{
		private List<File> mObjects;
		public FilePickerListAdapter(Context context, List<File> objects, int resource)
		{
			super(context, resource, android.R.id.text1, objects);
		
			mObjects = objects;
		}

		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			
			try{
		        view = convertView;
		        // Rows are recycled through convertView, so every branch below sets or hides each
		        // view it uses.
		        if (view == null) {
		            // inflate the layout
		            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            view = inflater.inflate((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ?
		            		R.layout.list_item_large : R.layout.list_item, parent, false);
		        }
		
		        // object item based on the position
		        File objectItem = mObjects.get(position);
		
		        // look up the row's icon, name, size and date views
		        ImageView imageView = (ImageView) view.findViewById(R.id.folderimage);
		        TextView textViewName = (TextView) view.findViewById(R.id.name);
		        TextView textViewSize = (TextView) view.findViewById(R.id.size);
		        TextView textViewDate = (TextView) view.findViewById(R.id.lastmodified);
		        
		        // Only ever turns wrapping on; with the setting off the row keeps its layout's
		        // line setting.
		        if (showFullFilenames == true)
		        	textViewName.setSingleLine(false);
		        textViewName.setText(objectItem.getName());
		    
		        if(objectItem.isFile())
		        {
		        	String path = objectItem.getAbsolutePath();
		        	String extension = "unknown";
		        	
		        	// Extension runs from the last dot in the whole path, dot included,
		        	// lowercased: "/sdcard/Song.MP3" gives ".mp3". No dot keeps "unknown", which
		        	// matches no group and gets the unknown icon.
		        	if (path.lastIndexOf(".") != -1)
		        		extension = path.substring(path.lastIndexOf("."), path.length()).toLowerCase();
		        	
					String keyFilePath = Crypt4AllLite.settings.getString("txtKeyFile", "").trim();
		        	
					
		        	// Order matters: ".aes" is tested first, then the chosen key file by
		        	// case-insensitive path, then the type groups, so an ".aes" key file shows the
		        	// encrypted icon.
		        	if (extension.equals(".aes")) {
		        		imageView.setImageResource(R.drawable.liofimageencfile);
		        	 
		        	}
					else if (keyFilePath.length() > 0 && path.equalsIgnoreCase(keyFilePath)) {
						imageView.setImageResource(R.drawable.liofimagekeyfile);
					
					}
					else if (extension.equals(".aac") || 
							 extension.equals(".aiff") || 
							 extension.equals(".flac") ||  
							 extension.equals(".mid") || 
							 extension.equals(".mp3") || 
							 extension.equals(".ogg") || 
							 extension.equals(".wav")) {
						imageView.setImageResource(R.drawable.liofimageaudiofile);
					
					}
					else if (extension.equals(".apk")) {
						imageView.setImageResource(R.drawable.liofimageapkfile);
					}
					else if (extension.equals(".3gp") ||
							 extension.equals(".avi") ||
							 extension.equals(".flv") ||
							 extension.equals(".m4v") ||
							 extension.equals(".mkv") ||
							 extension.equals(".mov") ||
							 extension.equals(".mpeg") ||
							 extension.equals(".mp4") ||
							 extension.equals(".mpg") ||
							 extension.equals(".ogm") ||
							 extension.equals(".wmv"))
					{
						imageView.setImageResource(R.drawable.liofimagevideofile);
					
					}
					else if (extension.equals(".ai") || 
							 extension.equals(".bmp") || 
							 extension.equals(".gif") || 
							 extension.equals(".ico") || 
							 extension.equals(".jpeg") || 
							 extension.equals(".jpg") || 
							 extension.equals(".pcx") || 
							 extension.equals(".png") || 
							 extension.equals(".psd") || 
							 extension.equals(".svg") || 
							 extension.equals(".tga") || 
							 extension.equals(".tiff"))
					{
						imageView.setImageResource(R.drawable.liofimageimagefile);
					
					}
					else if (extension.equals(".doc") ||
							 extension.equals(".docx"))
					{
						imageView.setImageResource(R.drawable.liofimageofficefiledocfile);
					
					}
					else if (extension.equals(".xls") ||
							 extension.equals(".xlsx") ||
							 extension.equals(".xlt") ||
							 extension.equals(".xltx"))
					{
						imageView.setImageResource(R.drawable.liofimageofficefileexcelfile);
					
					}
					else if (extension.equals(".ppt") ||
							 extension.equals(".pps") ||
							 extension.equals(".pptx"))
					{
						imageView.setImageResource(R.drawable.liofimageofficefilepowerpointfile);
					
					}
					else if (extension.equals(".css") ||
							 extension.equals(".html") ||
							 extension.equals(".xml") ||
							 extension.equals(".xsl"))
					{
						imageView.setImageResource(R.drawable.liofimagemarkupfile);
					
					}
					else if (extension.equals(".odf") ||
							 extension.equals(".odb") ||
							 extension.equals(".odg") ||
							 extension.equals(".ods") ||
							 extension.equals(".odt") ||
							 extension.equals(".odg") ||
							 extension.equals(".oth") ||
							 extension.equals(".otp") ||
							 extension.equals(".ots") ||
							 extension.equals(".ott"))
					{
						imageView.setImageResource(R.drawable.liofimageopenofficefile);
					
					}
					else if (extension.equals(".pdf") ||
							 extension.equals(".ps") ||
							 extension.equals(".eps"))
					{
						imageView.setImageResource(R.drawable.liofimagepdffile);
					
					}
					else if (extension.equals(".7z") ||
							 extension.equals(".ace") ||
							 extension.equals(".arj") ||
							 extension.equals(".bzip2") ||
							 extension.equals(".gz") ||
							 extension.equals(".gzip") ||
							 extension.equals(".jar") ||
							 extension.equals(".rar") ||
							 extension.equals(".tar") ||
							 extension.equals(".tgz") ||
							 extension.equals(".zip"))
					{
						imageView.setImageResource(R.drawable.liofimagearchivefile);
					
					}
					else if (extension.equals(".csv") ||
							 extension.equals(".rtf") ||
							 extension.equals(".txt"))
					{
						imageView.setImageResource(R.drawable.liofimagetextfile);
					
					}
					else if (extension.equals(".dat") ||
							 extension.equals(".dbf") ||
							 extension.equals(".db") ||
							 extension.equals(".db3") ||
							 extension.equals(".json") ||
							 extension.equals(".sdb3") ||
							 extension.equals(".sql"))
					{
						imageView.setImageResource(R.drawable.liofimagedatabasefile);
					
					}
					else if (extension.equals(".bin") ||
							 extension.equals(".cue") ||
							 extension.equals(".daa") ||
							 extension.equals(".dmg") ||
							 extension.equals(".img") ||
							 extension.equals(".iso") ||
							 extension.equals(".mdf") ||
							 extension.equals(".nrg"))
					{
						imageView.setImageResource(R.drawable.liofimagediscimagefile);
					
					}
					else if (extension.equals(".crc") ||
							 extension.equals(".md5") ||
							 extension.equals(".sfv") ||
							 extension.equals(".sha") ||
							 extension.equals(".sha1") ||
							 extension.equals(".sha256"))
					{
						imageView.setImageResource(R.drawable.liofimagechecksumfile);
					
					}
					else if (extension.equals(".c") ||
							 extension.equals(".cs") ||
							 extension.equals(".cpp") ||
							 extension.equals(".h") ||
							 extension.equals(".java") ||
							 extension.equals(".js") ||
							 extension.equals(".pas") ||
							 extension.equals(".php") ||
							 extension.equals(".pl") ||
							 extension.equals(".py") ||
							 extension.equals(".qt") ||
							 extension.equals(".rb"))
					{
						imageView.setImageResource(R.drawable.liofimagecodefile);
					
					}
					else if (extension.equals(".eot") ||
							 extension.equals(".fon") ||
							 extension.equals(".otf") ||
							 extension.equals(".ttf") ||
							 extension.equals(".woff"))
					{
						imageView.setImageResource(R.drawable.liofimagefontfile);
					
					}
					else
					{
			        	imageView.setImageResource(R.drawable.liofimageunknownfile);
			        }		        
		        
		        	// Sizes at or above CommonClass.MegaByte print as MB, those from KiloByte up
		        	// as kB, both with two decimals; String.format uses the default locale, so the
		        	// decimal mark may be a comma.
		        	float len = objectItem.length();
			        String length;
			        
			        if (len >= CommonClass.MegaByte)
		        	{
			        	length = String.format("%.2f", len / CommonClass.MegaByte) + " MB";
		        		textViewSize.setText(length);
		        	}
		        	else
		        	{
		        		if (len >= CommonClass.KiloByte && len < CommonClass.MegaByte)
			        	{
			        		length = String.format("%.2f", len / CommonClass.KiloByte) + " kB";
			        		textViewSize.setText(length);
			        	}
		        		else
			        	{
		        			if (len < CommonClass.KiloByte)
			        		{
		        				// Below one KiloByte the byte count is rounded and printed without
		        				// decimals.
		        				length = String.valueOf(Math.round(len)) + " B";
		    	        		textViewSize.setText(length);
			        		}
			        	}
		        	}
		        	textViewSize.setVisibility(View.VISIBLE);
			        
			        // Any path containing ".." gets no date.
			        if (objectItem.getAbsolutePath().contains("..") == false)
			        {
			        	// Pattern gives the last-modified time with a 24-hour hour and no leading
			        	// zero on it.
			        	textViewDate.setText(new SimpleDateFormat("yyyy-MM-dd H:mm").format(new Date(objectItem.lastModified())));
			        	textViewDate.setVisibility(View.VISIBLE);
			        }
			        else
			        {
			        	textViewDate.setText("");
			        	textViewDate.setVisibility(View.GONE);
			        }
		        }
		        else if(objectItem.isDirectory())
		        {
		        	String encDirPath = Crypt4AllLite.settings.getString("txtEncDir", "").trim();
					String decDirPath = Crypt4AllLite.settings.getString("txtDecDir", "").trim();
					
					File encDir = new File(encDirPath);
					File decDir = new File(decDirPath);
					
					Boolean sameDirSource = Crypt4AllLite.settings.getBoolean("cbSameDir", false);
					
					// Highlighted icon for a folder in both roles: with the same-directory setting
					// on, being the encryption folder is enough; with it off, it must be both
					// folders. The decryption and encryption icons apply only with the setting
					// off, so with it on a decryption-only folder shows the plain icon.
					if ((sameDirSource == true && encDir.exists() && encDir.equals(objectItem))
							|| (sameDirSource == false && encDir.exists() && decDir.exists() && encDir.equals(objectItem) && decDir.equals(objectItem)))
					{
						imageView.setImageResource(R.drawable.liofimagehighlightedfolder);
					}
					else
					{
						if (sameDirSource == false && decDir.exists() && decDir.equals(objectItem))
						{
							imageView.setImageResource(R.drawable.liofimagedecfolder);
						}
						else
						{
							if (sameDirSource == false && encDir.exists() && encDir.equals(objectItem))
							{
								imageView.setImageResource(R.drawable.liofimageencfolder);
							}
							else
							{
								imageView.setImageResource(R.drawable.liofimagefolder);
							}
						}
					}
		        	
		        	textViewSize.setText("");
					textViewSize.setVisibility(View.GONE);
					
		        	textViewDate.setText("");
					textViewDate.setVisibility(View.GONE);
		        }
		        else
		        {
		        	// Entries that are neither file nor directory, such as ones removed since
		        	// listing, hide both size and date.
		        	textViewSize.setText("");
					textViewSize.setVisibility(View.GONE);
					
		        	textViewDate.setText("");
					textViewDate.setVisibility(View.GONE);
		        }
		    } catch (Exception e) {
	    		CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
	    	}
		
		    return view;
	    }
	}
	
	/**
	 * Wipes one file on a worker thread while the shared spinner is shown, then refreshes the list
	 * and reports success by whether the file still exists.
	 */
	class SecureEraseFileAsync extends AsyncTask<String, Integer, Integer>
	{
		String filename = "";
		
		public SecureEraseFileAsync()
		{
			// Runs on the thread that creates the task, here the dialog click handler on the UI
			// thread; spinner style means the progress and max values draw no bar.
			progressBar.setCancelable(false);
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar.setCanceledOnTouchOutside(false);
			progressBar.setMessage(getString(R.string.please_wait_file));
			progressBar.setProgress(0);
			progressBar.setMax(100);		
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.show();
		}
		
		@Override
		protected Integer doInBackground(String... filename) {
			// Stays -1 when the path is empty or an exception is thrown before ZeroFile returns.
			int result = -1;
			try
			{
				// Kept in a field so onPostExecute, which does not get the argument, can check the
				// same path.
				this.filename = filename[0];
				
				if (this.filename.length() > 0)
				{
			        result = nativeLib.ZeroFile(this.filename);
			        
					mediaScanner = new SingleMediaScanner(getApplicationContext(), new File(this.filename));
					mediaScanner = null;
				}
			}
			catch (Exception e)
			{
				CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
			}

		    return result;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread after doInBackground; the message depends only on whether the
			// file is gone, not on the returned result.
			super.onPostExecute(result);
			if (progressBar.isShowing())
				progressBar.dismiss();
			// Refreshes first so the list no longer shows the file before the toast appears.
			refreshList(-1);
			File file = new File(filename);
			String message = "";
			
			if (file.exists())
				message = getString(R.string.message_deletefilefailure);
			else
				message = getString(R.string.message_deletefilesuccess) + ":" + "\n" + file.getName();
			
			CommonClass.showToastMessage(getApplicationContext(), message);
		}
	}
}
