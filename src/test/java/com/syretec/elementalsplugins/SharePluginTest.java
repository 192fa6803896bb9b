/*
 * Robolectric tests for SharePlugin, each run against a freshly built Activity and checking one
 * plugin call: sharing an image to a handler picked by package prefix, the DCIM path, a 512 by 384
 * PNG thumbnail, media scanner paths, opening the gallery at an album, and the user's country from
 * telephony state. Handlers, images and telephony values are set on Robolectric shadows or a
 * registered content provider before the call, and outcomes are read back from the shadow
 * activity's queue of started intents.
 */
package com.syretec.elementalsplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;

import media.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class SharePluginTest {
    /**
     * JUnit 4 builds a new test instance for each test, so every test gets its own plugin.
     */
    private final SharePlugin plugin = new SharePlugin();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Registers an activity named packageName plus ".Send" that accepts ACTION_SEND for any image
     * type in the DEFAULT category, so the shadow package manager returns it when asked who can
     * share an image.
     */
    private ComponentName addShareHandler(String packageName) throws Exception {
        ComponentName handler = new ComponentName(packageName, packageName + ".Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(handler, filter);
        return handler;
    }

    @Test
    public void shareImageStartsTheHandlerWhosePackageStartsWithThePrefix() throws Exception {
        // The non-matching handler is added first, so the test shows the choice is made by prefix
        // ("com.chat" matches "com.chat.app") and not by registration order.
        addShareHandler("org.other.app");
        ComponentName handler = addShareHandler("com.chat.app");
        File image = File.createTempFile("shot", ".png");

        assertTrue(plugin.shareImage(activity, "com.chat", "Score", "I won", image.getPath()));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(handler, sent.getComponent());
        assertEquals("Score", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Score", sent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("I won", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("file://" + image.getPath()), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareImageSendsNoStreamForAMissingFileAndNothingWithoutAHandler() throws Exception {
        addShareHandler("com.chat.app");

        // A missing file still sends the share, returning true, but without an EXTRA_STREAM extra;
        // no package starts with "com.mail", so the second call returns false and starts nothing.
        assertTrue(plugin.shareImage(activity, "com.chat", "Score", "I won", "/no/such/file.png"));
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra(Intent.EXTRA_STREAM));
        assertFalse(plugin.shareImage(activity, "com.mail", "Score", "I won", "/no/such/file.png"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void directoryDcimEndsInDcimAndASeparator() {
        assertTrue(SharePlugin.getDirectoryDCIM().endsWith("DCIM" + File.separator));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageThumbnailIsCentreCroppedTo512By384() throws Exception {
        Bitmap square = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.BLUE);
        // Red fills the top 40 rows. Scaling 400 by 400 to cover 512 wide gives 512 by 512, and a
        // centre crop to 384 drops 64 rows from each edge; the red band becomes about 51 rows, so
        // it is cut away entirely and row 0 must be blue.
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 400; x++) {
                square.setPixel(x, y, Color.RED);
            }
        }
        File file = File.createTempFile("square", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            square.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        byte[] png = plugin.getImageThumbnail(file.getPath());
        Bitmap thumbnail = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(512, thumbnail.getWidth());
        assertEquals(384, thumbnail.getHeight());
        assertEquals(Color.BLUE, thumbnail.getPixel(256, 0));
        assertNull(plugin.getImageThumbnail("/no/such/file.png"));
    }

    @Test
    public void scanToGalleryScansTheImageAndItsFolder() {
        plugin.scanToGallery(activity, "/sdcard/DCIM/Game/shot.png");

        // Both the file and its parent folder are expected among the scanned paths.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/DCIM/Game/shot.png"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/DCIM/Game"));
    }

    @Test
    public void openThisImageOpensTheGalleryAtTheNamedAlbum() {
        // Registers MediaStoreStandIn under the media authority, so resolver inserts and queries
        // on media URIs reach its in-memory SQLite table.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        addImage("/sdcard/DCIM/Camera/a.jpg", "Camera", 11);
        addImage("/sdcard/DCIM/Game/b.png", "Game", 22);
        addImage("/sdcard/DCIM/Game/c.png", "Game", 22);
        // An image with a null album checks that the lookup copes with a missing bucket name.
        addImage("/sdcard/DCIM/d.png", null, 33);

        plugin.openThisImage(activity, "Game");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.android.gallery3d", "com.android.gallery3d.app.GalleryActivity"),
                opened.getComponent());
        // The cursor from the album lookup must be closed once the plugin has finished with it.
        assertTrue(MediaStoreStandIn.lastCursor.isClosed());
        assertEquals(Uri.parse("content://media/external/images/media?bucketId=22"), opened.getData());

        // An album with no matching images falls back to the plain external images URI.
        plugin.openThisImage(activity, "Holiday");
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(activity).getNextStartedActivity().getData());
    }

    /**
     * The keys match the columns of the provider's images table, so an insert stores all three
     * values.
     */
    private void addImage(String path, String album, int bucketId) {
        ContentValues image = new ContentValues();
        image.put("_data", path);
        image.put("bucket_display_name", album);
        image.put("bucket_id", bucketId);
        activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
    }

    @Test
    public void userCountryPrefersSimThenNetworkButNotOnCdma() {
        TelephonyManager tm = (TelephonyManager) activity.getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        ShadowTelephonyManager shadow = shadowOf(tm);
        shadow.setSimCountryIso("DE");
        shadow.setNetworkCountryIso("FR");
        // The SIM country wins over the network country and comes back lower-cased.
        assertEquals("de", plugin.getUserCountry(activity));

        shadow.setSimCountryIso("");
        assertEquals("fr", plugin.getUserCountry(activity));

        // On a CDMA phone the network country is not used, so with an empty SIM country the result
        // is null.
        shadow.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertNull(plugin.getUserCountry(activity));
    }
}
