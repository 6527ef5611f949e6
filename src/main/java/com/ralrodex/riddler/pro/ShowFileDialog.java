/*
 * Lets the user pick a file or a directory, or name a file to save, starting from external storage
 * or a "root" extra. onCreate reads mode, picker type, icons, extensions, lock flag and title from
 * the Intent, then lists the start directory. listDirectory rebuilds the list for one directory,
 * and onItemClick navigates into directories and records the choice in selectedPath and the name
 * field. OK returns the path in the "filename" extra, plus "caller" when given, while cancel and
 * back return an empty filename with RESULT_CANCELED.
 */
package com.ralrodex.riddler.pro;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.Spanned;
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
import com.ralrodex.ads.AdActivityBase;
import com.ralrodex.ads.AdManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.StringTokenizer;

public class ShowFileDialog extends AdActivityBase implements OnClickListener,OnItemClickListener {
	Button okButton = null;
	Button cancelButton = null;
	ListView fileList = null;
	String caller="";
	TextView currentDirView = null;
	EditText fileNameField = null;
	String lastSelection = "";
	/**
	 * requestCode starts with this value and is replaced by the "requestcode" extra, which is then
	 * passed to setResult as the result code on OK.
	 */
	int defaultResultCode = RESULT_CANCELED;
	int requestCode = defaultResultCode;
	/**
	 * Set by any non-empty "locked" extra; hides the ".." row at rootDir so the list cannot climb
	 * above the start directory.
	 */
	boolean locked = false;
	
	int defaultFileIcon = R.drawable.gearicon;
	int defaultDirIcon = R.drawable.diricon;
	int fileIcon = defaultFileIcon;
	int dirIcon = defaultDirIcon;
	// 0 = files, 1 = directories
	int pickerType=0;
	// 0 = open, 1 = save
	int mode = 0;
	String[] extensions = null;
	String selectedPath = "";
	String saveTitle= "Save";
	String loadTitle= "Load";
	TextView backButton;
	

	public void setupAds() {
		setAdmobBannerIds(getResources().getStringArray(R.array.admob_banners));
		setAdmobInterstitialIds(getResources().getStringArray(R.array.admob_interstitials));
		setInterstitialUrl(getResources().getString(R.string.ralrodex_interstitial));
		setHouseBannerUrl(getResources().getString(R.string.ralrodex_banner));		
		setBannerContainerId(R.id.adContainer1);		
		loadBannerAds();
		loadInterstitialAds();
	}
	
	/**
	 * Directory being listed; save mode builds the returned path from it.
	 */
	File currentDir=null;		       
	File rootDir=null;
	/**
	 * Replaces the adapter with the directory's contents. A ".." row to the parent comes first
	 * unless there is no parent, or the lock applies at rootDir. Directories always appear; files
	 * appear only when pickerType is 0 and matchesExtension accepts them. If listFiles returns
	 * null, only the ".." row remains.
	 */
	public void listDirectory(BackupEntry backupEntry)
	{
		ArrayList<Object> entries = new ArrayList<Object>();
				
		File[] files = backupEntry.getFile().listFiles();		
		currentDir = backupEntry.getFile();
		
		if( backupEntry.getFile().isDirectory() ) currentDirView.setText(backupEntry.getFile().getPath());

		if( backupEntry.getFile().getParentFile()!=null ) {
			// In locked mode the starting directory gets no ".." row.
			if( locked==true && backupEntry.getFile().equals(rootDir) )
			{
				// nothing to do here...
			}
			else
			{
				BackupEntry bentry = new BackupEntry("..",backupEntry.getFile().getParentFile(),dirIcon);
				entries.add(bentry);
			}
		}
		if( files!=null )
		{
			// Directories sort before files, and entries of the same kind sort by name ignoring
			// case, so a directory "b" precedes a file "A.txt", and "a.txt" precedes "B.txt".
			Arrays.sort(files,new Comparator() {

				public int compareFiles(File object1, File object2) {									
					if( object1.isDirectory() && object2.isFile() ) return -1;
					if( object2.isDirectory() && object1.isFile() ) return 1;																				
					return object1.getName().compareToIgnoreCase(object2.getName());
				}			
				@Override
				public int compare(Object lhs, Object rhs) {					
					return this.compareFiles((File)lhs, (File)rhs);
				}
			});
			
			for( int i=0; i<files.length; i++ )
			{
				BackupEntry bentry = null;
				
				if( files[i].isDirectory() )
				{
					bentry = new BackupEntry(files[i].getName(), files[i],dirIcon);
					
				} else {
					if( pickerType==0 && this.matchesExtension(files[i].getName()) ) {
						bentry = new BackupEntry(files[i].getName(), files[i],fileIcon);							
					} else {
						continue;
					}
				}
				entries.add(bentry);
			}
		}
		FileListAdapter adapter = new FileListAdapter(getApplicationContext(),R.layout.simpleitem,entries);
		fileList.setAdapter(adapter);
	}
	
