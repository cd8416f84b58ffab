/*
 * Base activity for the paid builds of a family of games: it closes itself if a subclass reports a
 * free build, guesses whether the user is in the EU, runs a cross-promotion grid of other games,
 * and loads a user-picked background image. Subclasses supply the store IDs, styling, view IDs and
 * click listener through the abstract getters, and must fill the crossProm view-ID arrays before
 * prepareMoreGamesLayout runs. The five crossProm_*_Random arrays are parallel, one entry per
 * game, and swapIcon is the only step here that reorders them, keeping each entry aligned across
 * all five. Background loading reads bounds, picks a sample size, decodes, may rotate, then stores
 * a screen-width copy in the external files directory whose Uri goes into mCustomBackgroundPath.
 */
package uk.co.zalnovik.aifbase_paid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import uk.co.zalnovik.basegameutils.GooglePlusGameActivity_3;
import uk.co.zalnovik.fireballUI.HelperAPIs;

public abstract class AIFBase_Paid extends GooglePlusGameActivity_3 implements Handler.Callback {

	/**
	 * Read by processMoreGamesIconClick for package lookups and installed checks, so it must be
	 * set before a cross-promotion click arrives.
	 */
	protected Activity mActivityContext;								// context reference to the main activity
	/**
	 * Created in onCreate with this activity as its callback, and removed in onDestroy.
	 */
	protected Handler mActivityHandler;									// handler to send messages to this activity's ui thread

	// messages
	protected static final int MESSAGE_SHOW_PRIVACY = 800;
	protected static final int MESSAGE_SHOW_INTERSTITIAL = 801;

	// dialogs
	protected static final int BASE_DIALOG_PRIVACY = 700;
	protected static final int BASE_DIALOG_PRIVACY_MUST_ACCEPT = 701;

	// definitions
	public abstract boolean	GetLargeAdsOk();
	public abstract String 	Get_AdmobBannerID();
	public abstract String 	Get_AppName();
	public abstract String 	Get_MoPubBannerID_Regular();
	public abstract String 	Get_MoPubBannerID_Large();
	public abstract String 	Get_InMobiBannerID();
	public abstract String 	Get_MoPubInterstitialID_GooglePlay();
	public abstract String 	Get_MoPubInterstitialID_Amazon();
	public abstract String 	Get_InMobiInterstitialID();
	public abstract String 	Get_MMTrackingID();
	public abstract String 	Get_Analytics_TrackingID();
	public abstract String 	Get_Analytics_SampleRate();
	public abstract int 	GetAIFNET_Default_Pop();
	public abstract int 	GetAIFNET_Default_StartPop();
	public abstract boolean IsVersionPaid();
	public boolean IsAmazonUnderground() {return false;}
	public abstract boolean DoPrivacyPolicy();
	public abstract int 	GetDialogBackground();
	public abstract int 	GetDialogStyle();
	public abstract Typeface GetFont();
	public abstract void HideActionBar();
	public abstract void ShowActionBar();
	public abstract boolean Get_ScreenTransitions();

