/*
 * Hosts the Capacitor web view and links its JavaScript to TowelService. A bridge object exposed
 * to page scripts turns start, pause, resume and stop calls into intents for the service. The
 * service sends events back through emitServiceEvent, which dispatches them to the page as a DOM
 * event. A static reference to the live activity and a static foreground flag are shared with the
 * service, which uses the flag to decide whether to post notifications.
 */
package net.soltelor.towelgrip;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Request code that identifies the notification permission request.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 1001;

    // 実行中サービスのコールバック用
    private static MainActivity instance;

    // UI表示状態（ActivityのonResume / onPauseで管理）
    private static boolean isForeground = true;

    // UI表示中かどうかを返す
    public static boolean isForeground() {
        // The flag starts true and is set back to true in onDestroy, so when no activity exists
        // the service treats the UI as visible and posts no status notifications.
        return isForeground;
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the service reach this activity through getInstance; onDestroy clears it.
        instance = this;

        // WebView に JavaScript Interface を追加
        try {
            // Any exception while reaching the bridge is swallowed, so the activity still starts,
            // just without the script interface.
            android.webkit.WebView webView = this.getBridge().getWebView();
            if (webView != null) {
                // Only methods marked @JavascriptInterface are callable from the page, as
                // window.TowelBridge.
                webView.addJavascriptInterface(new TowelBridge(), "TowelBridge");
            }
        } catch (Exception ignored) {
        }

        // Android 13以上ではPOST_NOTIFICATIONSパーミッション確認
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        NOTIFICATION_PERMISSION_REQUEST);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isForeground = true;

        // ここでも JavaScript Interface を再登録する
        try {
            android.webkit.WebView webView = this.getBridge().getWebView();
            if (webView != null) {
                // Injecting again under the same name replaces the earlier object; injected
                // objects become visible to the page only after its next load.
                webView.addJavascriptInterface(new TowelBridge(), "TowelBridge");
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While this is false, the service turns its progress messages into notifications.
        isForeground = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        isForeground = true;
    }

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * JavaScript Interface クラス
     * WebViewのJSから呼び出される @JavascriptInterface 付きメソッド
     */
    private class TowelBridge {

        @android.webkit.JavascriptInterface
        public void start(int setMinutes, int minuteSeconds, int totalRounds) {
            // The values are passed on unchanged; the service multiplies setMinutes by
            // minuteSeconds for each set, so 2 and 60 give 120 seconds.
            Intent intent = new Intent(MainActivity.this, TowelService.class);
            intent.setAction(TowelService.ACTION_START);
            intent.putExtra("setMinutes", setMinutes);
            intent.putExtra("minuteSeconds", minuteSeconds);
            intent.putExtra("totalRounds", totalRounds);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O a service started this way must call startForeground soon,
                    // which TowelService does on every command while it is not running; failures
                    // to start are swallowed, so the page gets no error.
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            } catch (Exception ignored) {
            }
        }

        @android.webkit.JavascriptInterface
        public void pause() {
            Intent intent = new Intent(MainActivity.this, TowelService.class);
            intent.setAction(TowelService.ACTION_PAUSE);
            // Unlike start, this call is not wrapped in a try, so an exception reaches the bridge
            // call.
            startService(intent);
        }

        @android.webkit.JavascriptInterface
        public void resume() {
            Intent intent = new Intent(MainActivity.this, TowelService.class);
            intent.setAction(TowelService.ACTION_RESUME);
            startService(intent);
        }

        @android.webkit.JavascriptInterface
        public void stop() {
            Intent intent = new Intent(MainActivity.this, TowelService.class);
            intent.setAction(TowelService.ACTION_STOP);
            startService(intent);
        }
    }

    /**
     * サービスからJSへイベントを送信するヘルパーメソッド
     * TowelService.emitState() から呼び出される
     */
    public void emitServiceEvent(String event, Object data) {
        try {
            org.json.JSONObject detail = new org.json.JSONObject();
            detail.put("event", event);
            // Only Integer and String data are copied; null or any other type gives a detail with
            // no data key, such as {"event":"paused"}.
            if (data instanceof Integer) {
                detail.put("data", (int) data);
            } else if (data instanceof String) {
                detail.put("data", data);
            }

        // The JSON text is a valid JavaScript object literal, so it is spliced straight into the
        // script.
        final String js = "window.dispatchEvent(new CustomEvent('serviceEvent', {detail: "
                + detail.toString() + "}));";

        // The WebView must be driven from the UI thread, so evaluation is posted there whatever
        // thread calls this.
        runOnUiThread(() -> {
            // The bridge may already be gone by the time the posted block runs.
            if (getBridge() == null) return;
            android.webkit.WebView webView = getBridge().getWebView();
            if (webView != null) {
                webView.evaluateJavascript(js, null);
            }
        });
        } catch (Exception ignored) {
        }
    }
}
