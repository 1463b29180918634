/*
 * Loads an image file from disk as a downscaled, upright Bitmap for display. bitmapGen drives the
 * work. It waits briefly for the file to appear, asks calculateInSampleSize for an even
 * subsampling factor and decodes through decodeJpgStream in RGB_565. It then converts wide-gamut
 * results with convertBmpToARGB and rotates with ChangePicOrientation by the EXIF angle plus any
 * extra angle kept per file in the caller's map. Each helper that builds a new bitmap recycles its
 * input only once the new one exists, and every failure inside bitmapGen is logged and returned as
 * null.
 */
package com.telverel.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class BitmapUtil {
    /**
     * Shared instance, set by the constructor, so getInstance returns it once any instance has
     * been built and constructs one only while it is still null.
     */
    private static BitmapUtil sBitmapUtil = null;
    /**
     * Reader for the file of the current bitmapGen call; as an instance field it is replaced or
     * cleared on every call, and bitmapGen being synchronized keeps two calls from using it at
     * once.
     */
    ExifInterface exifReader;

    private BitmapUtil(){
        super();
        sBitmapUtil = this;
    }

    public static BitmapUtil getInstance(){
        if( sBitmapUtil != null ) {
            return sBitmapUtil;
        }
        return new BitmapUtil();
    }

    /**
     * Returns null when the file cannot be opened, memory runs out or any other exception occurs;
     * a zero desiredWidth or desiredHeight turns off downscaling. fileRotate, if given, maps a
     * path to extra clockwise degrees added to the EXIF angle. Concurrent callers on one instance
     * run one at a time, and the threadSleep padding below holds the lock as well.
     */
    public synchronized Bitmap bitmapGen(String filePath, int desiredWidth, int desiredHeight, int threadSleep, HashMap <String,Integer> fileRotate) {
        long startTime = System.currentTimeMillis();
        // wait briefly for the file to be written
        File f = new File(filePath);
        int retry = 0;
        while (!f.exists() || f.length() <= 0) {
            // At most three 300 ms sleeps, about 900 ms: on the fourth check retry is already 3,
            // so the loop ends even if the file is still absent, leaving decodeJpgStream to report
            // it.
            if (retry++ >= 3) break;
            try{
                TimeUnit.MILLISECONDS.sleep(300);
            } catch (InterruptedException e){
                e.printStackTrace();
            }
        }

        Bitmap b = null;
        // Worked out from a bounds-only read of the same file before the full decode.
        int imageSampleSize = calculateInSampleSize(filePath, desiredWidth, desiredHeight);

        try {
            BitmapFactory.Options btfOptions = new BitmapFactory.Options();

            btfOptions.inSampleSize = imageSampleSize;
            // Without density scaling the output size depends only on inSampleSize; RGB_565 stores
            // two bytes per pixel and no alpha.
            btfOptions.inScaled = false;

            btfOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            // decodeStream returns null for data it cannot decode; the dereferences that follow
            // then throw, and the generic catch turns that into a null return.
            b = decodeJpgStream(filePath, btfOptions);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and up a wide-gamut source can still decode as RGBA_F16 despite the
                // preferred config, so it is copied to ARGB_8888.
                if( b.getConfig() == Bitmap.Config.RGBA_F16 ) {
                    b = convertBmpToARGB(b);
                }
            }
            try {
                exifReader = new ExifInterface(filePath);
            } catch (IOException e) {
                // unreadable EXIF: no rotation, and not the previous file's reader
                exifReader = null;
                e.printStackTrace();
            }
            int rotate = 0;
            // -1 means no readable tag; like the flip and transpose orientations it matches no
            // case below, so rotate stays 0.
            int orientation = (exifReader == null) ? -1 : exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if( orientation != ExifInterface.ORIENTATION_NORMAL
                    & orientation != ExifInterface.ORIENTATION_UNDEFINED ) {
                switch(orientation){
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                }
            }
            if(fileRotate != null){
                if(fileRotate.get(filePath) == null)
                    fileRotate.put(filePath, 0);
                // Example: ROTATE_270 gives 270, and a stored extra of 180 makes (270 + 180) % 360
                // = 90. A path with no entry is added to the caller's map with 0.
                rotate = ((rotate + fileRotate.get(filePath)) % 360);
            }
            // Only a non-zero angle triggers a rotation, which builds a new bitmap and recycles
            // the decoded one.
            if ( (rotate % 360) != 0 ) {
                b = ChangePicOrientation(b, rotate);
            }
            Log.i("AWSENDER","ImageLoader::bitmapGen() the bitmap final size is " + b.getWidth() + "*" + b.getHeight());
        } catch (OutOfMemoryError e) {
            // Asks for a collection, then returns null; a bitmap decoded before the error is
            // dropped.
            System.gc();

            Log.e("AWSENDER","ImageLoader::bitmapGen() GenBitmap outOfMemory ");
            return null;
        } catch (FileNotFoundException fnf) {
            // Reached when decodeJpgStream rethrows because the file still does not exist after
            // the wait above.
            Log.w("AWSENDER","ImageLoader bitmapGen the file doesn't exists file = " + filePath);
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("AWSENDER","ImageLoader::bitmapGen() GenBitmap Exception " + e);
            return null;
        }
        if (b == null){
            return null;
        }
        Log.d("AWSENDER","ImageLoader::bitmapGen() width =" + b.getWidth() + " height = " + b.getHeight());
        // keep the call lasting at least threadSleep milliseconds
        if (threadSleep != 0) {
            // Elapsed time counts from method entry, so the padding covers only what decoding did
            // not use; e.g. threadSleep 500 with a 320 ms decode waits about 200 ms more, in 50 ms
            // steps.
            while(System.currentTimeMillis() - startTime < threadSleep) {
                try{
                    TimeUnit.MILLISECONDS.sleep(50);
                } catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        }

        return b;
    }

    // use large bitmap to resize scale with bitmaps factory fast, adjust method
    public static int calculateInSampleSize(String filePath, int reqWidth, int reqHeight) {
        // A zero width or height makes the product 0 and disables subsampling. Otherwise only the
        // file's bounds are read (inJustDecodeBounds), so no pixel memory is allocated here.
        if( (reqWidth * reqHeight) == 0 ) {
            return 1;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // Raw height and width of image
        int imageSampleSize = 1;
        final int imageHeight = options.outHeight;
        final int imageWidth = options.outWidth;
        final String imageType = options.outMimeType;

        Log.d("AWSENDER","ImageLoader::calculateInSampleSize()" +
                         " imageWidth = " + imageWidth +
                         " imageHeight = " + imageHeight +
                         " reqWidth = " + reqWidth +
                         " reqHeight = " + reqHeight +
                         " imageType = " + imageType);
        // Only an image whose pixel area exceeds the requested area is subsampled; a smaller or
        // equal one keeps factor 1.
        if (imageWidth * imageHeight > (reqWidth * reqHeight)) {
            // Calculate ratios of height and width to requested height and width
            final int widthRatio = imageWidth > reqWidth ? Math.round((float) imageWidth / (float) reqWidth) : 1;
            final int heightRatio = imageHeight > reqHeight ? Math.round((float) imageHeight / (float) reqHeight) : 1;


            // use the larger of the two ratios
            imageSampleSize = widthRatio >= heightRatio ? widthRatio : heightRatio;

            // if isSampleSize is 1, meaning doesn't need scaling, but imageSize is too large.
            if (imageSampleSize >= 1){
                // Odd factors are raised by one, so the result is 1 or even. Example: 3000x2000
                // for 1000x1000 gives ratios 3 and 2, max 3, returned as 4; 1100x1100 for
                // 1000x1000 rounds both to 1 and still returns 2.
                if (imageSampleSize % 2 != 0){
                    imageSampleSize ++;
                }
            }
        }

        return imageSampleSize;
    }
    /**
     * Returns a rotated copy made with bilinear filtering and recycles originBM only once the copy
     * exists. Returns null for a null input or on out of memory; in that case originBM is left
     * intact and stays with the caller.
     */
    public Bitmap ChangePicOrientation(Bitmap originBM, int rotate) {
        Matrix matrix = new Matrix();
        matrix.setRotate(0);
        if ( (rotate % 360) != 0) {
            matrix.setRotate(rotate);
        }
        Bitmap resizedBM = null;
        try{
            if (originBM != null) {
                resizedBM = Bitmap.createBitmap(originBM, 0, 0, originBM.getWidth(), originBM.getHeight(), matrix, true);
            }
            if (resizedBM != null) {
                originBM.recycle();
            } else {
                Log.i("AWSENDER","ImageLoader:: ChangePicOrientation, resizedBM == null.");
            }
        }
        catch (OutOfMemoryError oerr){
            Log.i("AWSENDER","ImageLoader:: ChangePicOrientation, create resized bitmap out of memory.");
        }
        return resizedBM;
    }

    /**
     * Copies to a mutable ARGB_8888 bitmap. On success the source is recycled and must not be used
     * again; on failure null is returned and the source is left as it was.
     */
    public Bitmap convertBmpToARGB(Bitmap originBM) {
        Bitmap convertBM = null;

        try {
            if (originBM != null) {
                convertBM = originBM.copy(Bitmap.Config.ARGB_8888, true);
            }

            if (convertBM != null) {
                originBM.recycle();
            } else {
                Log.i("AWSENDER","BitmapUtil:: convertBmpToARGB, convertBM == null.");
            }
        } catch (Exception ex) {
            Log.i("AWSENDER","BitmapUtil:: convertBmpToARGB failed. " + ex.getLocalizedMessage());
        }

        return convertBM;
    }

    /**
     * Opens the stream itself so a missing file surfaces as FileNotFoundException, which is
     * rethrown to bitmapGen's dedicated catch.
     */
    private Bitmap decodeJpgStream(String filePath, BitmapFactory.Options btfOptions) throws FileNotFoundException {
        FileInputStream inStream = null;
        File f = null;
        try {
            f = new File(filePath);
            inStream = new FileInputStream(f);
        } catch(FileNotFoundException e) {
            Log.e("AWSENDER","ImageLoader::decodeJpgStream() the file is not exists file = " + f.getPath());
            throw e;
        } catch (OutOfMemoryError o) {
            Log.e("AWSENDER","ImageLoader::decodeJpgStream() Out of Memory");
            throw o;
        }
        try {
            return BitmapFactory.decodeStream(inStream, null, btfOptions);
        } finally {
            // The stream is closed whether or not decoding succeeds; a failure to close is only
            // printed and does not replace the decoded result.
            try {
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
