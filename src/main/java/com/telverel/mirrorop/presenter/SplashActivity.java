/*
 * Shows the splash screen, then opens WP_MainActivity after a two-second timer, passing the path
 * of any file the launching intent carried. onCreate checks for external storage; below API 23 it
 * prepares the shared folders on a worker thread, and with storage present StartNextActivity then
 * routes the intent on the UI thread. A file URI passes its path directly. Content and other URIs
 * go through checkPermission, which may request storage access and resume in
 * onRequestPermissionsResult before saveUriDataToSD copies the stream to a fixed download file.
 * These routes end in StartNextActivityWithAttachment, where an empty path means no attachment.
 */
package com.telverel.mirrorop.presenter;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplashActivity extends Activity {

	final int WHAT_START_NEXT_ACTIVITY = 0;
	private LinearLayout mBackGroundLayout = null;
	private PresenterManager mPresenterManager = null;
    private Uri mUri = null;
    private ImageView mSplashIcon = null;
    /**
     * Maps an intent or resolver MIME type to the extension of the saved copy. The second put for
     * image/jpeg replaces the first, so JPEG files are saved as .jpeg. Types with no entry, such
     * as image/png, fall back to .jpg in saveUriDataToSD.
     */
    private HashMap<String, String> mExtMap = new HashMap<String, String>();
	/**
	 * Matched in onRequestPermissionsResult. Other request codes skip the copy but still open the
	 * next screen.
	 */
	private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 100;
	// cancelled in onDestroy, so a splash left by back or rotation opens nothing
	private CountDownTimer mTimer = null;
	
    public SplashActivity() {
    	mExtMap.put("image/jpeg", ".jpg");
    	mExtMap.put("image/jpeg", ".jpeg");
    	mExtMap.put("image/*", ".jpg");
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	Log.d(MOPGlobal.szLogTag, "SplashActivity::onCreate");
		setContentView(R.layout.splash);
		super.onCreate(savedInstanceState);
		mPresenterManager = PresenterManager.getInstance(this);
		mSplashIcon = (ImageView) findViewById(R.id.splash_icon);
		mBackGroundLayout = (LinearLayout) findViewById(R.id.main_logo_layout);
		mSplashIcon.setImageResource(R.drawable.splash_logo);
		mBackGroundLayout
				.setBackgroundColor(getResources().getColor(R.color.SPLASH_Background_AWIND));
		try {
			// Below API 23 storage access is granted at install, so folders can be prepared at
			// once; in this class, API 23 and later prepare them only after a grant in
			// onRequestPermissionsResult. The background result is ignored, and onPostExecute
			// routes the intent either way.
			if( mPresenterManager.isSDCardExist() ) {
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
					    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            MOPGlobal.prepareFolder(SplashActivity.this);
                            return true;
						}
					    return false;
					}
					@Override
					protected void onPostExecute(Boolean aBoolean) {
						StartNextActivity(getIntent());	
					}
				}.execute();				
			}
			else {
				// OK ends the whole process with System.exit(0), not just this activity.
				MOPGlobal.MessageBox(this,getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_SDCARD_NOT_FOUND),new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,int which) {
						System.exit(0);
					}
				});
			}
		}
		catch (UnsatisfiedLinkError e) {
			// An UnsatisfiedLinkError raised inside the try block shows a not-supported message
			// whose OK finishes only this activity.
			String msg = getString(R.string.app_title_name) + " " + 
					getString(R.string.STR_IDX_NOT_SUPPORTED_PHONE);
			
			AlertDialog.Builder  msgBox = new AlertDialog.Builder(SplashActivity.this);

			msgBox.setTitle(	getString(R.string.STR_IDX_ERROR));
			msgBox.setMessage(msg);
			msgBox.setPositiveButton(getString(R.string.STR_IDX_OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					finish();
				}
			});
			msgBox.show();
						
			Log.e(MOPGlobal.szLogTag, "SplashActivity:: Unsatisfied Link Error:", e);
		}
	}

	@Override
	protected void onDestroy() {
		if (mTimer != null)
			mTimer.cancel();
		super.onDestroy();
	}

	/**
	 * With neither data nor extras, the main screen opens with no attachment. Otherwise the URI
	 * comes from getData, or from the EXTRA_STREAM extra used by share intents, and a missing URI
	 * also gives an empty path.
	 */
	private void StartNextActivity(Intent intent) {
		Log.i(MOPGlobal.szLogTag, "SplashActivity::StartMainActivity: " + getTaskId());
		String srcPath;
		if (intent.getData() == null && intent.getExtras() == null) {// start
			// without Intent
            StartNextActivityWithAttachment("");  // always go directly to Main Activity
		} else {// start with Intent
			mUri = intent.getData();
			if (mUri == null) { // open-in from other applications
				Log.i(MOPGlobal.szLogTag, "SplashActivity::StartMainActivity, open-in with EXTRA_STREAM");
				mUri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
			}

			if (mUri != null) {
                if (mUri != null && "content".equals(mUri.getScheme())) {
                    srcPath = mUri.toString();
                    if (srcPath == null || srcPath.contains("content://")) {
                        checkPermission();
                        return;
                    }
                } else if (mUri != null && "file".equals(mUri.getScheme())) {
                    StartNextActivityWithAttachment(mUri.getPath());
                    return;
                } else {
                    checkPermission();
                    return;
                }
			}
            else {
                Log.w(MOPGlobal.szLogTag, "SplashActivity::StartMainActivity() no any file.");
                StartNextActivityWithAttachment("");
            }
		}
	}

    private void StartNextActivityWithAttachment(final String path) {
        Log.i(MOPGlobal.szLogTag, "SplashActivity::StartActivityWithoutFile() ");
        // The tick interval is longer than the total and onTick is empty, so the timer acts as a
        // plain two-second delay before onFinish.
        mTimer = new CountDownTimer(2000, 3000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Bundle bundle = new Bundle();
                Intent intent = new Intent();
                // An empty path tells the main screen there is nothing to open. The splash
                // finishes itself so that back from the main screen does not return here.
                bundle.putString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE), path);
                intent.putExtras(bundle);
                intent.setClass(SplashActivity.this, WP_MainActivity.class);
                startActivity(intent);
                SplashActivity.this.finish();
            }
        }.start();
    }

    /**
     * Below API 23 the copy runs at once. On API 30 and later, full external storage needs the
     * all-files-access setting, so the settings screen for this package is opened and the method
     * returns; the flow resumes in onRequestPermissionsResult. On API 23 to 29,
     * WRITE_EXTERNAL_STORAGE is requested if not yet granted. When access is already present,
     * execution falls through to the copy at the end.
     */
    @TargetApi(23)
	public void checkPermission() {
        String path = "";
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            path = saveUriDataToSD(mUri);
            StartNextActivityWithAttachment(path);
		} else {
			List<String> permissionRationale = new ArrayList<String>();
			List<String> permissionList = new ArrayList<String>();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if (!Environment.isExternalStorageManager()) {
					permissionList.add(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
					Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
							Uri.parse("package:" + BuildConfig.APPLICATION_ID));
					startActivity(intent);
					// MANAGE_EXTERNAL_STORAGE is also passed to requestPermissions so that
					// onRequestPermissionsResult is invoked. That callback re-reads
					// isExternalStorageManager instead of trusting the grant result.
					ActivityCompat.requestPermissions(this,
							permissionList.toArray(new String[permissionList.size()]),
							REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
					return;
				}
			} else {
				if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (!ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE))
						permissionRationale.add("Write Storage");
					if (permissionList.size() > 0) {
						ActivityCompat.requestPermissions(this,
								permissionList.toArray(new String[permissionList.size()]),
								REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
						return;
					}
				}
			}
			path = saveUriDataToSD(mUri);
			StartNextActivityWithAttachment(path);
		}
	}

	@Override
	public void onRequestPermissionsResult(int iRequestCode, String[] strPermissions,
			int[] iGrantResults) {
		// For the storage request code, the shared file is copied and the MOPGlobal folders are
		// prepared only if access was granted. On API 30 and later the grant is read from
		// isExternalStorageManager rather than from the map. A denial shows a warning, through the
		// live MainActivity if there is one, otherwise as a dialog here.
		Log.d(MOPGlobal.szLogTag, "SplashActivity::onRequestPermissionsResult: requestCode: " + iRequestCode);
		String path = "";
		Map<String, Integer> perms = new HashMap<String, Integer>();

		for (int i = 0; i < strPermissions.length; i++)
			perms.put(strPermissions[i], iGrantResults[i]);

		if (iRequestCode == REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					if (Environment.isExternalStorageManager()) {
						path = saveUriDataToSD(mUri);
						// Initial MOPGlobal folder after user granted write storage permission.
						MOPGlobal.prepareFolder(SplashActivity.this);
					} else {
						// Warning message to user and do nothing - You can't change Permission!
						if (MainActivity.getActivity() != null) {
							MainActivity.getActivity().permissionMsgBox(getString(R.string.PERMISSION_WARNING_WRITE_STORAGE));
						} else {
							MOPGlobal.MessageBox(SplashActivity.this,
									getString(R.string.PERMISSION_WARNING_TITLE),
									getString(R.string.PERMISSION_WARNING_WRITE_STORAGE),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
						}
					}
				} else {
					// A missing entry, as when the request was cancelled and the arrays are empty,
					// counts as denied.
					boolean granted = false;
					if (perms.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE)
							&& perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						granted = true;
					}

					if (granted) {
						path = saveUriDataToSD(mUri);
						// Initial MOPGlobal folder after user granted write storage permission.
						MOPGlobal.prepareFolder(SplashActivity.this);
					} else {
						// Warning message to user and do nothing - You can't change Permission!
						if (MainActivity.getActivity() != null) {
							MainActivity.getActivity().permissionMsgBox(getString(R.string.PERMISSION_WARNING_WRITE_STORAGE));
						} else {
							MOPGlobal.MessageBox(SplashActivity.this,
									getString(R.string.PERMISSION_WARNING_TITLE),
									getString(R.string.PERMISSION_WARNING_WRITE_STORAGE),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
						}
					}
				}
				
			} catch (Exception e) {
				// Exceptions from the copy or the folder setup are printed and swallowed, so the
				// next screen still opens.
				e.printStackTrace();
			}
		}
        // This runs for every outcome and request code. After a denial or a failed copy the path
        // is still empty, and the main screen opens without an attachment.
        StartNextActivityWithAttachment(path);
	}

    /**
     * The copy goes to /sdcard/download/Download_File plus an extension chosen from the intent's
     * MIME type, or the resolver's when the intent has none. The name is fixed, so each call
     * replaces the previous copy: an image/jpeg share becomes Download_File.jpeg. The absolute
     * path is returned only after the whole stream is written. An IOException while copying leaves
     * a partial file and returns an empty string, as does a FileNotFoundException when the source
     * or target cannot be opened.
     */
    private String saveUriDataToSD(Uri uri) {
        String path = "";
        ContentResolver cr = SplashActivity.this.getContentResolver();
        InputStream inputStream = null;
        try {
            inputStream = cr.openInputStream(uri); // save file
            String type = SplashActivity.this.getIntent().getType();
            if (type == null)  {
                type = cr.getType(uri);
            }
            String ext = mExtMap.get(type);
            String filePath;
            if (ext != null) {
                filePath = "Download_File" + ext;
            } else {
                filePath = "Download_File" + ".jpg";
                Log.d(MOPGlobal.szLogTag, "ext is null");
            }
            File downloadFolder = new File("/sdcard/download/");
            // mkdir creates only the last level, so /sdcard must already exist.
            if (!downloadFolder.exists()) {
                downloadFolder.mkdir();
                while (downloadFolder.isFile()) {
                    downloadFolder.delete();
                    downloadFolder.mkdir();
                }
            }
            File imagefile = new File("/sdcard/download/", filePath);
            OutputStream outputStream = new FileOutputStream(imagefile);
            try {
                // available() is not the full size for content streams, so copy until end of stream
                byte[] buffer = new byte[8192];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                inputStream.close();
                outputStream.close();
                path = imagefile.getAbsolutePath(); // assign to path variable
            } catch (IOException e) {
                try {
                    inputStream.close();
                    outputStream.close();
                } catch (IOException e1) { }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e1) { }
        }
        return path;
    }
}
