/*
 * Tests the static helpers of BaseApplication under Robolectric: each test calls one helper and
 * checks what it did to views, dialogs, started intents, toasts or return values. The loading
 * dialog, the FirebaseAuth sign-in and the geocoder results all outlive a single test. So setUp
 * builds a fresh themed Activity, and tearDown clears those three after every test. Geocoder
 * lookups are answered by the GeocodingService shadow. Location, toast, dialog and
 * started-activity checks read Robolectric shadows.
 */
package org.obmeto.buddyutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Config annotation installs GeocodingService, so every Geocoder created during these tests,
 * including any inside BaseApplication, uses its getFromLocation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BaseApplicationTest.GeocodingService.class)
public class BaseApplicationTest {

    /** Stands in for the geocoding service: every Geocoder answers with {@link #results}. */
    @Implements(Geocoder.class)
    public static class GeocodingService {
        /**
         * One static list serves every Geocoder instance. It is returned by reference, so a test
         * that edits an Address already in the list changes what the next lookup sees.
         */
        static List<Address> results = new ArrayList<>();

        /**
         * Replaces Geocoder.getFromLocation. The coordinates and maxResults are ignored, so every
         * lookup gets the same list.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return results;
        }
    }

    /**
     * A fresh Activity for each test, used as the context for views and dialogs and as the starter
     * whose launched intents the share test inspects.
     */
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The support-library AlertDialog refuses to build without an AppCompat theme, so the
        // dialog tests depend on this line.
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
    }

    @After
    public void tearDown() {
        // Each of these clears state that would otherwise leak into the next test: a static
        // loading dialog left showing, a signed-in user that changes the distance and feedback
        // results, and addresses the next getAddress call would find.
        BaseApplication.dismissLoadingDialog();
        FirebaseAuth.getInstance().signOut();
        GeocodingService.results = new ArrayList<>();
    }

