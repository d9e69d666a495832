/*
 * Drives TowelService from the activity's TowelBridge interface. call invokes a bridge method by
 * reflection, takes the intent it started, and hands it to one ServiceController. record reads the
 * last script the WebView evaluated and turns a serviceEvent into an "event data" string.
 * waitMillis advances the main looper in 100 ms steps so timed work runs, and take drains the list
 * for each assertion.
 */
package net.soltelor.towelgrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each job runs through window.TowelBridge; the intents it sends are delivered to one TowelService. */
@RunWith(RobolectricTestRunner.class)
public class TowelServiceTest {

    private ActivityController<MainActivity> activity;
    private WebView webView;
    /**
     * Held as Object because its methods are reached only by reflection in call.
     */
    private Object towelBridge;
    private ServiceController<TowelService> service;
    /**
     * Rises by one for each delivered intent, matching the way start ids are numbered for
     * successive startCommand calls.
     */
    private int startId;
    private final List<String> events = new ArrayList<>();

    @Before
    public void launch() {
        MainActivityTest.installWebView();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        webView = activity.get().getBridge().getWebView();
        towelBridge = shadowOf(webView).getJavascriptInterface("TowelBridge");
    }

    /** Calls TowelBridge as the page does, then hands the service the intent that it sent. */
    private void call(String method, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        // The lookup assumes every argument is an int, so call("start", 1, 2, 2) resolves
        // start(int, int, int) and call("pause") resolves pause().
        Arrays.fill(types, int.class);
        java.lang.reflect.Method bridgeMethod = towelBridge.getClass().getMethod(method, types);
        bridgeMethod.setAccessible(true);
        bridgeMethod.invoke(towelBridge, args);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service is created only on the first call. Later intents go to the same instance,
        // even after it has stopped itself.
        if (service == null) {
            service = Robolectric.buildService(TowelService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, ++startId);
        record();
    }

    /** Keeps the serviceEvent that the WebView last ran, as "event data". */
    private void record() throws Exception {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Only the last evaluated script is visible, so record must run after every step to catch
        // each event before a newer one replaces it.
        if (js == null || !js.contains("'serviceEvent'")) return;
        // Cuts from the first {"event" through the first brace of the last }}. For example,
        // ...{detail: {"event":"tick","data":9}}))... gives {"event":"tick","data":9}.
        JSONObject detail = new JSONObject(js.substring(js.indexOf("{\"event\""), js.lastIndexOf("}}") + 1));
        events.add(detail.getString("event") + (detail.has("data") ? " " + detail.get("data") : ""));
        // Overwrites the last evaluated script with an empty one, so the same event is not
        // recorded again on the next step.
        webView.evaluateJavascript("", null);
    }

    private void waitMillis(long millis) throws Exception {
        for (long waited = 0; waited < millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            record();
        }
    }

    private List<String> take() {
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void runsSetsAndBreaksToTheEnd() throws Exception {
        call("start", 1, 2, 2);
        waitMillis(20_000);
        // Each phase shows tick 1 then tick 0, with a break between the two sets, then finished.
        // 20 s leaves ample time after the last phase.
        assertEquals(Arrays.asList("started", "tick 1", "tick 0", "breakStart 0", "tick 1", "tick 0",
                "roundStart 2", "tick 1", "tick 0", "finished"), take());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void pauseHoldsTheCountAndResumeGoesOn() throws Exception {
        call("start", 1, 10, 1);
        waitMillis(1_000);
        call("pause");
        call("resume");
        waitMillis(5_000);
        assertEquals(Arrays.asList("paused", "resumed", "started", "tick 9", "tick 8"), take());
        call("pause");
        // Three seconds while paused must add no tick.
        waitMillis(3_000);
        assertEquals(Arrays.asList("paused"), take());
        call("resume");
        waitMillis(2_000);
        // After resume the count goes on from 7, the value held at the pause, instead of starting
        // again at 9.
        assertEquals(Arrays.asList("resumed", "tick 7", "tick 6"), take());
    }

    @Test
    public void stopRemovesTheNotificationAndStopsTheService() throws Exception {
        call("start", 1, 10, 1);
        waitMillis(5_000);
        call("stop");
        waitMillis(3_000);
        assertEquals(Arrays.asList("started", "tick 9", "stopped"), take());
        assertNull(shadowOf(notifications()).getNotification(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // A start followed at once by stop must yield only stopped, with no started or ticks
        // during the five seconds after.
        call("start", 1, 10, 1);
        call("stop");
        waitMillis(5_000);
        assertEquals(Arrays.asList("stopped"), take());
    }

    @Test
    public void endOfSetIsPostedOnlyInTheBackground() throws Exception {
        // With the activity paused, the end of set 1 is expected as notification id 1 on the
        // towel_grip channel.
        activity.pause();
        call("start", 1, 2, 2);
        waitMillis(6_500);
        assertTrue(hasNotice("セット 1/2 終了"));

        activity.resume();
        waitMillis(6_500);
        // Once the activity is resumed, the end of set 2 must not appear as that notification's
        // title.
        assertFalse(hasNotice("セット 2/2 終了"));
    }

    private boolean hasNotice(String title) {
        Notification notice = shadowOf(notifications()).getNotification(1);
        // Id 1 is also the notification the stop test expects to be removed.
        return notice != null && "towel_grip_channel".equals(notice.getChannelId())
                && title.equals(notice.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void restartCountsOneASecondFromTheFullSet() throws Exception {
        call("start", 1, 10, 1);
        waitMillis(6_000);
        take();
        // A second start while the first is running must begin again from the full set at one tick
        // a second. Seven seconds then gives started plus ticks 9, 8 and 7, with no doubled ticks.
        call("start", 1, 10, 1);
        waitMillis(7_000);
        assertEquals(Arrays.asList("started", "tick 9", "tick 8", "tick 7"), take());
    }
}