	// cross promotion data
	protected int mTotalCrossPromAds = 12;		// total visible ads, the rest are for swapping in only
	/**
	 * View IDs of the tick marks for each visible slot; this array and the next three are indexed
	 * by slot and need at least mTotalCrossPromAds entries.
	 */
	protected int[] crossPromTick;
	protected int[] crossPromButtons;
	protected int[] crossPromText;
	protected int[] crossPromSlots;
	protected int[] crossProm_Images_Random = {uk.co.zalnovik.aifbase_paid.R.drawable.chess_256,uk.co.zalnovik.aifbase_paid.R.drawable.checkers_256,uk.co.zalnovik.aifbase_paid.R.drawable.backgammon_256,uk.co.zalnovik.aifbase_paid.R.drawable.fourinaline_256,uk.co.zalnovik.aifbase_paid.R.drawable.reversi_256, uk.co.zalnovik.aifbase_paid.R.drawable.solitaire_256,uk.co.zalnovik.aifbase_paid.R.drawable.moveit_256,uk.co.zalnovik.aifbase_paid.R.drawable.stickyblocks_256,uk.co.zalnovik.aifbase_paid.R.drawable.sudoku_256,uk.co.zalnovik.aifbase_paid.R.drawable.spades_256,uk.co.zalnovik.aifbase_paid.R.drawable.hearts_256,uk.co.zalnovik.aifbase_paid.R.drawable.ginrummy_256,uk.co.zalnovik.aifbase_paid.R.drawable.go_256,uk.co.zalnovik.aifbase_paid.R.drawable.euchre_256,uk.co.zalnovik.aifbase_paid.R.drawable.xox_256,uk.co.zalnovik.aifbase_paid.R.drawable.gomoku_256};
	protected String[] crossProm_Name_Random = {"Chess","Checkers","Backgammon","Four in a Line","Reversi","Solitaire","Move it!","Sticky Blocks","Sudoku","Spades","Hearts","Gin Rummy","Go","Euchre","Tic Tac Toe","Gomoku"};
	protected String[] crossProm_Package_Random = {"chess","checkers","backgammon","fial","rr","solitaire","moveit","stickyblocks","sudoku","spades","hearts","ginrummy","go","euchre","tictactoe","gomoku"};
	/**
	 * A positive value marks a game to push into a visible slot; prepareMoreGamesLayout fills it
	 * from getGameSpecificHardcodedPushes for games that are not installed.
	 */
	protected int[] crossProm_Special_Random = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	protected boolean[] crossProm_Installed_Random = {false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false};

	// user region data
	protected boolean mIsEUUser;
	private boolean mPrivacy_WarnedOnce = false;

	// custom background
	protected Uri mCustomBackgroundPath;
	protected Bitmap mCustomBackground = null;

	// screen data
	protected int[] mScreenSize = null;
	protected float mDensityScale = 1.0f;
	protected int mConfigScreenSize = 0;
	protected boolean mInLandscape = false;
	protected int mConfigDensity = DisplayMetrics.DENSITY_DEFAULT;

	// pseudo random numbers
	protected Random mRandy = new Random();

	// sub-class points here gives any game/app specific hard coded mappings from package name to default push kick
	public abstract int getGameSpecificHardcodedPushes(String PackageName);

	// sub-class points here to get a click operation on a cross promotion icon
	public abstract View.OnClickListener getOnClickListener();

	protected boolean allowCropping() {
		// True only from API 15 up to and not including API 21, and never on the Amazon build;
		// when true, loadBackgroundCustomImage skips its EXIF rotation.
		return ((HelperAPIs.getAndroidVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && (HelperAPIs.getAndroidVersion() < Build.VERSION_CODES.LOLLIPOP) && (!IsAmazonVersion()));
	}

	public AIFBase_Paid() {
		super();
	}

	public AIFBase_Paid(int requestedClients) {
		super(requestedClients);
	}

	protected void AfterOnCreate(boolean holdSplash) {

		// terminate if this isn't a paid version
		if (IsVersionPaid() != true) {
			Log.i("AI", "**** FREE VERSIONS SHOULDN'T BE USING THIS CLASS ****");
			finish();
		}

	}

	public void runAfterAIFNETConnect() {

	}
	
	public void saveSettings_Base(SharedPreferences.Editor editor) {
		
	}
	
	public void loadSettings_Base(SharedPreferences sets) {
		// The region is worked out again on every load and is not read from the saved settings.
		mIsEUUser = isInEU();
	}

	// needs to be called from child class; creates the handler for this activity's ui thread
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Messages sent to this handler run through this activity's handleMessage on the thread
		// that called onCreate.
		mActivityHandler = new Handler(this);

	}

	protected Dialog onCreateDialog_Base(int id) {
		return null;
	}