    private static Application app() {
        // Returns the Application Robolectric created for this test, which the first test expects
        // BaseApplication to have stored in its static field.
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void onCreateSetsApplicationAndImageLoaderPlaceholders() {
        assertSame(app(), BaseApplication.application);

        ImageView empty = new ImageView(activity);
        // An empty URI must yield the person placeholder, and a file URI that cannot load must
        // yield the sync placeholder. Checking the drawable's source resource id shows which
        // placeholder ImageLoader was configured with.
        ImageLoader.getInstance().displayImage("", empty);
        assertEquals(R.drawable.ic_person_gray_24dp, shadowOf(empty.getDrawable()).getCreatedFromResId());

        ImageView loading = new ImageView(activity);
        ImageLoader.getInstance().displayImage("file:///missing.jpg", loading);
        assertEquals(R.drawable.ic_sync_gray_24dp, shadowOf(loading.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void loadingDialogShowsAndDismisses() {
        BaseApplication.showLoadingDialog(activity);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.isIndeterminate());
        assertFalse(shadowOf(dialog).isCancelable());
        ArrayList<View> message = new ArrayList<>();
        // findViewsWithText collects every view whose text contains the loading string, so exactly
        // one match means the message appears once in the dialog.
        dialog.getWindow().getDecorView().findViewsWithText(message,
                activity.getString(R.string.buddyutils_loading), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, message.size());

        BaseApplication.dismissLoadingDialog();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loadingDialogIsNotShownTwiceNorOnAFinishingActivity() {
        BaseApplication.showLoadingDialog(activity);
        Dialog first = ShadowDialog.getLatestDialog();
        BaseApplication.showLoadingDialog(activity);
        // The latest dialog is unchanged, so a second show while one is up creates no new dialog.
        assertSame(first, ShadowDialog.getLatestDialog());
        BaseApplication.dismissLoadingDialog();

        activity.finish();
        BaseApplication.showLoadingDialog(activity);
        // After finish() the Activity is finishing, and the helper must not show a dialog on it,
        // so the latest dialog is still the first one.
        assertSame(first, ShadowDialog.getLatestDialog());
    }

    /**
     * Checks the title view and that the negative and positive buttons were recoloured gray and
     * blue, resolved through the same colour resources.
     */
    private static void assertTitleAndButtonColours(AlertDialog dialog, String title) {
        assertEquals(title, ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals(app().getResources().getColor(R.color.button_gray),
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getCurrentTextColor());
        assertEquals(app().getResources().getColor(R.color.button_blue),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getCurrentTextColor());
    }

    @Test
    public void layoutDialogHasTitleBodyColoursThenCallersShowListener() {
        final AtomicReference<DialogInterface> shown = new AtomicReference<>();
        AlertDialog dialog = BaseApplication.getAlertDialog(activity, "Title",
                android.R.layout.simple_list_item_1, "No", null, "Yes",
                (d, which) -> { }, d -> {
                    // This runs inside the caller's show listener, so it proves the title is
                    // already in place when the caller's listener fires.
                    assertEquals("Title", ((TextView) ((AlertDialog) d).findViewById(R.id.dialog_title)).getText().toString());
                    shown.set(d);
                });
        dialog.show();
        // The show listener is delivered through the main looper, so idling it runs the listener
        // before the assertions read the shared reference.
        ShadowLooper.idleMainLooper();

        assertSame(dialog, shown.get());
        assertTitleAndButtonColours(dialog, "Title");
        // simple_list_item_1 holds a view with id text1, so finding it proves the given layout was
        // inflated as the body.
        assertTrue(dialog.findViewById(android.R.id.text1) != null);
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void itemsDialogHasTitleColoursAndNoItemChecked() {
        AlertDialog dialog = BaseApplication.getAlertDialog(activity, "Pick",
                new String[]{"a", "b"}, "No", null, "Yes", (d, which) -> { });
        dialog.show();
        ShadowLooper.idleMainLooper();

        assertTitleAndButtonColours(dialog, "Pick");
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // -1 is ListView.INVALID_POSITION, meaning the two-item list opens with nothing checked.
        assertEquals(-1, dialog.getListView().getCheckedItemPosition());
    }

    @Test
    public void getKeyByValueGivesFirstMatchingKeyElseNull() {
        // LinkedHashMap keeps insertion order, so with 2 mapped by both "first" and "second", the
        // first key met in iteration is "first". The value 3 has no key and gives null.
        Map<String, Integer> map = new LinkedHashMap<>();
        map.put("one", 1);
        map.put("first", 2);
        map.put("second", 2);
        assertEquals("first", BaseApplication.getKeyByValue(map, 2));
        assertNull(BaseApplication.getKeyByValue(map, 3));
    }

    @Test
    public void getAgeCountsWholeYears() {
        Calendar dob = Calendar.getInstance();
        // The birth date is set to 32 years and one day ago, giving 32 full years. Adding two days
        // moves it to one day short of 32 years, giving 31.
        dob.add(Calendar.YEAR, -32);
        dob.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals("32", BaseApplication.getAge(dob.getTimeInMillis()));
        dob.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals("31", BaseApplication.getAge(dob.getTimeInMillis()));
    }

    @Test
    public void setDistanceShowsWholeKilometres() {
        FirebaseAuth.getInstance().signIn("user1");
        TextView view = new TextView(activity);
        view.setVisibility(View.GONE);
        // One degree of longitude on the equator is about 111.2 km, so showing whole kilometres
        // gives "111 Km". The view starts GONE, so the result also has to make it visible.
        BaseApplication.setDistance(new LatLng(0, 0), new LatLng(0, 1), view);
        assertEquals("111 Km", view.getText().toString());
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void setDistanceHidesWithoutBothPointsOrASignedInUser() {
        TextView view = new TextView(activity);
        // With nobody signed in, the view must end up GONE even though both points are present.
        // With a user signed in, a null point on either side also hides it.
        BaseApplication.setDistance(new LatLng(0, 0), new LatLng(0, 1), view);
        assertEquals(View.GONE, view.getVisibility());

        FirebaseAuth.getInstance().signIn("user1");
        view.setVisibility(View.VISIBLE);
        BaseApplication.setDistance(null, new LatLng(0, 1), view);
        assertEquals(View.GONE, view.getVisibility());
        view.setVisibility(View.VISIBLE);
        BaseApplication.setDistance(new LatLng(0, 0), null, view);
        assertEquals(View.GONE, view.getVisibility());
    }

    private static Intent nextChooser(ContextWrapper context) {
        // Takes the next activity start recorded on the given context and asserts it is a chooser,
        // whose wrapped intent the callers then inspect.
        Intent chooser = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    @Test
    public void sendFeedbackMailsSupportFromTheSignedInUser() {
        // The uid is padded with spaces, and the expected subject holds "user1" with no spaces, so
        // the helper must trim it.
        FirebaseAuth.getInstance().signIn(" user1 ");
        BaseApplication.sendFeedback();
        Intent chooser = nextChooser(app());
        // The chooser is started from the application context, not an Activity, and Android
        // requires FLAG_ACTIVITY_NEW_TASK for such a start.
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("support@feedback.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Feedback on buddyutils from: user1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void sendFeedbackSignedOutLeavesTheUserOut() {
        BaseApplication.sendFeedback();
        assertEquals("Feedback on buddyutils",
                nextChooser(app()).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void cleanStringTrimsAndTurnsNullEmpty() {
        assertEquals("", BaseApplication.cleanString(null));
        assertEquals("a b", BaseApplication.cleanString("  a b \n"));
    }

    @Test
    public void getTraceNamesItsCaller() {
        // The line number is read on the same line as the getTrace call, so both point at one
        // line. Splitting them onto two lines would break the equality.
        String trace = BaseApplication.getTrace(); int line = new Throwable().getStackTrace()[0].getLineNumber();
        assertEquals("BaseApplicationTest: getTraceNamesItsCaller() [" + line + "] - ", trace);
    }

    @Test
    public void showToastFromAnotherThread() throws Exception {
        Thread thread = new Thread(() -> BaseApplication.showToast("hello"));
        thread.start();
        // join waits until the worker thread has called showToast. Idling the main looper then
        // runs whatever that call queued, so the toast exists before it is read.
        thread.join();
        ShadowLooper.idleMainLooper();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getAddressGivesMostSpecificFieldOfFirstResult() {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Main Street");
        address.setLocality("Town");
        GeocodingService.results.add(address);
        // The first result's address line wins over its locality. Once the line is cleared the
        // sub-locality wins, and once that is cleared the locality is used. Each step edits the
        // same Address held in the shared list.
        assertEquals("1 Main Street", BaseApplication.getAddress(new LatLng(1, 2)));

        address.setAddressLine(0, null);
        address.setSubLocality("Quarter");
        assertEquals("Quarter", BaseApplication.getAddress(new LatLng(1, 2)));
        address.setSubLocality(null);
        assertEquals("Town", BaseApplication.getAddress(new LatLng(1, 2)));
    }

    @Test
    public void getAddressIsNullWithoutResult() {
        assertNull(BaseApplication.getAddress(new LatLng(1, 2)));
        // With an empty results list the answer is null, and a null point also yields null.
        assertNull(BaseApplication.getAddress(null));
    }

    /**
     * Builds a fix with the given accuracy in metres, timestamped ageMillis before now, and
     * registers it as the provider's last known location in the shadowed LocationManager. It
     * returns the fix so callers can check identity.
     */
    private static Location fix(String provider, float accuracy, long ageMillis) {
        Location location = new Location(provider);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - ageMillis);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(provider, location);
        return location;
    }

    @Test
    public void getLastKnownLocationGivesMostAccurateFix() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        fix(LocationManager.NETWORK_PROVIDER, 30, 1000);
        Location best = fix(LocationManager.GPS_PROVIDER, 10, 1000);
        // Coarse permission alone is enough. Of the network fix at 30 m and the GPS fix at 10 m,
        // the 10 m one is returned.
        assertSame(best, BaseApplication.getLastKnownLocation(50, 60000));
    }

    @Test
    public void getLastKnownLocationIsNullWithoutPermissionOrWhenTooInaccurateOrOld() {
        Location location = fix(LocationManager.GPS_PROVIDER, 10, 1000);
        // Without any location permission the result is null even with a registered fix.
        assertNull(BaseApplication.getLastKnownLocation(0, 0));

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fix is 10 m accurate and 1000 ms old. A limit of 5 rejects it on accuracy, a limit
        // of 500 rejects it on age, and limits of 50 and 60000 accept it.
        assertNull(BaseApplication.getLastKnownLocation(5, 60000));
        assertNull(BaseApplication.getLastKnownLocation(50, 500));
        assertSame(location, BaseApplication.getLastKnownLocation(50, 60000));
    }

    @Test
    public void shareImageSendsCachedJpegThroughFileProvider() {
        ImageView view = new ImageView(activity);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        BaseApplication.shareImage(view);

        File file = new File(app().getCacheDir(), "images/image.jpg");
        // A non-empty file proves the bitmap was compressed and written into the cache's images
        // folder before sharing.
        assertTrue(file.length() > 0);
        Intent send = nextChooser(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = Uri.parse("content://org.obmeto.facecam_viewer.fileprovider/images/image.jpg");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getData());
        assertEquals("image/jpeg", send.getType());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The read grant lets the receiving app open the content URI served by the file provider.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareImageSharesNothingButABitmap() {
        ImageView view = new ImageView(activity);
        // A ColorDrawable has no bitmap, so nothing is started.
        view.setImageDrawable(new ColorDrawable(0xFF000000));
        BaseApplication.shareImage(view);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fitInRangeClampsWithBoundsInEitherOrder() {
        // The bounds come as 10 then 0, so 12.5 clamps to 10. With bounds 0 and 10, -1 clamps to 0
        // and 4.5 stays as is. A delta of 0 demands exact values.
        assertEquals(10.0, BaseApplication.fitInRange(10, 0, 12.5), 0);
        assertEquals(0.0, BaseApplication.fitInRange(0, 10, -1), 0);
        assertEquals(4.5, BaseApplication.fitInRange(0, 10, 4.5), 0);
    }
}
