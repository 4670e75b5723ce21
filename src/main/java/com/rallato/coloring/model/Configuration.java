/*
 * Keeps the app's settings in the default SharedPreferences and holds a copy of most of them in
 * fields, so getters read memory rather than storage. getInstance creates the single object with
 * the first caller's context, and init reads the asset flag from resources before reload fills
 * every cached field. Each setter updates its field first and then commits that one key.
 * writeValue, readValue and the version pair skip the cache and go straight to preferences.
 */
package com.rallato.coloring.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.rallato.coloring.R;
import com.rallato.coloring.view.ColoringImageView.ColoringMode;

/**
 * Group general configuration
 */
public class Configuration {

	private static Configuration instance = null;
	Context mContext = null;
	SharedPreferences mPref = null;
	
	/**
	 * The context from the first call is stored for the life of the process, and later calls
	 * ignore their argument. The second null check inside the lock stops two threads that both saw
	 * null from each building an instance.
	 */
	public static Configuration getInstance(Context context){
		if (instance == null){
			synchronized (Configuration.class) {
				if (instance == null) {
					instance = new Configuration();
					instance.init(context);	
				}
			}			
		}
		return instance;
	}
	
	private boolean mInAsset;
	private void init(Context context) {
		mContext = context;
		// This flag comes only from resources, never from preferences, so reload leaves it
		// unchanged.
		mInAsset = context.getResources().getBoolean(R.bool.is_in_asset);
		mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		reload();
	}
	
	public boolean isInAsset(){
		return mInAsset;
	}

	/**
	 * Overwrites every cached field with its stored value, or the default when the key is absent.
	 */
	public void reload() {
		// Each default here matches the field's initializer where one exists, so a key that was
		// never written gives the same value before and after reload.
		mSearchTerm = mPref.getString(SEARCH_TERM, "android");
		mCurrentBookId = mPref.getString(BOOK_ID, "");
		mCurrentPageId = mPref.getString(PAGE_ID, "");
		mCurrentColor = mPref.getInt(CURRENT_COLOR, 0xffff0000);
		mCurrentBrushId = mPref.getInt(CURRENT_BRUSH_ID, 0);
		mCurrentCompositeId = mPref.getInt(CURRENT_COMPOSITE_ID, 22);
		mPin = mPref.getBoolean(PIN, true);
		mRecentColor1  = mPref.getInt(RECENT_COLOR_1, 0xff888888);
		mRecentColor2  = mPref.getInt(RECENT_COLOR_2, 0xff00ffff);
		mRecentColor3  = mPref.getInt(RECENT_COLOR_3, 0xffff00ff);
		mRecentColor4  = mPref.getInt(RECENT_COLOR_4, 0xffcccccc);
		mSoundOn  = mPref.getBoolean(SOUND_ON, true);
		mColoringModeDetector = mPref.getBoolean(COLORING_MODE_DETECTOR, true);
		
		// The mode is stored as the int from getValue and rebuilt through ColoringMode.create,
		// with 0 used when nothing was saved.
		mColoringMode = ColoringMode.create(mPref.getInt(COLORING_MODE, 0));
	}

	private boolean mColoringModeDetector;
	public boolean isColoringModeDetector(){
		return mColoringModeDetector;
	}
	
	public static final String SOUND_ON = "sound_on";
	/**
	 * This field changes only when reload runs, so a value written to preferences under SOUND_ON
	 * is seen only after the next reload.
	 */
	private boolean mSoundOn;
	public boolean isSoundOn(){
		return mSoundOn;
	}
	
	private static final String PIN = "_pin";
	private boolean mPin;
	/**
	 * commit writes to storage synchronously and returns whether the write worked, but that result
	 * is ignored, so the cached field keeps the new value even if the write failed.
	 */
	public void setPin(boolean pin){
		this.mPin = pin;
		Editor editor = mPref.edit();
		editor.putBoolean(PIN, pin);			
		editor.commit();
	}
	public final boolean getPin(){
		return mPin;
	}
	
	private static final String SEARCH_TERM = "_st";
	private String mSearchTerm;
	public String getSearchTerm(){
		return mSearchTerm;
	}
	
	private static final String CURRENT_BRUSH_ID = "_cbid";
	private int mCurrentBrushId = 0;
	public void setCurrentBrushId(int currentId){
		this.mCurrentBrushId = currentId;
		Editor editor = mPref.edit();
		editor.putInt(CURRENT_BRUSH_ID, currentId);			
		editor.commit();
	}
	public final int getCurrentBrushId(){
		return mCurrentBrushId;
	}
	