	protected void onDestroy() {
		super.onDestroy();
		if (mActivityHandler != null) {
			// Dropping all pending messages stops queued UI work from running after the activity
			// is gone; the field is then nulled, so later senders must check for null.
			mActivityHandler.removeCallbacksAndMessages(null);
			mActivityHandler = null;
		}
	}

	protected void onPause() {
		super.onPause();
	}	

	protected void onResume() {
		super.onResume();
	}	

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}
	
	
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}


	/**
	 * Tries four sources in turn, SIM country, network country, default time zone, then calendar
	 * time zone, and returns true on the first match.
	 */
	protected boolean isInEU() {
		List<String> Countries = new ArrayList<String>();
		Countries.add("AT"); 
		Countries.add("BE"); 
		Countries.add("BG"); 
		Countries.add("HR"); 
		Countries.add("CY"); 
		Countries.add("CZ"); 
		Countries.add("DK"); 
		Countries.add("EE"); 
		Countries.add("FI"); 
		Countries.add("FR"); 
		Countries.add("GF"); 
		Countries.add("PF"); 
		Countries.add("TF"); 
		Countries.add("DE"); 
		Countries.add("GR"); 
		Countries.add("HU"); 
		Countries.add("IE"); 
		Countries.add("IT"); 
		Countries.add("LV"); 
		Countries.add("LT"); 
		Countries.add("LU"); 
		Countries.add("MT"); 
		Countries.add("NL"); 
		Countries.add("PL"); 
		Countries.add("PT"); 
		Countries.add("RO"); 
		Countries.add("SK"); 
		Countries.add("SI"); 
		Countries.add("ES"); 
		Countries.add("SE"); 
		Countries.add("ES"); 
		Countries.add("GB"); 
		boolean err = false;
		try {
			// The SIM country code is upper-cased and matched only when it is exactly two letters;
			// an empty or odd value simply falls through to the next check.
			String simCountry = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
			if (simCountry != null && simCountry.length()==2) {
				simCountry = simCountry.toUpperCase();
				for (int i=0; i<Countries.size(); i++) {
					if (Countries.get(i).equalsIgnoreCase(simCountry)) {
						Log.i("AI","is EU User (sim)");
						return true;
					}
				}
			}
			
		} catch (Exception e) {
			err = true;
		}
		try {
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			int nphoneType = telephonyManager.getPhoneType();
			// The network country is skipped on CDMA phones, where it may not reflect the country.
			if (nphoneType != TelephonyManager.PHONE_TYPE_CDMA){
				String networkCountry = telephonyManager.getNetworkCountryIso();
				if (networkCountry != null && networkCountry.length() == 2) {
					networkCountry = networkCountry.toUpperCase();
					for (int i=0; i<Countries.size(); i++) {
						if (Countries.get(i).equalsIgnoreCase(networkCountry)) {
							Log.i("AI","is EU User (net)");
							return true;
						}
					}
				}		
			}
		} catch (Exception e) {
			err = true;
		}
		try {
			String timeZone = TimeZone.getDefault().getID().toLowerCase();
			// A zone ID of ten or more characters is tested for "euro", so "Europe/Paris" becomes
			// "europe/paris" and matches; a short ID such as "UTC" matches nothing and sets err.
			if (timeZone.length() >= 10) {
				if (timeZone.contains("euro")) {
					Log.i("AI","is EU User (time)");
					return true;
				}		
			} else {
				err = true;
			}
		} catch (Exception e) {
			err = true;
		}
		try {
			String timeZone = Calendar.getInstance().getTimeZone().getID().toLowerCase();
			if (timeZone.length() >= 10) {
				if (timeZone.contains("euro")) {
					Log.i("AI","is EU User (time)");
					return true;
				}		
			} else {
				err = true;
			}
		} catch (Exception e) {
			err = true;
		}
		if (err) {
			Log.i("AI","is EU User (err)");
		}

		// With no match, the result is the error flag, so one thrown exception or a short time
		// zone ID is enough to return true.
		return err;
	}

	protected boolean GetOkToUseData() {
		return true;		
	}

	/**
	 * Get the image rotation from its EXIF data
	 * 
	 * @param filepath path of the image file
	 * @return rotation angle converted from EXIF
	 */  
	public static int getExifRotation(String filepath) {
		int degree = 0;
		ExifInterface exif = null;

		try { exif = new ExifInterface(filepath); } catch (Exception ex) {}

		if (exif != null) {
			String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			if (!TextUtils.isEmpty(orientation)) {
				try {
					switch (Integer.parseInt(orientation)) {
					case ExifInterface.ORIENTATION_NORMAL:
						degree = 0;
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						degree = 90;
						break;                        
					case ExifInterface.ORIENTATION_ROTATE_180:
						degree = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						degree = 270;
						break;
					case ExifInterface.ORIENTATION_UNDEFINED:
						break;
					}  
				} catch (NumberFormatException ex) {
				} catch (NullPointerException ex) {
				} 
			}  
		}  
		return degree;  
	}

	/**
	 * A package counts as installed only if it has a launch intent that resolves to at least one
	 * default activity; any exception, such as a null context, gives false.
	 */
	protected static boolean packageIsInstalled(String pkg, Context parent) {
		boolean isAppInstalled;

		try {

			PackageManager pm = parent.getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(pkg);

			isAppInstalled = (((intent != null) && (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size()>0)));

		}
		catch (Exception e)
		{
			isAppInstalled = false;
		}

		return isAppInstalled;
	}

	// swap the image, name, package, special and installed data of two slots
	public void swapIcon(int Slot1, int Slot2) {
		int temp = crossProm_Images_Random[Slot1];
		crossProm_Images_Random[Slot1] = crossProm_Images_Random[Slot2];
		crossProm_Images_Random[Slot2] = temp;
		String tempName = crossProm_Name_Random[Slot1];
		crossProm_Name_Random[Slot1] = crossProm_Name_Random[Slot2];
		crossProm_Name_Random[Slot2] = tempName;
		String tempPack = crossProm_Package_Random[Slot1];
		crossProm_Package_Random[Slot1] = crossProm_Package_Random[Slot2];
		crossProm_Package_Random[Slot2] = tempPack;
		int tempSpecial = crossProm_Special_Random[Slot1];
		crossProm_Special_Random[Slot1] = crossProm_Special_Random[Slot2];
		crossProm_Special_Random[Slot2] = tempSpecial;
		boolean tempInst = crossProm_Installed_Random[Slot1];
		crossProm_Installed_Random[Slot1] = crossProm_Installed_Random[Slot2];
		crossProm_Installed_Random[Slot2] = tempInst;
	}

	// Cross Promotion main list of paid versions
	protected void prepareMoreGamesLayout() {
		String pkg;
		int specialCount = 0;

		// check which ones are installed already and apply special mappings to those that aren't
		for (int c=0;c<crossProm_Images_Random.length;c++) {
			pkg = "uk.co.zalnovik."+crossProm_Package_Random[c];
			crossProm_Installed_Random[c] = false;
			if (IsAmazonUnderground()) {
				// On Amazon Underground only the "ultimata" package is checked, so neither the
				// plain nor the free package counts as installed there, and no push value is
				// looked up.
				if (AIFBase_Paid.packageIsInstalled(pkg + "ultimata", this)) {
					crossProm_Installed_Random[c] = true;
				}
			} else {
				if (AIFBase_Paid.packageIsInstalled(pkg, this)) {
					crossProm_Installed_Random[c] = true;
				} else if (AIFBase_Paid.packageIsInstalled(pkg + "free", this)) {
					crossProm_Installed_Random[c] = true;
				} else {
					crossProm_Special_Random[c] = getGameSpecificHardcodedPushes(pkg);
				}
			}
			// An installed game is not pushed, even with a special value from an earlier call.
			if (crossProm_Installed_Random[c]) crossProm_Special_Random[c] = 0;
			if (crossProm_Special_Random[c] > 0) specialCount++;
		}

		// random shuffle
		Random randy = new Random();
		// Makes two random swaps per game, 32 for the 16 games listed, and a swap may pick the
		// same slot twice.
		for (int c=0;c<crossProm_Images_Random.length*2;c++) {
			int r1 = randy.nextInt(crossProm_Images_Random.length);
			int r2 = randy.nextInt(crossProm_Images_Random.length);
			swapIcon(r1,r2);
		}

		// move special ones from hidden slots into visible ones
		for (int c=mTotalCrossPromAds;c<crossProm_Images_Random.length;c++) {
			if (crossProm_Special_Random[c] > 0) {
				for (int d=0;d<mTotalCrossPromAds;d++) {
					if (crossProm_Special_Random[d] == 0) {
						swapIcon(c,d);
						break;
					}
				}
			}
		}

		// on amazon, move these games to the last slots
		if (IsAmazonVersion()) {
			// Each of these games, if found before its slot, is swapped into it: stickyblocks
			// last, tictactoe second last and gomoku third last.
			for (int c=0;c<crossProm_Images_Random.length-1;c++) {
				// Each search stops before the target slot itself, so a game already in place is
				// not moved, and moving a later game cannot disturb an earlier one. For example,
				// stickyblocks at slot 3 swaps with slot 15.
				if (crossProm_Package_Random[c].contentEquals("stickyblocks")) {
					swapIcon(c,crossProm_Images_Random.length-1);
					break;
				}
			}
			for (int c=0;c<crossProm_Images_Random.length-2;c++) {
				if (crossProm_Package_Random[c].contentEquals("tictactoe")) {
					swapIcon(c,crossProm_Images_Random.length-2);
					break;
				}
			}
			for (int c=0;c<crossProm_Images_Random.length-3;c++) {
				if (crossProm_Package_Random[c].contentEquals("gomoku")) {
					swapIcon(c,crossProm_Images_Random.length-3);
					break;
				}
			}
		}

		// setup layout
		for (int ad=0;ad<mTotalCrossPromAds;ad++) {
			// Needs a layout holding every listed view; a missing ID makes findViewById return
			// null and this loop throws.
			ImageButton buttonImage = (ImageButton) findViewById(crossPromButtons[ad]);
			buttonImage.setImageResource(crossProm_Images_Random[ad]);
			buttonImage.setOnClickListener(getOnClickListener());
			((TextView) findViewById(crossPromText[ad])).setText(crossProm_Name_Random[ad]);
			if (GetFont() != null) {
				((TextView) findViewById(crossPromText[ad])).setTypeface(GetFont(), Typeface.BOLD);				
			}
			if (crossProm_Installed_Random[ad]) {
				findViewById(crossPromTick[ad]).setVisibility(View.VISIBLE);
				// 70 out of 255 dims an installed game's icon next to its visible tick, while 255
				// shows the others fully opaque.
				buttonImage.setAlpha(70);
			} else {
				findViewById(crossPromTick[ad]).setVisibility(View.INVISIBLE);
				buttonImage.setAlpha(255);
			}
		}

	}	

	// Cross Promotion handle the onclick events for the more games section
	protected void processMoreGamesIconClick(int buttonCode) {

		String pkgFree, pkgPaid, location;
		int index = 0;
		// Only buttons 1 to 11 are matched, so button 0 and any unmatched ID both fall back to
		// index 0.
		if (buttonCode == crossPromButtons[1]) {
			index = 1;
		} else if (buttonCode == crossPromButtons[2]) {
			index = 2;
		} else if (buttonCode == crossPromButtons[3]) {
			index = 3;
		} else if (buttonCode == crossPromButtons[4]) {
			index = 4;
		} else if (buttonCode == crossPromButtons[5]) {
			index = 5;
		} else if (buttonCode == crossPromButtons[6]) {
			index = 6;
		} else if (buttonCode == crossPromButtons[7]) {
			index = 7;
		} else if (buttonCode == crossPromButtons[8]) {
			index = 8;
		} else if (buttonCode == crossPromButtons[9]) {
			index = 9;
		} else if (buttonCode == crossPromButtons[10]) {
			index = 10;
		} else if (buttonCode == crossPromButtons[11]) {
			index = 11;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		pkgFree = "uk.co.zalnovik."+crossProm_Package_Random[index]+"free";
		pkgPaid = "uk.co.zalnovik."+crossProm_Package_Random[index];
		// The link defaults to the free package on Google Play, or the Amazon store scheme on the
		// Amazon build; an installed paid package, and Amazon Underground, replace it.
		location = "market://details?id="+pkgFree;
		if (IsAmazonVersion()) {
			location= "amzn://apps/android?p="+pkgFree;
		}
		if (IsAmazonUnderground()) {
			pkgFree = "uk.co.zalnovik."+crossProm_Package_Random[index]+"ultimata";
			pkgPaid = "uk.co.zalnovik."+crossProm_Package_Random[index]+"ultimata";
		}
		boolean thisGame = false;
		// Clicking this app's own icon opens nothing.
		if ((pkgFree.contentEquals(mActivityContext.getPackageName())) || (pkgPaid.contentEquals(mActivityContext.getPackageName()))) {
			thisGame = true;
		}
		if (packageIsInstalled(pkgPaid, mActivityContext)) {
			location = "market://details?id="+pkgPaid;
			if (IsAmazonVersion()) {
				location = "amzn://apps/android?p="+pkgPaid;
			}
		}
		if (IsAmazonUnderground()) {
			location = "amzn://apps/android?p="+pkgPaid;
		}
		if (thisGame == false) {
			intent.setData(Uri.parse(location+"&referrer=utm_source%3Dchessfree%26utm_medium%3Dcrossprom"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// If no activity can open the store link, the exception is swallowed and the click
			// does nothing.
			try { startActivity(intent); } catch (Exception e) {}
		}

	}

	public Bitmap scaleToScreen(Bitmap whatImage, boolean scaleUp) {

		// scale to the screen width, keeping the aspect ratio
		float whatRatio = (float)whatImage.getWidth()/(float)whatImage.getHeight();
		int newWidth = mScreenSize[0];
		int newHeight = (int)((float)newWidth/whatRatio);
		return Bitmap.createScaledBitmap(whatImage, newWidth, newHeight, scaleUp);

	}

	// scale the image to the screen and save it as the stored custom background
	private void storeImage(Bitmap image) {
		File filesDir = getExternalFilesDir(null);
		// The file name is fixed, so each stored background overwrites the last one.
		File pictureFile = new File(filesDir, "custombackground.tmp");
		if (pictureFile == null) {
			Log.d("AI", "Error creating media file, check storage permissions: ");
		} else {
			try {
				Bitmap scaledImage = scaleToScreen(image, true);
				FileOutputStream fos = new FileOutputStream(pictureFile);
				scaledImage.compress(Bitmap.CompressFormat.PNG, 90, fos);
				fos.close();
				// The path is only updated after a successful write, so a failed write leaves the
				// previous stored path in place.
				mCustomBackgroundPath = Uri.fromFile(pictureFile);
			} catch (FileNotFoundException e) {
				Log.d("AI", "File not found: " + e.getMessage());
			} catch (IOException e) {
				Log.d("AI", "Error accessing file: " + e.getMessage());
			}
		}
	}

	public String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			// Asks the content provider for the "_data" column, which holds a file path for media
			// content; cursors are closed in the finally block on every path.
			String[] proj = { "_data" };
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			if (cursor == null) {
				return null;
			}
			// A provider without the "_data" column gives no path.
			int columnIndex = cursor.getColumnIndex("_data");
			if (columnIndex < 0) {
				return null;
			}
			cursor.moveToFirst();
			return cursor.getString(columnIndex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	// load the custom background; a new image (or one outside our files dir) is downsampled, rotated if needed and stored
	protected void loadBackgroundCustomImage(Uri imageUri, Boolean newImage) throws FileNotFoundException {
		// The old bitmap is recycled before anything else, so a later failure leaves
		// mCustomBackground null and not a recycled bitmap.
		if (mCustomBackground != null) {
			mCustomBackground.recycle();
		}
		mCustomBackground = null;
		if (imageUri != null) {
			boolean processImage = newImage;
			if (!newImage) {
				File filesDir = getExternalFilesDir(null);
				// An image already stored in the external files directory is decoded as is; any
				// other Uri is treated as new and processed again.
				if (!imageUri.toString().contains(filesDir.toString())) {
					processImage = true;
				}
			}
			if (processImage) {
				// read the bounds first to pick a sample size
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				try {
					// A bounds-only decode returns no bitmap but fills outWidth and outHeight; if
					// it throws, the method returns with no background.
					decodeImage(imageUri, options);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				int imageMax = (options.outWidth > options.outHeight) ? options.outWidth : options.outHeight;
				int screenMax = (mScreenSize[1] > mScreenSize[0]) ? mScreenSize[1] : mScreenSize[0];
				// Integer division of the larger image side by the larger screen side: a
				// 4000-pixel image on a 1920-pixel screen gives 2, and an image smaller than the
				// screen gives 0, raised to 1.
				options.inSampleSize = imageMax / screenMax;
				if (options.inSampleSize < 1) {
					options.inSampleSize = 1;
				}
				// round the sample size up to a power of two
				if (options.inSampleSize > 2) {
					int upper = 4;
					int lower = 2;
					for (int c=0;c<5;c++) {
						if (options.inSampleSize > lower && options.inSampleSize <= upper) {
							options.inSampleSize = upper;
							break;
						}
						lower *= 2;
						upper *= 2;
					}
				}
				options.inJustDecodeBounds = false;
				mCustomBackground = decodeImage(imageUri, options);
				// EXIF rotation is applied only where cropping is not allowed, and only when a
				// real file path is found and decoding worked.
				if (!allowCropping()) {
					String realPath = getRealPathFromURI(this, imageUri);
					int rotation;
					if (realPath != null) {
						rotation = getExifRotation(realPath);
					} else {
						rotation = 0;
					}
					if (rotation != 0 && realPath != null && mCustomBackground != null) {
						Matrix matrix = new Matrix();
						matrix.postRotate(rotation);
						// The rotated bitmap replaces the decoded one without recycling it.
						mCustomBackground = Bitmap.createBitmap(mCustomBackground, 0, 0, mCustomBackground.getWidth(), mCustomBackground.getHeight(), matrix, true);
					}
				}
				if (mCustomBackground != null) {
					// The possibly rotated bitmap is scaled to the screen width and written out,
					// while mCustomBackground keeps the unscaled decode.
					storeImage(mCustomBackground);
				}
			} else {
				mCustomBackground = decodeImage(imageUri, null);
			}
		}
	}

	// Decodes the image behind imageUri with the given options, closing its stream.
	private Bitmap decodeImage(Uri imageUri, BitmapFactory.Options options) throws FileNotFoundException {
		// openInputStream throws FileNotFoundException for an unreadable Uri, which the caller
		// passes on; with null options the image is decoded at full size.
		InputStream imageStream = getContentResolver().openInputStream(imageUri);
		Bitmap image = BitmapFactory.decodeStream(imageStream, null, options);
		try { imageStream.close(); } catch (IOException e) {}
		return image;
	}

	protected void trackerPageLog(String screenName) {
	}

	protected void trackerSend(String category, String action, String label, int value) {
	}

	public boolean useAppLovin() {return true;}
	
}
