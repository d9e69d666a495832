/*
 * Starts MainActivity under Robolectric after giving the shadow a WebView package, then checks
 * that the bridge's WebView carries a TowelBridge JavaScript interface and that notification
 * posting was the last permission asked for.
 */
package net.soltelor.towelgrip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A device has a WebView package; Capacitor checks its version before it loads the page. */
    static void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Test
    public void opensWithTowelBridgeAndAsksForNotifications() {
        installWebView();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertNotNull(shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("TowelBridge"));
        // The whole array is compared, so any extra permission asked in that same last request
        // fails the test.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