	private static final String CURRENT_COMPOSITE_ID = "_ccid";
	private int mCurrentCompositeId = 22;
	public void setCurrentCompositeId(int currentId){
		this.mCurrentCompositeId = currentId;
		Editor editor = mPref.edit();
		editor.putInt(CURRENT_COMPOSITE_ID, currentId);			
		editor.commit();
	}
	public final int getCurrentCompositeId(){
		return mCurrentCompositeId;
	}
	
	public void setSearchTerm(String st){
		this.mSearchTerm = st;
		Editor editor = mPref.edit();
		editor.putString(SEARCH_TERM, st);			
		editor.commit();
	}
	
	private static final String BOOK_ID = "_book_id";
	private String mCurrentBookId;
	public void setCurrentBookId(String currentBookId){
		this.mCurrentBookId = currentBookId;
		Editor editor = mPref.edit();
		editor.putString(BOOK_ID, currentBookId);			
		editor.commit();
	}
	public final String getCurrentBookId(){
		return mCurrentBookId;
	}
	
	private static final String PAGE_ID = "_page_id";
	private String mCurrentPageId;
	public void setCurrentPageId(String currentPageId){
		this.mCurrentPageId = currentPageId;
		Editor editor = mPref.edit();
		editor.putString(PAGE_ID, currentPageId);			
		editor.commit();
	}
	public final String getCurrentPageId(){
		return mCurrentPageId;
	}
	
	private static final String CURRENT_COLOR = "_color";
	private int mCurrentColor = 0xffff0000;
	public void setCurrentColor(int color){
		this.mCurrentColor = color;
		Editor editor = mPref.edit();
		editor.putInt(CURRENT_COLOR, color);		
		editor.commit();
	}
	public int getCurrentColor(){
		return mCurrentColor;
	}
	
	/**
	 * The mode is stored under "_brush", a separate key from CURRENT_BRUSH_ID ("_cbid"), so the
	 * mode and the brush id are kept apart.
	 */
	private static final String COLORING_MODE = "_brush";
	private ColoringMode mColoringMode;
	public void setColoringMode(ColoringMode mode){
		mColoringMode = mode;
		
		Editor editor = mPref.edit();
		editor.putInt(COLORING_MODE, mode.getValue());		
		editor.commit();
	}	
	
	private static final String COLORING_MODE_DETECTOR = "coloring_mode_detector";
	
	public ColoringMode getColoringMode(){
		return mColoringMode;
	}
	
	
	private static final String RECENT_COLOR_1 = "_rcolor1";
	private static final String RECENT_COLOR_2 = "_rcolor2";
	private static final String RECENT_COLOR_3 = "_rcolor3";
	private static final String RECENT_COLOR_4 = "_rcolor4";
	private int mRecentColor1 = 0xff888888;
	private int mRecentColor2 = 0xff00ffff;
	private int mRecentColor3 = 0xffff00ff;
	private int mRecentColor4 = 0xffcccccc;	
	
	/**
	 * The list works as a queue of four, newest first. From A,B,C,D, adding E gives E,A,B,C and
	 * drops D. Colors already in the list are not removed first, so adding A gives A,A,B,C. All
	 * four keys go out in one commit.
	 */
	public void addRecentColor(int color){
		mRecentColor4 = mRecentColor3;
		mRecentColor3 = mRecentColor2;
		mRecentColor2 = mRecentColor1;
		mRecentColor1 = color;
		
		Editor editor = mPref.edit();
		editor.putInt(RECENT_COLOR_1, mRecentColor1);	
		editor.putInt(RECENT_COLOR_2, mRecentColor2);	
		editor.putInt(RECENT_COLOR_3, mRecentColor3);	
		editor.putInt(RECENT_COLOR_4, mRecentColor4);	
		editor.commit();
	}
	
	public int getRecentColor1(){
		return mRecentColor1;
	}
	public int getRecentColor2(){
		return mRecentColor2;
	}
	public int getRecentColor3(){
		return mRecentColor3;
	}
	public int getRecentColor4(){
		return mRecentColor4;
	}

	/**
	 * These two touch no cached field. readValue returns 0 for a missing key, and getInt throws
	 * ClassCastException if the key holds a value of another type.
	 */
	public void writeValue(String key, int value) {
		Editor editor = mPref.edit();
		editor.putInt(key, value);			
		editor.commit();
	}
	public int readValue(String key){
		return mPref.getInt(key, 0);
	}
	
	private static final String VERSION = "_v";
	/**
	 * This reads storage on every call and gives an empty string when no version was ever written.
	 */
	public String getLastVersion(){
		return mPref.getString(VERSION, "");
	}
	public void setLastVersion(String v){
		Editor editor = mPref.edit();
		editor.putString(VERSION, v);
		editor.commit();
	}
	
	
}
