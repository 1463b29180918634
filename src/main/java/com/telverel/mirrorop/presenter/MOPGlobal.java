/*
 * Holds process-wide state and helpers for the presenter screens: fixed protocol and mode
 * constants, mutable static fields for screen size, capture and database objects, and a folder
 * tree under the public Documents directory. prepareFolder builds that tree parent first and then
 * calls setupFontFolder. setupFontFolder copies two bundled fonts and a map file through
 * copyBinary and records success in the default shared preferences, so later launches can skip the
 * copy. The MessageBox variants and MessageAndFinish cast the given Context to Activity and build
 * their dialogs on its UI thread, so worker threads can call them.
 */
package com.telverel.mirrorop.presenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.projection.MediaProjection;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telverel.bluetooth.BLECentral2;
import com.telverel.screenmirroring.ScreenMirroringThread;
import com.telverel.util.ScreenRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class MOPGlobal {
	public static final int AWIND_KEY_SERVER_PORT	=	8000;
	public static final String KEY_CLIENT_PRODUCT_TYPE = "WM";
	public static final String KEY_CLIENT_OS_TYPE = "AD";
	public static final String KEY_CLIENT_RC4_KEY = "RC4_KEY_PLACEHOLDER";
	public static final int MODE_PLAY = 0;
	public static final int MODE_PAUSE = 1;
	public static final int MODE_STOP = 2;
	/**
	 * 300000 ms is five minutes.
	 */
	public static final int TIME_REMINDER_IN_MS = 300000;
	
	public static final String PREF_NAME = "Presenter-Pref";
	public static boolean delFileDone = false;

	public static boolean renewScreenCapFlag = false;

	public static final String szMvvmTag = "AWSENDER_VM";
	public static final String szLogTag = "AWSENDER";
	/**
	 * VERSION_NAME, VERSION_CODE and the install times start empty or zero, and no method in this
	 * class assigns them.
	 */
	public static String VERSION_NAME = "";

	public static int VERSION_CODE = 0;

	public static long firstInstallTime = 0;

	public static long lastUpdateTime = 0;
	
	public static int coreNum = 1;
	
	/**
	 * Every folder path ends with a slash so names can be appended directly: OfficeFontFolder +
	 * "map" names the map file inside the font folder. The strings are computed once when the
	 * class loads, and prepareFolder creates the directories they name.
	 */
	public static String AWINDFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/MirrorOp/";
	public static String AWINDWiFiDocFolder = AWINDFolder + "Presenter/";
	public static String OfficeThumbFolder = AWINDWiFiDocFolder + "thumb/";
	public static String OfficePlayFolder = AWINDWiFiDocFolder + "data/";
	public static String OfficePlayFolder_Big = AWINDWiFiDocFolder + "data2/";
	public static String OfficeFontFolder = AWINDFolder + "font/";
	public static String MyAnnotationFolder = AWINDFolder + "MyAnnotation/";
	public static String AWINDBrowserFolder = AWINDFolder + "Browser/";
	public static String MODEKEY = "MODE";

	public static String LOCAL_DOMAIN = "";
	public static ProgressDialog pDialog = null;
	/**
	 * Only the first MessageBox overload writes this: 1 after its positive button, 0 after its
	 * cancel button. The dialog is shown asynchronously, so reading the field right after
	 * MessageBox returns gives the previous value.
	 */
	public static int nMessageBoxRet = 0;
	public static int AWIND_SCREEN_HEIGHT = 0;
	public static int AWIND_SCREEN_WIDTH = 0;
	public static ByteBuffer noMaskBuffer = null;

	public static Intent mBleIntent = null;
	public static BLECentral2.BleDeviceInfo mBleDevice = null;
	public static MediaProjection mMediaProjection = null;
	public static ScreenRecorder mRecorder = null;
	public static ScreenMirroringThread mMirroringThread = null;
	public static Intent mScreenIntent = null;
	public static boolean isCalledByConferenceControl = false;
	public final static int Orientation = 0;
	public static DBHelper m_DBHelper = null;
	public static SQLiteDatabase m_ReceiverDB = null;

	public static String m_ScreenShotPath = "/sdcard/Pictures/Screenshots"; 
	public static String m_CameraPath = "/sdcard/DCIM/Camera";

	public static String CLICK_SHARE_APP_NAME = "clickshare";
	
	public static boolean isWiviaApp = false;
	// Vendor id of the Wivia build
	public static int WIVIA_VENDOR_ID = 0x20000040;
	
	/**
	 * Empties a directory one level deep rather than removing it. Each entry is deleted, and an
	 * entry that cannot be deleted, such as a non-empty subdirectory, is only logged. If nothing
	 * exists at the path, an empty regular file is created there. If the path is a plain file,
	 * list() returns null, and the resulting exception is caught and logged like any other
	 * failure.
	 */
	public static void delFile(String strPath) {
		try {
			File file = new File(strPath);
			if (!file.exists()) {
				file.createNewFile();
			} else {
				String filelist[] = file.list();

				for (int i = 0; i < filelist.length; i++) {
					File delfile = new File(file, filelist[i]);

					if (!delfile.delete()) {
						Log.d(szLogTag, "delete file : " + filelist[i] + " fail");
					}
				}
			}
		} catch (Exception e) {
			Log.e(szLogTag, "MOPGlobal::delFile " + e);
		}
	}

	/**
	 * An iconId of 0 means no icon, and a null positiveBtnStr falls back to the localized OK
	 * string. The user's choice is reported only through nMessageBoxRet. The context must be an
	 * Activity because of the cast.
	 */
	public static void MessageBox(final Context context,final String szTitle, final String szMessage,final int iconId,final boolean bOK,final String positiveBtnStr,final boolean bCancel) {

		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder msgBox = new AlertDialog.Builder(context);
				msgBox.setTitle(szTitle);
				msgBox.setMessage(szMessage);
				if (iconId!=0)
					msgBox.setIcon(iconId);
				if (bOK) {
					String positiveBtn = (positiveBtnStr == null) ? context.getString(R.string.STR_IDX_OK) : positiveBtnStr;
					msgBox.setPositiveButton(positiveBtn,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										nMessageBoxRet = 1;
									}
								});
				}

				if (bCancel) {
					msgBox.setNegativeButton(context.getString(R.string.STR_IDX_CANCEL),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								nMessageBoxRet = 0;
							}
						});
				}
				
				msgBox.show();
			}
		});	
	}

	
	/**
	 * Both buttons are added with the caller's labels and listeners. A null listener just lets
	 * AlertDialog dismiss the dialog on click.
	 */
	public static void MessageBox(final Context context,final String szTitle, final String szMessage,final String positiveBtnStr,final String negativeBtnStr,final DialogInterface.OnClickListener onClickPositive , final DialogInterface.OnClickListener onClickNegative) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder msgBox = new AlertDialog.Builder(context);
				msgBox.setTitle(szTitle);
				msgBox.setMessage(szMessage);
				msgBox.setPositiveButton(positiveBtnStr,onClickPositive);
				msgBox.setNegativeButton(negativeBtnStr, onClickNegative);
				msgBox.show();
			}
		});
	}
	
	public static void MessageBox(final Context context,final String szTitle, final String szMessage,final DialogInterface.OnClickListener onClickListener) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder msgBox = new AlertDialog.Builder(context);
				msgBox.setTitle(szTitle);
				msgBox.setMessage(szMessage);
				msgBox.setPositiveButton(context.getString(R.string.STR_IDX_OK),onClickListener);
				msgBox.show();
			}
		});
	}
	
	/**
	 * OK pops the top fragment off the back stack, and the activity itself stays open. The context
	 * must be a MainActivity, or the click fails with a ClassCastException.
	 */
	public static void MessageAndFinish(final Context context, final String title, final String content) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder msgBox = new AlertDialog.Builder(context);
				msgBox.setTitle(title);
				msgBox.setMessage(content);
				msgBox.setPositiveButton( context.getString(R.string.STR_IDX_OK) ,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								((MainActivity)context).getFragmentManager().popBackStack();
							}
						});
				
				msgBox.show();
			}
		});
	}
	
	/**
	 * Bounds are inclusive at both ends, so the width is right − left + 1: a Rect(0, 0, 99, 49)
	 * gives a 100×50 bitmap. The buffer, from its current position, must hold width × height ×
	 * bytes-per-pixel of config, or copyPixelsFromBuffer throws. The output is compressed at
	 * quality 85, which PNG ignores. The file is opened before the bitmap is built, so a failure
	 * leaves it empty or partial.
	 */
	public static void saveBitmap(String path, ByteBuffer buffer, Rect imageBound, Bitmap.CompressFormat format, Bitmap.Config config) throws IOException {
		File thumbFile = new File(path);
		FileOutputStream fos = new FileOutputStream(thumbFile);
		try {
			Bitmap b = Bitmap.createBitmap((imageBound.right - imageBound.left + 1), (imageBound.bottom - imageBound.top + 1), config);
			b.copyPixelsFromBuffer(buffer);
			b.compress(format, 85, fos);
			fos.flush();
		} finally {
			fos.close();
		}
	}

	/**
	 * Any existing content is replaced, and the stream is closed even when write fails.
	 */
	public static void saveDataToFile(String path, byte[] data) throws IOException{
		File file = new File(path);
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(data);
			fos.flush();
		} finally {
			fos.close();
		}
	}

	// Prepare folder
	public static boolean prepareFolder(Context context) {
		// Folders are handled parent first because File.mkdir creates only the last path element,
		// so Presenter/ cannot be made before MirrorOp/. For each path, an existing directory is
		// kept, a regular file of that name is deleted and replaced by a directory, and a missing
		// path is created. The return value reports only whether an exception was thrown, here or
		// in setupFontFolder.
		Log.i(szLogTag, "MOPGlobal::prepareFolder");
		try {
			File AWIND_Folder = new File(AWINDFolder);
			File AWINDWiFiDocFolder_Folder = new File(AWINDWiFiDocFolder);
			File OfficeThumbFolder_Folder = new File(OfficeThumbFolder);
			File OfficePlayFolder_Folder = new File(OfficePlayFolder);
			File OfficePlayFolderBig_Folder = new File(OfficePlayFolder_Big);
			File MyAnnotationFolder_Folder = new File(MyAnnotationFolder);
			
			if(AWIND_Folder.exists()) {
				if( AWIND_Folder.isFile() ) {
					Log.w(szLogTag, AWINDFolder + " is a File");
					AWIND_Folder.delete();
					AWIND_Folder.mkdir();
				}
			} else {
				AWIND_Folder.mkdir();
			}
			
			if( AWINDWiFiDocFolder_Folder.exists() ) {												
				if( AWINDWiFiDocFolder_Folder.isFile() ) {
					Log.w(szLogTag, AWINDWiFiDocFolder + " is a File");
					AWINDWiFiDocFolder_Folder.delete();
					AWINDWiFiDocFolder_Folder.mkdir();
				}
			} else {
				AWINDWiFiDocFolder_Folder.mkdir();
			}
			
			if( OfficeThumbFolder_Folder.exists() ) {												
				if( OfficeThumbFolder_Folder.isFile() ) {
					Log.w(szLogTag, OfficeThumbFolder + " is a File");
					OfficeThumbFolder_Folder.delete();
					OfficeThumbFolder_Folder.mkdir();
				}
			} else {
				OfficeThumbFolder_Folder.mkdir();
			}
			
			if( OfficePlayFolder_Folder.exists() ) {												
				if( OfficePlayFolder_Folder.isFile() ) {
					Log.w(szLogTag, OfficePlayFolder + " is a File");
					OfficePlayFolder_Folder.delete();
					OfficePlayFolder_Folder.mkdir();
				}
			} else {
				OfficePlayFolder_Folder.mkdir();
			}
					
			if( OfficePlayFolderBig_Folder.exists() ) {												
				if( OfficePlayFolderBig_Folder.isFile() ) {
					Log.w(szLogTag, OfficePlayFolder_Big + " is a File");
					OfficePlayFolderBig_Folder.delete();
					OfficePlayFolderBig_Folder.mkdir();
				}
			} else {
				OfficePlayFolderBig_Folder.mkdir();
			}
			
			if( MyAnnotationFolder_Folder.exists() ) {
				if( MyAnnotationFolder_Folder.isFile() ) {
					Log.w(szLogTag, MyAnnotationFolder + " is a File");
					MyAnnotationFolder_Folder.delete();
					MyAnnotationFolder_Folder.mkdir();
				}
			} else {
				MyAnnotationFolder_Folder.mkdir();
			}
			
			// Font setup runs last, after the MirrorOp folder that contains font/ exists.
			setupFontFolder(context);
			
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Copies the bundled fonts and map file, and skips the work on later calls. The skip needs
	 * both the stored copy flag and exactly fontName.length + 1 entries in the folder: with two
	 * fonts that is three files, the two .ttf files plus map. Any other count, such as a stray
	 * file or a missing font, clears the folder with delFile and copies everything again.
	 */
	private static void setupFontFolder(Context context){
		File fontFolder_Folder = new File(OfficeFontFolder);
		// fontResInt and fontName are parallel arrays: resource i is written under name i, so both
		// must keep the same length and order.
		int[] fontResInt = {// install font files
			R.raw.thonburi,
			R.raw.ipam,
		};					
	
		String[] fontName = {
			"thonburi.ttf",
			"ipam.ttf",
		};


		File mapFile = new File( OfficeFontFolder + "map");
		
		SharedPreferences obj = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = obj.edit();
		
		boolean bDoNotNeedCopyTTF = false;
		
		if( obj.getBoolean(context.getString(R.string.PREF_IDX_COPYTTF), false) ) {
			bDoNotNeedCopyTTF = true;
		}
		
		/* setup font folder */
		if( fontFolder_Folder.exists() ) {
			File[] fontArray = fontFolder_Folder.listFiles();
			if( bDoNotNeedCopyTTF && fontArray.length == (fontName.length+1) ){
				Log.w(szLogTag, OfficeFontFolder + " already prepared.");
				return;
			} else {
				delFile(OfficeFontFolder);
				
				if( fontFolder_Folder.isFile() ) {
					Log.w(szLogTag, OfficeFontFolder + " is a File");
					fontFolder_Folder.delete();
					fontFolder_Folder.mkdir();
				}
			}
		} else {
			fontFolder_Folder.mkdir();
		}
		
		boolean bCopied = true;
		for(int i = 0 ; i < fontName.length ; i++){
			File ttfFile = new File( OfficeFontFolder + fontName[i]);
			try {
				// createNewFile only makes sure the file exists, and copyBinary then overwrites
				// it. An IOException here marks the whole copy as failed, but the loop goes on
				// with the next font.
				ttfFile.createNewFile();
				bCopied &= copyBinary(fontResInt[i], ttfFile.getPath(), context);
			} catch (IOException e) {
				bCopied = false;
				e.printStackTrace();
			}
		}
		// The map file is copied outside the loop and also counts toward the stored flag.
		bCopied &= copyBinary(R.raw.map, mapFile.getPath(), context);
		if( edit != null ) {
			// The flag is set only when every copy succeeded, so a failed copy is made again at
			// the next call.
			edit.putBoolean(context.getString(R.string.PREF_IDX_COPYTTF), bCopied);
			edit.commit();
		}
	}
	
	/**
	 * Any failure is logged, closes both streams and returns false. The output file is opened
	 * without append, so existing content is replaced.
	 */
	private static boolean copyBinary(int resID, String path, Context ctx){
		Log.v(szLogTag, "MOPGlobal:::: copyBinary()" );
		InputStream inputStream = null;
		FileOutputStream fos = null;
		try {
			inputStream = ctx.getResources().openRawResource(resID); 
			// The buffer is sized from available() and filled by a single read(), so the file
			// receives exactly that many bytes.
			byte[] buffer = new byte[inputStream.available()]; 
			inputStream.read(buffer); 
			inputStream.close();  
			fos = new FileOutputStream(path, false);  
			fos.write(buffer); 
			fos.close(); 
			return true;
		} catch(Exception e) {
			Log.e(szLogTag, "MOPGlobal:::: " + e.getMessage() );
			try {
				if (inputStream != null) inputStream.close();
				if (fos != null) fos.close();
			} catch (IOException e1) { }
			return false;
		}
	}
}
