/*
 * Robolectric tests of the app's photo viewer, media folder lists, file rows and font setup, run
 * against the app started through AppTestBase. They write real JPEG files to the shadow external
 * storage and feed MediaStore rows through a small ContentProvider. They open screens with VIEW
 * intents or home screen taps, then check bitmaps, list rows, copied files and fonts. Pixel checks
 * use a colour tolerance to allow for JPEG loss, and decode threads or Glide loads are waited for
 * before views are read.
 */
package com.telverel.file;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.telverel.mirrorop.presenter.PresenterManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.*;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.*;
import android.widget.*;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.telverel.mirrorop.presenter.*;
import com.telverel.wifidocutil.Cus_ArrayList;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

public class PhotosTest extends AppTestBase {
    /** MediaStore's images, videos and (no) thumbnails: rows _id, bucket_id, bucket_display_name, _data. */
    public static class Media extends ContentProvider {
        /**
         * Rows are arrays in the cursor's column order; tests add to these lists after the
         * provider is set up.
         */
        final List<Object[]> images = new ArrayList<>(), videos = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        /**
         * A path containing thumbnails returns an empty cursor, a path containing video serves
         * videos, and any other path serves images. With no selection args, every row is returned;
         * with args, only the row whose _id equals args[0], and only when the selection is exactly
         * _id=?.
         */
        @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "bucket_id", "bucket_display_name", "_data"});
            if (uri.getPath().contains("thumbnails")) return c;
            for (Object[] row : uri.getPath().contains("video") ? videos : images)
                if (args == null || (sel.equals("_id=?") && args[0].equals(row[0]))) c.addRow(row);
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private File root;

    @Before
    public void storage() {
        // Read before the extra directory is added; each test writes its files under this root.
        root = Environment.getExternalStorageDirectory();
        ShadowEnvironment.addExternalDir("emulated0");
    }

    /**
     * Grants WRITE_EXTERNAL_STORAGE on the application shadow, so permission checks made after
     * this call pass.
     */
    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    /** A JPEG, left half one colour, right half another. */
    private static File jpeg(File file, int w, int h, int left, int right) throws Exception {
        // Creates missing folders, so paths such as DCIM/turned.jpg work on a fresh root.
        file.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.drawColor(left);
        Paint paint = new Paint();
        paint.setColor(right);
        // For a width of 640, the right rectangle starts at x 320, so each colour fills exactly
        // half.
        canvas.drawRect(w / 2, 0, w, h, paint);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private static boolean near(int color, int expected) {
        // Each channel must differ by less than 40; for example, a decoded red of (230, 10, 12)
        // still counts as red. Alpha is not compared.
        return Math.abs(Color.red(color) - Color.red(expected)) < 40
                && Math.abs(Color.green(color) - Color.green(expected)) < 40
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
    }

    /** Starts the app with a VIEW intent and returns the viewer's bitmap once its decode ended. */
    private Bitmap viewerBitmap(Intent view) throws Exception {
        MainActivity activity = startMain(runSplash(view));
        // If the viewer is not showing yet, the activity must have asked for storage with request
        // code 102. The test grants the permission and feeds the result back.
        if (activity.getCurrentFragmentID() != FRAGMENT_PHOTO_VIEWER) {
            // first start: the viewer waits for storage access
            assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
            grantStorage();
            activity.onRequestPermissionsResult(102, new String[]{WRITE_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            idle();
        }
        assertEquals(FRAGMENT_PHOTO_VIEWER, activity.getCurrentFragmentID());
        // Waits up to five seconds for each thread named PhotoViewerDecode, then idles so the
        // decoded bitmap reaches the view.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("PhotoViewerDecode")) t.join(5000);
        idle();
        Drawable d = ((ImageView) activity.findViewById(R.id.photo_view)).getDrawable();
        // A null drawable means nothing is shown, which missingFileShowsNoImage relies on.
        return d == null ? null : ((BitmapDrawable) d).getBitmap();
    }

    @Test
    public void fileIntentShowsPhotoAtDisplaySizeWithExifRotation() throws Exception {
        File photo = jpeg(new File(root, "DCIM/turned.jpg"), 640, 480, Color.RED, Color.BLUE);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // Only the EXIF tag changes, not the pixels, so the picture appears turned only when the
        // viewer applies the tag.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        Bitmap shown = viewerBitmap(new Intent(Intent.ACTION_VIEW, Uri.fromFile(photo)));
        // the 320x470 display halves 640x480, then the quarter turn stands it upright:
        // its left (red) half becomes the top
        assertEquals(240, shown.getWidth());
        assertEquals(320, shown.getHeight());
        // The sample points lie in the middle column, well above and below the colour seam at
        // height 160.
        assertTrue(near(shown.getPixel(120, 40), Color.RED));
        assertTrue(near(shown.getPixel(120, 280), Color.BLUE));
    }

    @Test
    public void contentIntentIsCopiedToDownloadAndShown() throws Exception {
        grantStorage();
        // The copy is expected under /sdcard/download; the folder is made and any earlier copy
        // deleted, so the byte check sees this run's file.
        new File("/sdcard").mkdirs();
        File copy = new File("/sdcard/download/Download_File.jpg");
        copy.delete();
        // Both halves are green, so the pixel check does not depend on orientation.
        byte[] bytes = Files.readAllBytes(jpeg(new File(root, "shared.jpg"), 64, 48, Color.GREEN, Color.GREEN).toPath());
        Uri uri = Uri.parse("content://gallery.example/images/5");
        // No file stands behind the content URI; the shadow resolver serves these bytes when the
        // app opens it.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(bytes));

        Bitmap shown = viewerBitmap(new Intent(Intent.ACTION_VIEW, uri));
        // The saved copy must equal the source byte for byte.
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        assertEquals(64, shown.getWidth());
        assertTrue(near(shown.getPixel(32, 24), Color.GREEN));
        copy.delete();
    }

    @Test
    public void missingFileShowsNoImage() throws Exception {
        grantStorage();
        // A missing file leaves no drawable, and the activity must stay open.
        assertNull(viewerBitmap(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(root, "gone.jpg")))));
        assertFalse(main.isFinishing());
    }

    private void tapHome(int function) {
        ViewGroup home = main.findViewById(R.id.home_function_container);
        for (int i = 0; i < home.getChildCount(); i++)
            if (Integer.valueOf(function).equals(home.getChildAt(i).getTag())) home.getChildAt(i).performClick();
        idle();
        // Idling runs posted work; the extra 100 ms also runs tasks posted with delays of up to
        // that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Each row's name and count, in order. */
    private static void assertRows(ListView list, String... rows) {
        // Arguments alternate between name and count, so four strings expect two rows; an even i
        // reads row i/2's text view, an odd i its count view, and i = 3 reads row 1's count.
        assertEquals(rows.length / 2, list.getChildCount());
        for (int i = 0; i < rows.length; i++)
            assertEquals(rows[i], ((TextView) list.getChildAt(i / 2).findViewById(i % 2 == 0 ? R.id.text : R.id.count)).getText().toString());
    }

    @Test
    public void photoAndVideoFoldersListMediaStore() throws Exception {
        // Registers the provider under the authority media, which MediaStore URIs resolve to.
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        // Bucket 10 holds one image at the storage root, and bucket 20 holds two Camera images.
        media.images.add(new Object[]{"1", "10", root.getName(), jpeg(new File(root, "top.jpg"), 40, 30, Color.RED, Color.RED).getPath()});
        media.images.add(new Object[]{"2", "20", "Camera", jpeg(new File(root, "DCIM/Camera/a.jpg"), 40, 30, Color.GREEN, Color.GREEN).getPath()});
        media.images.add(new Object[]{"3", "20", "Camera", jpeg(new File(root, "DCIM/Camera/b.jpg"), 40, 30, Color.BLUE, Color.BLUE).getPath()});
        // The video files are never created, so the folder list must come from the rows alone.
        media.videos.add(new Object[]{"7", "30", "Movies", root + "/Movies/m1.mp4"});
        media.videos.add(new Object[]{"8", "40", "Clips", root + "/Clips/c1.mp4"});
        media.videos.add(new Object[]{"9", "30", "Movies", root + "/Movies/m2.mp4"});
        grantStorage();
        startApp();

        tapHome(FRAGMENT_VITALI_PHOTO_FOLDER);
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("" + FRAGMENT_VITALI_PHOTO_FOLDER);
        ListView list = dialog.getView().findViewById(R.id.folder_list);
        // images at the storage root are listed under the phone model
        assertRows(list, Build.MODEL, "1", "Camera", "2");
        // Each folder icon should show the folder's first image: red for the root bucket, and
        // green from a.jpg for Camera.
        int[] firstImage = {Color.RED, Color.GREEN};
        for (int i = 0; i < 2; i++) {
            ImageView icon = list.getChildAt(i).findViewById(R.id.icon);
            // Polls for up to five seconds, idling the main looper every 10 ms, because Glide
            // loads thumbnails off the main thread.
            for (long end = System.currentTimeMillis() + 5000; icon.getDrawable() == null && System.currentTimeMillis() < end; idle())
                Thread.sleep(10);
            Drawable d = icon.getDrawable();
            // A cross-fade leaves a TransitionDrawable whose layer 1 is the loaded image.
            if (d instanceof TransitionDrawable) d = ((TransitionDrawable) d).getDrawable(1);
            Bitmap b = ((GlideBitmapDrawable) d).getBitmap();
            assertTrue(near(b.getPixel(b.getWidth() / 2, b.getHeight() / 2), firstImage[i]));
        }
        dialog.dismiss();

        tapHome(FRAGMENT_VITALI_VIDEO_VIEW);
        assertEquals(FRAGMENT_VITALI_VIDEO_FOLDER, main.getCurrentFragmentID());
        // Buckets are expected in first-seen order with their counts: Movies from ids 7 and 9, and
        // Clips from id 8.
        assertRows(main.findViewById(R.id.folder_list), "Movies", "2", "Clips", "1");
    }

    @Test
    public void folderGridCellShowsNameAndCount() {
        MainActivity activity = startApp();
        FolderInfoList folder = new FolderInfoList();
        folder.folder_name = "Camera";
        folder.folder_count = "2";
        folder.folder_path = root + "/DCIM/Camera/a.jpg";
        folder.thumbnailID = "2";
        // Builds one cell straight from the adapter, using the photo folder and grid view types,
        // with a bare GridView as parent.
        View cell = new ContentAdapterFolder(activity, Collections.singletonList(folder), ContentAdapterFolder.PHOTO_FOLDER,
                ContentAdapterFolder.VIEW_TYPE_GRIDE_VIEW).getView(0, null, new GridView(activity));
        assertEquals("Camera", ((TextView) cell.findViewById(R.id.pageText)).getText().toString());
        assertEquals("2", ((TextView) cell.findViewById(R.id.count)).getText().toString());
    }

    @Test
    public void fileRowsShowNameTypeIconAndTextSize() {
        MainActivity activity = startApp();
        // DOCX checks that type matching ignores case; pps shares the ppt icon.
        String[] types = {"doc", "DOCX", "xls", "xlsx", "ppt", "pptx", "pps", "pdf", "txt"};
        int[] icons = {R.drawable.icon_doc, R.drawable.icon_doc, R.drawable.icon_xsl, R.drawable.icon_xsl,
                R.drawable.icon_ppt, R.drawable.icon_ppt, R.drawable.icon_ppt, R.drawable.icon_pdf, R.drawable.icon_txt};
        Cus_ArrayList<FileInfoList> files = new Cus_ArrayList<>();
        for (String type : types) {
            FileInfoList file = new FileInfoList();
            file.name = "file." + type;
            file.type = type;
            files.add(file);
        }
        ListView list = new ListView(activity);
        ContentAdapterFile adapter = new ContentAdapterFile(activity, files);
        // Converts getFileTextSize's sp value (16 on a phone, 22 on a pad) to pixels with the
        // activity's metrics, the unit that getTextSize returns.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, activity.mTypeSetting.getFileTextSize(),
                activity.getResources().getDisplayMetrics());
        for (int i = 0; i < types.length; i++) {
            View row = adapter.getView(i, null, list);
            TextView text = row.findViewById(R.id.text);
            // Names are shown with a leading space.
            assertEquals(" file." + types[i], text.getText().toString());
            assertEquals(size, text.getTextSize(), 0.01f);
            Bitmap icon = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap();
            // sameAs compares pixels, so the icon must match the expected resource; the type is
            // the failure message.
            assertTrue(types[i], icon.sameAs(BitmapFactory.decodeResource(activity.getResources(), icons[i])));
        }
    }

    private static byte[] raw(int id) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
            return in.readAllBytes();
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        // Children are deleted before the folder itself, because File.delete fails on a non-empty
        // folder. A plain file has no children, so it is deleted directly.
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    @Test
    public void prepareFolderBuildsTreeAndCopiesFontsOnce() throws Exception {
        File base = new File(MOPGlobal.AWINDFolder);
        deleteTree(base);
        // A plain file at the app folder's path checks that the folder tree is still built.
        new FileOutputStream(base).close(); // a file where the app's folder should be
        grantStorage();
        startApp();
        tapHome(FRAGMENT_VITALI_PHOTO_FOLDER);

        // All seven folders must exist as directories after one tap.
        for (String dir : new String[]{MOPGlobal.AWINDFolder, MOPGlobal.AWINDWiFiDocFolder, MOPGlobal.OfficeThumbFolder,
                MOPGlobal.OfficePlayFolder, MOPGlobal.OfficePlayFolder_Big, MOPGlobal.MyAnnotationFolder, MOPGlobal.OfficeFontFolder})
            assertTrue(dir, new File(dir).isDirectory());
        File fonts = new File(MOPGlobal.OfficeFontFolder);
        File thonburi = new File(fonts, "thonburi.ttf");
        assertArrayEquals(raw(R.raw.thonburi), Files.readAllBytes(thonburi.toPath()));
        assertArrayEquals(raw(R.raw.ipam), Files.readAllBytes(new File(fonts, "ipam.ttf").toPath()));
        assertArrayEquals(raw(R.raw.map), Files.readAllBytes(new File(fonts, "map").toPath()));
        // The copy flag must be set once the three fonts are written.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(main.getString(R.string.PREF_IDX_COPYTTF), false));

        // flag set and three entries: no copy
        Files.write(thonburi.toPath(), new byte[]{1});
        // With the flag set and exactly three entries, the one-byte thonburi must stay as it is.
        tapHome(FRAGMENT_VITALI_PHOTO_FOLDER);
        assertEquals(1, thonburi.length());
        // a fourth entry: the folder is emptied and copied again
        new File(fonts, "extra").createNewFile();
        // Any other count empties the folder and copies the three fonts again.
        tapHome(FRAGMENT_VITALI_PHOTO_FOLDER);
        assertEquals(3, fonts.list().length);
        assertArrayEquals(raw(R.raw.thonburi), Files.readAllBytes(thonburi.toPath()));
        // flag cleared: copied again
        Files.write(thonburi.toPath(), new byte[]{1});
        // Clearing every preference removes the flag, which alone forces a new copy.
        PreferenceManager.getDefaultSharedPreferences(main).edit().clear().commit();
        tapHome(FRAGMENT_VITALI_PHOTO_FOLDER);
        assertArrayEquals(raw(R.raw.thonburi), Files.readAllBytes(thonburi.toPath()));
    }

    @Test
    public void noSdCardShowsErrorBox() {
        // Points external storage at a folder that does not exist, so the splash finds no storage.
        ShadowEnvironment.setExternalStorageDirectory(new File(root, "missing").toPath());
        // runSplash gives null here: no main activity starts, and an error box is shown instead.
        assertNull(runSplash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
        android.app.AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.STR_IDX_SDCARD_NOT_FOUND), shadowOf(box).getMessage().toString());
        assertEquals(app().getString(R.string.STR_IDX_ERROR), shadowOf(box).getTitle().toString());
    }

    private static android.content.Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
