package helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import com.DaldaNex.V.X.tinyforfacebookfree.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The screens' shared settings and small system actions: theme, bars, links, connection state.
 */
public class AppSettings {
    private final Context context;

    public AppSettings(Context context) {
        this.context = context;
    }

    /**
     * Colours the status bar, and the navigation bar when navigationBarColor is not 0; lightBars
     * asks for dark status bar icons and extraUiFlags are added to the window's UI flags.
     */
    public void setSystemBarColors(Activity activity, int navigationBarColor, int statusBarColor, boolean lightBars, int extraUiFlags) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        window.setStatusBarColor(statusBarColor);
        if (navigationBarColor != 0) {
            window.setNavigationBarColor(navigationBarColor);
        }
        int flags = window.getDecorView().getSystemUiVisibility() | extraUiFlags;
        if (lightBars && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * The saved theme number, 0 when none is saved.
     */
    public int getThemeIndex() {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("theme_index", 0);
    }

    public boolean isColorDark(int color) {
        return ColorUtils.calculateLuminance(color) < 0.5;
    }

    public Drawable getTintedDrawable(int drawableRes, String color) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, Color.parseColor(color));
        return drawable;
    }

    /**
     * Sends the user to the location settings when no location provider is on.
     */
    public void enableLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    public void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void showSnackbar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * The TextView that shows the toolbar's title, or null while the toolbar has no title.
     */
    public TextView getToolbarTitleView(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().equals(toolbar.getTitle())) {
                return (TextView) child;
            }
        }
        return null;
    }

    /**
     * Opens the link in another app; a snackbar on view says so when none can.
     */
    public void openInBrowser(View view, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            showSnackbar(view, context.getString(R.string.cant_resolve_link));
        }
    }

    /**
     * Whether the device has a connected network, computed on an I/O thread.
     */
    public Observable<Boolean> checkConnection() {
        return Observable.fromCallable(() -> {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = manager.getActiveNetworkInfo();
            return network != null && network.isConnected();
        }).subscribeOn(Schedulers.io());
    }

    public boolean isServiceRunning(Class<?> service) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The other person's id in a conversation URL: of the two ids in "tid=cid.c.A:B" the one
     * that is not the signed-in user's (the site's c_user cookie); a URL with a single "fbid="
     * gives that id, and one with no id "".
     */
    public String parseMessageUserId(String url) {
        Matcher matcher = Pattern.compile("cid\\.c\\.(\\d+)(?::|%3A)(\\d+)").matcher(url);
        if (matcher.find()) {
            return matcher.group(1).equals(signedInUserId()) ? matcher.group(2) : matcher.group(1);
        }
        return parseBuddyListUserId(url);
    }

    /**
     * The id in a chat-list URL such as "...?fbid=100003333333333&click_type=buddylist", or "".
     */
    public String parseBuddyListUserId(String url) {
        Matcher matcher = Pattern.compile("fbid=(\\d+)").matcher(url);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static String signedInUserId() {
        String cookies = CookieManager.getInstance().getCookie("https://touch.facebook.com/");
        Matcher matcher = Pattern.compile("c_user=(\\d+)").matcher(cookies == null ? "" : cookies);
        return matcher.find() ? matcher.group(1) : null;
    }

    public boolean hasOverlayPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public void copyLink(String url) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", url));
        showToast(context.getString(R.string.link_copied));
    }

    public void shareLink(String url) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, url);
        context.startActivity(Intent.createChooser(share, context.getString(R.string.share)));
    }
}
