/*
 * Lets the user pick a file to load, or a directory and name to save under, and returns the choice
 * to the starting activity as a "filename" extra. onCreate reads the intent extras (mode, type,
 * icons, extensions, root, locked, title, filename), sets up the views and lists the starting
 * directory. populateList rebuilds the list for a directory and updates currentDir. onItemClick
 * either opens a directory or records the choice in selectedPath and the name field. onClick turns
 * that state into the result: load mode returns selectedPath, save mode joins currentDir with the
 * typed name, and cancel or back returns an empty name.
 */
package com.ralrodex.riddler;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.ralrodex.admanager.AdHelper;
import com.ralrodex.admanager.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

public class ShowFileDialog extends BaseActivity implements OnClickListener,
		OnItemClickListener {

	Button confirmButton = null;
	Button cancel = null;
	ListView fileList = null;
	String caller = "";
	TextView pathView = null;
	EditText fileNameInput = null;
	String selectedName = "";
	/**
	 * Result code for cancelling; requestCode starts from it and is replaced in onCreate by the
	 * "requestcode" extra, which onClick sends back as the result code on confirm.
	 */
	int defaultResult = RESULT_CANCELED;
	int requestCode = defaultResult;
	/**
	 * Set in onCreate when the "locked" extra is present and non-empty; it stops populateList from
	 * offering a ".." entry out of rootDir.
	 */
	boolean rootLocked = false;
	int defaultFileIcon = R.drawable.background_category_bottom;
	int defaultDirIcon = R.drawable.category_bottom;
	int fileIcon = defaultFileIcon;
	int dirIcon = defaultDirIcon;
	TextView backView;
	/**
	 * With 0, directories and files that pass the extension filter are listed, and a file is what
	 * gets selected; with 1, only directories are listed and selected.
	 */
	int fileType = 0;
	/**
	 * In load mode the name field is read-only and confirm returns selectedPath; in save mode
	 * confirm builds the path from currentDir and the typed name.
	 */
	int mode = 0; // 0==load, 1==save
	/**
	 * Null lets every file through; parseExtensions fills it from the comma-separated "extensions"
	 * extra.
	 */
	String[] extensions = null; // filter
	String selectedPath = "";
	String saveTitle = "Save";
	String loadTitle = "Load";
	/**
	 * The directory now listed; populateList sets it and save mode builds its result from it.
	 */
	File currentDir = null;
	/**
	 * The first directory listed, compared in populateList to hide the ".." entry when rootLocked
	 * is set.
	 */
	File rootDir = null;

	/**
	 * Passes the ad-network identifiers from resources to BaseActivity, then sets up and starts
	 * the ads; onCreate calls it right after setContentView.
	 */
	public void setupViews(){
		
	  this.setAdmobIds(this.getResources().getStringArray(R.array.admob_ids));
	  this.setCustomAdNetworkObjects(this.getResources().getStringArray(R.array.custom_ad_network_objects));
	  this.setQubitApiToken(this.getResources().getString(R.string.qubit_api_token));
	  this.setPollfishOrderId(this.getResources().getString(R.string.pollfish_order_id));
	  this.setLogoViewId(R.id.logo_house);
	  this.setupAds();
	  this.startAds();
	  
	}
	
	/**
	 * Makes the given directory currentDir and gives the list a new adapter for it. A ".." entry
	 * to the parent comes first, then the children sorted by FileNameComparator; directories are
	 * always listed, files only when fileType is 0 and matchesExtension accepts the name.
	 */
	public void populateList(FileItem path) {

		ArrayList<FileItem> items = new ArrayList<FileItem>();
		File[] list = null;
		// listFiles returns null for a non-directory or an unreadable one, and the list then holds
		// at most the ".." entry.
		list = path.getFile().listFiles();
		currentDir = path.getFile();

		if (path.getFile().isDirectory() == true) {
			pathView.setText(path.getFile().getPath());
		}

		// The filesystem root has no parent, so no ".." is offered there.
		if (path.getFile().getParentFile() != null){
			// With rootLocked, the starting folder gets no parent entry.
			if (!rootLocked || !path.getFile().equals(rootDir)){
				items.add(new FileItem("..", path.getFile().getParentFile(), dirIcon));
			}
		}
		
		if (list != null) {
			Arrays.sort(list, new FileNameComparator(this));
			for (int i = 0; i < list.length; i++) {
				if (list[i].isDirectory() == true) {
					items.add(new FileItem(list[i].getName(), list[i], dirIcon));
				} else {
					// With fileType 1 every plain file is skipped, so only directories can be
					// picked.
					if (fileType == 0) {
						if (matchesExtension(list[i].getName())) {
							items.add(new FileItem(list[i].getName(), list[i],
									fileIcon));
						}
					}
				}
			}
		}

		FileAdapter adapter = new FileAdapter(this.getApplicationContext(),
				R.layout.fileitem, items);
		fileList.setAdapter(adapter);
	}

	/**
	 * A directory tap relists first; the type check then decides whether the tap also counts as
	 * the choice. With type 1 a directory's absolute path is stored and shown; with type 0 only a
	 * file tap is stored, and the field shows just its name.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileItem selectedItem = (FileItem) ((FileAdapter) fileList.getAdapter())
				.getItem(position);
		if (selectedItem.getFile().isDirectory() == true) {
			populateList(selectedItem);
		}

		if (fileType == 1) {
			if (selectedItem.getFile().isDirectory() == true) {
				fileNameInput.setText(selectedItem.getFile().getAbsolutePath());
				selectedPath = selectedItem.getFile().getAbsolutePath();
			}
		} else if (fileType == 0) {
			if (selectedItem.getFile().isFile() == true) {
				fileNameInput.setText(selectedItem.getFile().getName());
				selectedPath = selectedItem.getFile().getAbsolutePath();
			}
		}
	}

	/**
	 * Returns RESULT_CANCELED with an empty "filename", which ShowLoginBox treats as no choice; an
	 * ad is shown first unless either ad-free check is true.
	 */
	public void cancelAndFinish() {
		// show ads
		if (!AppHelper.isAdFreePurchased(this) && !AdHelper.isAdFree()) {
			showAd();
		}

		Intent i = new Intent();
		i.putExtra("filename", "");
		setResult(defaultResult, i);
		finish();
	}

	/**
	 * Splits on commas, so ".txt,.csv" gives {".txt", ".csv"}; StringTokenizer drops empty pieces,
	 * so ".txt,,.csv" also gives two entries. An empty string gives a zero-length array, and
	 * matchesExtension then rejects every file.
	 */
	public void parseExtensions(String input) {

		StringTokenizer st = new StringTokenizer(input, ",");
		try {
			extensions = new String[st.countTokens()];
			int index = 0;
			while (st.hasMoreTokens()) {
				extensions[index] = st.nextToken();
				index += 1;
			}
		} catch (Exception ex) {
			extensions = null;
		}

	}

	/**
	 * A plain, case-sensitive suffix test: with {".txt"}, "notes.txt" matches and "notes.TXT" does
	 * not.
	 */
	public boolean matchesExtension(String filename) {

		if (extensions != null) {
			for (int i = 0; i < extensions.length; i++) {
				if (filename.endsWith(extensions[i]) == true) {
					return true;
				}
			}
		} else {
			return true;
		}

		return false;
	}

	@Override
	public void onBackPressed() {
		selectedPath = "";
		cancelAndFinish();
	}

	@Override
	public void onClick(View v) {
		// In load mode the result is what onItemClick last stored, or empty if nothing was picked;
		// in save mode, currentDir /sdcard/data and typed "a.txt" give "/sdcard/data/a.txt".
		if (v == confirmButton) {

			Intent i = new Intent();
			if (mode == 0) {
				i.putExtra("filename", selectedPath);
				if(!this.caller.equals(""))
					i.putExtra("caller", this.caller);
			} else {
				i.putExtra("filename",
						currentDir.getAbsolutePath() + "/"
								+ fileNameInput.getText());
				if(!this.caller.equals(""))
					i.putExtra("caller", this.caller);
			}

			// The result code is the "requestcode" extra, or RESULT_CANCELED when it was not
			// given.
			setResult(requestCode, i);

			// show ads
			if (!AppHelper.isAdFreePurchased(this) && !AdHelper.isAdFree()) {
				showAd();
			}

			finish();

		} else if (v == cancel || v==backView) {
			cancelAndFinish();
		}

	}

	@Override
	protected void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_filedialog);
		setupViews();

		Typeface cd = AppHelper.getFont(this, "fonts/cd.ttf");

		TextView sdRailTextView = (TextView) findViewById(R.id.sd_textview);
		sdRailTextView.setTypeface(cd);
		
		// back button
		backView = (TextView)findViewById(R.id.back_label);
		
		backView.setOnClickListener(this);
		backView.setTypeface(cd);
		
		// get request code from intent
		requestCode = getIntent().getIntExtra("requestcode", defaultResult);
		mode = getIntent().getIntExtra("mode", 0);
		fileIcon = getIntent().getIntExtra("file_icon", defaultFileIcon);
		dirIcon = getIntent().getIntExtra("dir_icon", defaultDirIcon);
		fileType = getIntent().getIntExtra("type", 0);
		caller = getIntent().getStringExtra("caller");

		// A missing caller becomes empty, so the equals checks in onClick need no null test and
		// "caller" is only sent back when it was given.
		if (this.caller == null) {
			this.caller = "";
		}

		// The default start directory; the "root" extra replaces it only when it names an existing
		// directory.
		currentDir = Environment.getExternalStorageDirectory();

		String locked = getIntent().getStringExtra("locked");
		// A missing "locked" extra leaves rootLocked false.
		if (locked != null) {
			if (locked.equals("")) {
				rootLocked = false;
			} else {
				rootLocked = true;
			}
		}

		String root = getIntent().getStringExtra("root");
		if (root != null) {
			File rootFile = new File(root);
			if (rootFile.exists() && rootFile.isDirectory()) {
				currentDir = rootFile;
			}
		}

		String title = getIntent().getStringExtra("title");

		if (title == null) {
			if (mode == 0) {
				title = loadTitle;
			} else {
				title = saveTitle;
			}
		}

		TextView titleView = (TextView) findViewById(R.id.dialog_title);
		titleView.setText(title);
		titleView.setTypeface(cd);

		String extensions = getIntent().getStringExtra("extensions");
		if (extensions != null) {
			parseExtensions(extensions);
		}

		fileNameInput = ((EditText) findViewById(R.id.file_name));
		fileNameInput.setTypeface(cd);

		String default_name = getIntent().getStringExtra("filename");
		if (mode == 1 && default_name != null) {
			fileNameInput.setText(default_name);
		}

		// load
		if (mode == 0) {
			// Removing the key listener stops typing, so in load mode the field only shows the
			// picked name.
			fileNameInput.setKeyListener(null);
		}
		if (mode == 0) {
			fileNameInput.setKeyListener(null);
		}

		// save
		if (mode == 1) {
			// In save mode, typed names go through FileNameInputFilter.
			fileNameInput.setFilters(new InputFilter[] { new FileNameInputFilter(
					this) });
		}

		pathView = (TextView) this.findViewById(R.id.path_textview);
		pathView.setTypeface(cd);

		fileList = (ListView) this.findViewById(R.id.list_view);
		fileList.setOnItemClickListener(this);

		confirmButton = ((Button) findViewById(R.id.confirm_Button));
		confirmButton.setOnClickListener(this);
		confirmButton.setTypeface(cd);

		cancel = (Button) this.findViewById(R.id.cancel_Button);
		cancel.setOnClickListener(this);
		cancel.setTypeface(cd);

		// rootDir must be set before the first populateList, which compares against it, and
		// pathView and fileList must already be found because populateList writes to them.
		rootDir = currentDir;
		populateList(new FileItem(currentDir.getName(), currentDir, dirIcon));

	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onAdFinished() {
	}
}