	/**
	 * Shows an interstitial when the user is not premium and isSameDevice() is false, then returns
	 * an empty "filename" with RESULT_CANCELED.
	 */
	public void cancelPicker()
	{
		if( !RiddlerHelper.isPremium(this) && !AdManager.isSameDevice() ) {
			showInterstitial();
		}
		
        Intent resultIntent = new Intent();
        resultIntent.putExtra("filename", "");
        setResult(defaultResultCode,resultIntent);
        finish();		
	}
		
	/**
	 * Splits on commas, e.g. "bak,db" gives ["bak","db"]. StringTokenizer skips empty tokens, so
	 * "," yields an empty array that matches no file, whereas a null array (no extra) matches
	 * every file.
	 */
	public void parseExtensions(String exts)
	{
		 StringTokenizer st = new StringTokenizer(exts,",");
		 try {
			 this.extensions = new String[st.countTokens()];
			 int i=0;
			 while( st.hasMoreTokens() )
			 {
				 this.extensions[i++] = st.nextToken();
			 }
		 } catch( Exception e ) {
			 this.extensions = null;
		 }
	}
	
	public boolean matchesExtension( String filename )
	{
		if( this.extensions==null ) return true;
		for( int i=0; i<this.extensions.length; i++ )
		{
			// Plain suffix test with no dot implied: "db" matches "x.db" and also "xdb".
			if( filename.endsWith(this.extensions[i]) ) return true;
		}
		return false;
	}
	
	@Override
	public void onBackPressed()
	{
		selectedPath="";
		cancelPicker();
	}
	
	@Override
	public void onClick(View view) {	
		if( view==okButton )
		{
			 Intent resultIntent = new Intent();
			 // Open mode returns the absolute path set in onItemClick, or "" if nothing was
			 // picked; save mode joins currentDir with the typed name.
			 if( mode==0 ) {
				 resultIntent.putExtra("filename", selectedPath);				 
				 if( !caller.equals("") ) {					 
					 resultIntent.putExtra("caller", caller);
				 }
			 } else {
				 resultIntent.putExtra("filename", currentDir.getAbsolutePath()+"/"+fileNameField.getText());				 
				 if( !caller.equals("") ) {
					 resultIntent.putExtra("caller", caller);
				 }
			 }
			 setResult(requestCode,resultIntent);
			 finish();
		}
		else
		if( view==cancelButton || view==backButton)
		{
			cancelPicker();
		}
	}
	
