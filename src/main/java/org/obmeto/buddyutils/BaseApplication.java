/*
 * Shared helpers for an Android app whose Application class extends this abstract one. onCreate
 * stores the instance in a static field and sets up the global image loader, and most static
 * helpers reach the app context through that field, so they depend on onCreate having run first.
 * The helpers build loading and alert dialogs, work out ages and distances, look up addresses and
 * the most accurate last known location, share a displayed image through a content URI, and open a
 * feedback email chooser. The show and dismiss methods share one static progress dialog reference.
 */
package org.obmeto.buddyutils;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public abstract class BaseApplication extends Application {
    /**
     * These formatters use a fixed US locale, so month names and AM/PM text stay in English
     * whatever language the device uses.
     */
    public static final SimpleDateFormat FULL_DATE_FORMAT = new SimpleDateFormat("d MMMM yyyy", Locale.US);
    public static final SimpleDateFormat SHORT_DATE_FORMAT = new SimpleDateFormat("d/MM/yy", Locale.US);
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a", Locale.US);
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d MMM yyyy", Locale.US);
    /**
     * The pattern prints at most two decimals and drops trailing zeros: 3.5 gives "3.5", 2.0 gives
     * "2" and 1.256 gives "1.26".
     */
    public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.##");

    public static final String LOG_TAG = "myapplication";
    public static final String LOG_FIREBASE_LISTENER = "firebaseListener";
    public static final String GEOFIRE = "Geofire";

    public static final String USER = "User";
    public static final String LIKE = "Like";
    public static final String PROFILE_IMAGES = "ProfileImages";
    public static final String REPORT = "Report";
    public static final String REFERRAL = "Referral";
    public static final String FCMTOKEN = "fcmToken";

    /**
     * Set in onCreate and read by the static helpers as their context, so those helpers only work
     * once the application has been created.
     */
    public static Application application;

    public static final String INTENT_KEY = "intentkey";

    @Override
    public void onCreate() {
        super.onCreate();
        // This is assigned before the image loader setup, so anything triggered from here on
        // already sees the instance.
        application = this;


        // Default display options: a sync icon while an image loads, a person icon for an empty
        // URI or a failed load, and caching in both memory and disk.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.ic_sync_gray_24dp)
                        .showImageForEmptyUri(R.drawable.ic_person_gray_24dp)
                        .showImageOnFail(R.drawable.ic_person_gray_24dp)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .build())
                .build();
        // The loader must be initialised before any display call, and doing it in onCreate does
        // this once per process.
        ImageLoader.getInstance().init(config);
    }

    /**
     * Only one loading dialog is tracked at a time, and this field is the link between the show
     * and dismiss methods.
     */
    private static ProgressDialog loadingDialog;

    public static void showLoadingDialog(Activity activity) {
        // && binds tighter than ||, so this returns early if a dialog is already showing, or if
        // the activity is finishing and a new window could not be attached to it.
        if (loadingDialog != null && loadingDialog.isShowing() || activity.isFinishing()) {
            return;
        }

        loadingDialog = new ProgressDialog(activity);
        loadingDialog.setIndeterminate(true);
        loadingDialog.setMessage(activity.getString(R.string.buddyutils_loading));
        // The dialog can't be closed with the back key or by an outside touch, so it stays up
        // until dismissLoadingDialog is called.
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    /**
     * This does nothing if no dialog is up. The reference is dropped after dismissal.
     */
    public static void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Single-method callback that hands a result of type T to the caller.
     */
    public interface Callback<T> {
        void result(T x);
    }

    /**
     * Builds but does not show the dialog. A view id of 0 means no custom layout. A positive
     * button is added through the builder only when both its text and its listener are given,
     * while a negative button needs only its text and may have a null listener. The title is
     * written into the custom title layout when the dialog is shown, and the caller's show
     * listener runs after that.
     */
    public static AlertDialog getAlertDialog(final Activity context,
                                             final String title,
                                             final @LayoutRes int view,
                                             final String negativetext,
                                             final DialogInterface.OnClickListener negativeListener,
                                             final String positivetext,
                                             final DialogInterface.OnClickListener positiveListener,
                                             final DialogInterface.OnShowListener onShowListener) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setCustomTitle(context.getLayoutInflater().inflate(R.layout.view_custom_title, null))
                .setCancelable(true);

        if (view != 0) {
            builder.setView(view);
        }

        if (positivetext != null && positiveListener != null) {
            builder.setPositiveButton(positivetext, positiveListener);
        }

        if (negativetext != null) {
            builder.setNegativeButton(negativetext, negativeListener);
        }

        final AlertDialog alertDialog = builder.create();
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positivetext, positiveListener);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // Looking up the title view inside onShow works because by then the custom title
                // layout has been inflated into the dialog window.
                TextView titleview = alertDialog.findViewById(R.id.dialog_title);
                if (titleview != null) {
                    titleview.setText(title);
                }
                // Button colours are set at show time because the dialog's buttons are only
                // reachable through getButton once the dialog has been created.
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.button_gray));
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.button_blue));

                // The caller's listener runs last, so it sees the title and button colours already
                // applied.
                onShowListener.onShow(alertDialog);
            }
        });

        return alertDialog;
    }

    /**
     * List variant: the items appear as a single-choice list with nothing pre-selected (-1) and no
     * listener, so picking an item calls back nothing. Unlike the layout variant, it takes no show
     * listener of its own.
     */
    public static AlertDialog getAlertDialog(final Activity context,
                                             final String title,
                                             final String[] items,
                                             final String negativetext,
                                             final DialogInterface.OnClickListener negativeListener,
                                             final String positivetext,
                                             final DialogInterface.OnClickListener positiveListener) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setCustomTitle(context.getLayoutInflater().inflate(R.layout.view_custom_title, null))
                .setCancelable(true);

        if (items != null) {
            builder.setSingleChoiceItems(items, -1, null);
        }

        if (positivetext != null && positiveListener != null) {
            builder.setPositiveButton(positivetext, positiveListener);
        }

        if (negativetext != null) {
            builder.setNegativeButton(negativetext, negativeListener);
        }

        final AlertDialog alertDialog = builder.create();
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positivetext, positiveListener);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                TextView titleview = alertDialog.findViewById(R.id.dialog_title);
                if (titleview != null) {
                    titleview.setText(title);
                }
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.button_gray));
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.button_blue));
            }
        });

        return alertDialog;
    }

    /**
     * Scans the entries in the map's iteration order and returns the key of the first one whose
     * value matches. Objects.equals lets a null value match a null entry. It returns null when
     * nothing matches, which a caller can't tell apart from a matching null key.
     */
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * dob is in epoch milliseconds and is read in the default time zone. The year difference is
     * cut by one if this year's birthday hasn't been reached yet. For example, a birth on 20 Aug
     * 1990 checked on 10 Mar 2024 gives 34, and since March comes before August the result is
     * "33". On the birthday itself the full difference is kept.
     */
    public static String getAge(long dob) {

        Calendar dobcal = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        dobcal.setTimeInMillis(dob);

        int yearDiff = today.get(Calendar.YEAR) - dobcal.get(Calendar.YEAR);
        // && binds tighter than ||, so the day is only compared when the months are equal.
        if (today.get(Calendar.MONTH) < dobcal.get(Calendar.MONTH)
                || today.get(Calendar.MONTH) == dobcal.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dobcal.get(Calendar.DAY_OF_MONTH)) {
            yearDiff--;
        }

        return String.valueOf(yearDiff);
    }

    // set distance between two locations
    public static void setDistance(LatLng mylatlng, LatLng otherlatlng, TextView textView) {
        if (mylatlng == null || otherlatlng == null || FirebaseAuth.getInstance().getUid() == null) {
            textView.setVisibility(View.GONE);
            return;
        }

        Location myloc = new Location("My Location");
        myloc.setLatitude(mylatlng.latitude);
        myloc.setLongitude(mylatlng.longitude);

        Location otherloc = new Location("User Location");
        otherloc.setLatitude(otherlatlng.latitude);
        otherloc.setLongitude(otherlatlng.longitude);

        // distanceTo returns metres, so dividing by 1000 gives kilometres, and the int cast
        // truncates: 1999 m becomes 1.999 and is shown as "1 Km", and anything under 1000 m shows
        // "0 Km".
        float distance = myloc.distanceTo(otherloc) / 1000;
        int showdistance = (int) distance;

        textView.setText(showdistance + " Km");
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a chooser for a mailto intent to a fixed support address. When a user is signed in,
     * the subject ends with their uid, trimmed through cleanString.
     */
    public static void sendFeedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO
                , Uri.fromParts("mailto", "support@feedback.example", null));
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback on " + application.getString(R.string.app_name));
        } else {
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    "Feedback on " + application.getString(R.string.app_name) + " from: " + cleanString(FirebaseAuth.getInstance().getUid()));
        }
        intent.putExtra(Intent.EXTRA_TEXT, "I want to give feedback " +
                "\nAbout: " + application.getString(R.string.app_name) + " Android App" +
                "\nFeedback: "
        );
        Intent chooser = Intent.createChooser(intent, "Send feedback");
        // NEW_TASK is required because the chooser is started from the application context rather
        // than from an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.getApplicationContext().startActivity(chooser);

    }

    /**
     * Turns null into an empty string and trims anything else, so callers can concatenate the
     * result without a null check.
     */
    public static String cleanString(String string) {
        if (string == null) {
            return "";
        } else {
            return string.trim();
        }
    }

    public static String getTrace() {
        StackTraceElement[] traceElements = new Throwable().getStackTrace();
        String methodName = traceElements[1].getMethodName();
        String className = traceElements[1].getClassName();
        int lineNumber = traceElements[1].getLineNumber();
        className = className.substring(className.lastIndexOf('.') + 1);
        return className + ": " + methodName + "() [" + lineNumber + "] - ";
    }

    public static void showToast(final String message) {
        // Posting to the main looper lets this be called from any thread. The toast appears
        // asynchronously, after the caller has returned.
        final Handler handler = new Handler(application.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(application, message, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Reverse-geocodes the point, asking for at most one result, through a blocking lookup. It
     * returns the first non-null value of address line, sub-locality, locality, premises and
     * country name. It returns null if all of these are null, or if any step throws, since every
     * exception is caught and only printed.
     */
    public static String getAddress(LatLng place) {
        String address = null;
        List<Address> addresses = null;

        try {
            Geocoder geocoder = new Geocoder(application.getApplicationContext());

            addresses = geocoder.getFromLocation(place.latitude, place.longitude, 1);

            if (addresses.get(0).getAddressLine(0) != null) {
                address = addresses.get(0).getAddressLine(0);
            } else if (addresses.get(0).getSubLocality() != null) {
                address = addresses.get(0).getSubLocality();
            } else if (addresses.get(0).getLocality() != null) {
                address = addresses.get(0).getLocality();
            } else if (addresses.get(0).getPremises() != null) {
                address = addresses.get(0).getPremises();
            } else if (addresses.get(0).getCountryName() != null) {
                address = addresses.get(0).getCountryName();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return address;
    }

    /**
     * Among the cached fixes of all providers, this keeps the one with the smallest accuracy
     * radius. Only when both limits are positive is that fix rejected for having a radius above
     * minAccuracy metres or being older than validTime milliseconds. For example, with 50 and
     * 60000, a 30 m fix taken 90 s ago returns null.
     */
    public static Location getLastKnownLocation(float minAccuracy, long validTime) {
        Location bestResult = null;
        float bestAccuracy = Float.MAX_VALUE;
        long bestTime = Long.MIN_VALUE;


        LocationManager lm = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }

        for (String provider : lm.getAllProviders()) {
            // Fixes are read only while fine or coarse location permission is granted; otherwise
            // the loop reads nothing and the result stays null.
            if (ContextCompat.checkSelfPermission(application, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(application, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null) {
                    float accuracy = location.getAccuracy();
                    long time = location.getTime();

                    // Accuracy is a radius in metres, so lower is better. With a strict less-than,
                    // a tie keeps the fix from the provider listed earlier.
                    if (accuracy < bestAccuracy) {
                        bestResult = location;
                        bestAccuracy = accuracy;
                        bestTime = time;
                    }
                }
            }
        }

        // When either limit is zero or negative, the most accurate fix is returned however old or
        // imprecise it is.
        if (minAccuracy > 0F && validTime > 0L) {
            if (bestAccuracy > minAccuracy || (System.currentTimeMillis() - bestTime) > validTime) {
                return null;
            }
        }

        return bestResult;
    }


    /**
     * Only bitmap drawables can be shared; anything else returns without doing anything. The
     * bitmap is written as a JPEG to a single cache file that every call overwrites. That file is
     * then exposed through a FileProvider content URI and sent with a chooser started from the
     * view's context.
     */
    public static void shareImage(ImageView imageView) {
        if (!(imageView.getDrawable() instanceof BitmapDrawable))
            return;

        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

        try {
            File imagesDir = new File(application.getCacheDir(), "images");
            imagesDir.mkdirs();

            // Overwrite the same file
            FileOutputStream outputStream = new FileOutputStream(imagesDir + "/image.jpg");
            // Quality 100 is the highest JPEG setting, so the copy loses as little detail as JPEG
            // allows.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

            outputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        File imagePath = new File(application.getCacheDir(), "images");
        File newFile = new File(imagePath, "image.jpg");
        Uri imagePhotoUri = FileProvider.getUriForFile(application, "org.obmeto.facecam_viewer.fileprovider", newFile);
        if (imagePhotoUri != null) {
            // Create new intent.
            Intent intent = new Intent();

            // Grant temporary read permission to the content URI
            intent.setAction(Intent.ACTION_SEND);
            // The read grant lets whichever app the user picks open the content URI, since it has
            // no direct access to this app's cache directory.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The MIME type is taken from the content resolver, so the receiving app sees the type
            // the provider reports for the file.
            intent.setDataAndType(imagePhotoUri, application.getContentResolver().getType(imagePhotoUri));
            intent.putExtra(Intent.EXTRA_STREAM, imagePhotoUri);
            imageView.getContext().startActivity(Intent.createChooser(intent, "Choose an app"));

        }
    }

    /**
     * The bounds may be passed in either order, and x is clamped between them. For example,
     * fitInRange(10, 0, 12.5) takes 10 as the upper bound and returns 10.0, while fitInRange(10,
     * 0, 5.5) returns 5.5 unchanged.
     */
    public static double fitInRange(int min, int max, double x) {
        int upper = (min > max) ? min : max;
        int lower = (min < max) ? min : max;
        if (x > upper) {
            return upper;
        } else if (x < lower) {
            return lower;
        } else {
            return x;
        }
    }
}
