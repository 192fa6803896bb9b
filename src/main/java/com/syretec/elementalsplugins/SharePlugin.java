/*
 * Wraps Android platform calls for working with images: sending one to a chosen app's share
 * screen, building the public DCIM path, making PNG thumbnails, asking the media scanner to index
 * a file and opening a gallery album. It also reads the user's country code from the SIM card or
 * the mobile network. The methods keep no shared state and can be called in any order. Each takes
 * an Activity where it needs a context or package manager.
 */
package com.syretec.elementalsplugins;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Locale;

public class SharePlugin {

    /**
     * Sends ACTION_SEND to the first resolved activity whose package name begins with packagename,
     * so "com.example" would also match "com.example.lite". Returns false and starts nothing when
     * no activity matches.
     */
    public boolean shareImage(Activity currentActivity, String packagename, String subject, String body, String filename) {

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("image/*");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TITLE, subject);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        boolean bFound = false;
        File fileTest = new File(filename);
        // The stream extra is attached only when the path exists, so a missing file still shares
        // the subject and body text.
        if (fileTest.exists()) {
            sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filename));
        }

        PackageManager pm = currentActivity.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sharingIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : resInfo) {
            if (info.activityInfo.packageName.startsWith(packagename)) {
                // Setting the class name makes the intent explicit, so the chosen app opens
                // directly instead of a chooser.
                sharingIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                bFound = true;
                break;
            }
        }

        if (bFound) {
            currentActivity.startActivity(sharingIntent);
        }
        return bFound;
    }

    /**
     * The trailing separator lets callers append a file name directly.
     */
    public static String getDirectoryDCIM() {
        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM) + File.separator;
    }

    public byte[] getImageThumbnail(String strImagePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(strImagePath);
        // The image is cropped and scaled to fill 512 by 384. The result is PNG, so the quality
        // value of 100 does not change it. Null means the file could not be decoded.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, 512, 384);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytearrayoutputstream);
        return bytearrayoutputstream.toByteArray();
    }

    /**
     * Asks the media scanner to index both the parent folder and the image itself; completion is
     * only logged, and the call returns before scanning finishes.
     */
    public void scanToGallery(final Activity context, String strImagePath) {
        // Scan both the containing folder and the image itself
        MediaScannerConnection.scanFile(context,
                new String[]{new File(Uri.parse("file://" + strImagePath).getPath()).getParentFile().getPath(), strImagePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.d("Scanning: ", path);
                    }
                });
    }

    /**
     * Looks up the bucket id of the album whose display name equals strAlbumImage, then opens the
     * stock gallery activity on that album. If no name matches, it opens the gallery on all
     * external images.
     */
    public void openThisImage(final Activity context, String strAlbumImage) {
        String BucketID = "";
        // DISTINCT is written inside the first projection entry, so it lands in the generated
        // SELECT and yields one row per album rather than one per image.
        String[] projection = {"DISTINCT bucket_display_name, bucket_id"};
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                null
        );
        while (cursor != null && cursor.moveToNext()) {
            String bucketName = cursor.getString(
                    cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
            if (bucketName != null && bucketName.equals(strAlbumImage)) {
                BucketID = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
                break;
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        Uri mediaURI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // An empty BucketID means no album matched, so the URI stays unfiltered.
        if(BucketID.length() > 0) {
            mediaURI = mediaURI.buildUpon().authority("media").
                    appendQueryParameter("bucketId", BucketID).build();
        }

        Intent expIntent = new Intent(Intent.ACTION_VIEW, mediaURI);
        expIntent.setComponent(new ComponentName("com.android.gallery3d",
                "com.android.gallery3d.app.GalleryActivity"));

        context.startActivity(expIntent);
    }
    
    /**
     * Returns a lowercase two-letter ISO code, for example "US" becomes "us". The SIM card is
     * checked first, then the network, but only on phones that are not CDMA. Returns null when
     * neither gives two letters or when any call throws.
     */
    public String getUserCountry(Activity activity) {
    	try {
    		final TelephonyManager tm = (TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    		final String simCountry = tm.getSimCountryIso();
    		if (simCountry != null && simCountry.length() == 2) { // SIM country code is available 
    			return simCountry.toLowerCase(Locale.US);
    		}
	        else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // device is not a CDMA phone
	        	String networkCountry = tm.getNetworkCountryIso(); 
	        	if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
	        		return networkCountry.toLowerCase(Locale.US);
	        	}
	        }
    	}
		catch (Exception e) {}
    	return null;
    }
}