	@Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.showfiledialog);
        
        setupAds();
        
        Typeface typeface = RiddlerHelper.loadTypeface(this,"fonts/cd.ttf");
        TextView tv1 = (TextView) findViewById(R.id.tv1);
        tv1.setTypeface(typeface);
        
		backButton = (TextView)findViewById(R.id.backbutton);
		backButton.setOnClickListener(this);
		backButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		backButton.setTypeface(typeface);    
        
    	// Each extra falls back to a default; "root" is used only if it exists and is a directory,
    	// otherwise listing starts at external storage.
    	requestCode = getIntent().getIntExtra("requestcode", defaultResultCode);    
    	mode = getIntent().getIntExtra("mode", 0);
    	fileIcon = getIntent().getIntExtra("file_icon", defaultFileIcon);
    	dirIcon = getIntent().getIntExtra("dir_icon", defaultDirIcon);
    	pickerType = getIntent().getIntExtra("type", 0);
    	caller = getIntent().getStringExtra("caller");
    	if( caller==null ) caller = "";
    	currentDir = Environment.getExternalStorageDirectory();
    	String _locked = getIntent().getStringExtra("locked");
    	if( _locked!=null ) {
    		if( !_locked.equals("") ) {
    			locked = true;
    		}
    	}
    	String root = getIntent().getStringExtra("root");
    	if( root!=null )
    	{
    		File newCurrentDir = new File(root);
    		if( newCurrentDir.exists() && newCurrentDir.isDirectory() ) {
    			currentDir = newCurrentDir;
    		}
    	}    	
    	String title = getIntent().getStringExtra("title");    	    	
    	if( title==null )
    	{
    		if( mode==0 ) title=loadTitle; else title=saveTitle; 
    	}
    	TextView tvTitle = (TextView)findViewById(R.id.fileDialogTitle);
    	tvTitle.setText(title);
    	tvTitle.setTypeface(typeface);
    	
    	String exts = getIntent().getStringExtra("extensions");
    	if( exts!=null )
    	{
    		this.parseExtensions(exts);
    	}
    	fileNameField = (EditText)findViewById(R.id.filename);    	
    	fileNameField.setTypeface(typeface);
    	String predefinedFileName = getIntent().getStringExtra("filename");
    	if( mode==1 ) fileNameField.setCursorVisible(true);    	
    	if( mode==1 && predefinedFileName!=null )
    	{
    		fileNameField.setText(predefinedFileName);    		
    	}   
    	// Removing the key listener leaves the field display-only, filled by file clicks.
    	if( mode==0 ) {
    		fileNameField.setKeyListener(null);
    		fileNameField.setKeyListener(null);
    	}
    	if( mode==1 ) {
    		InputFilter[] filters = new InputFilter[1];
    		// Rejects a whole insertion if any character is not a letter, digit, '.', '_' or '-':
    		// returning "" drops it, null keeps it. Pasting "a b" inserts nothing, while typing it
    		// key by key drops only the space.
    		filters[0] = new InputFilter() {
    		       @Override
    		       public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    		           if( end > start ) {
    		               for( int index = start; index < end; index++ ) {
    		            	   if( !Character.isLetterOrDigit(source.charAt(index)) && 
    		            		   source.charAt(index)!='.' && source.charAt(index)!='_' && source.charAt(index)!='-' ) {
    		            		   return "";    		 
    		            	   }
    		               }
    		           }
    		           return null;
    		       }
    		};
    		fileNameField.setFilters(filters);
    	}
    	currentDirView = (TextView)findViewById(R.id.actdir);
    	currentDirView.setTypeface(typeface);

    	fileList = (ListView)findViewById(R.id.fileslist);
    	fileList.setOnItemClickListener(this);

    	okButton = (Button)findViewById(R.id.ok);
    	okButton.setOnClickListener(this);
    	okButton.setTypeface(typeface);
    	cancelButton = (Button)findViewById(R.id.cancel);
    	cancelButton.setOnClickListener(this);
    	cancelButton.setTypeface(typeface);
    	    	
    	// Taken after the "root" override, so the lock boundary is the real starting directory.
    	rootDir = currentDir;
    	this.listDirectory(new BackupEntry(currentDir.getName(),currentDir,this.dirIcon));			    	
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Any directory, including "..", is opened first; in directory mode it also becomes the
		// selection, while in file mode only a file click sets the name and path.
		BackupEntry backupEntry = (BackupEntry) ((FileListAdapter)fileList.getAdapter()).getItem(position);		
		if( backupEntry.getFile().isDirectory() ) {
			listDirectory(backupEntry);
		}
		if( pickerType==1 )
		{
			if( backupEntry.getFile().isDirectory() ) {
				fileNameField.setText(backupEntry.getFile().getAbsolutePath());
				selectedPath = backupEntry.getFile().getAbsolutePath();
			} 
		}
		else
		if( pickerType==0 )
		{
			if( backupEntry.getFile().isFile() ) {
				fileNameField.setText(backupEntry.getFile().getName());
				selectedPath = backupEntry.getFile().getAbsolutePath();
			}			
		}
	}	
    
	@Override
	public void onInterstitialFinished() { }

	@Override
	public void onStart() {
		super.onStart();
		
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStart(this);
		RiddlerHelper.ensureLogin(this);	
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStop(this);	
	}
}
