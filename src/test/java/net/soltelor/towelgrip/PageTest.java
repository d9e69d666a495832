/*
 * Loads the bundled index.html in HtmlUnit, puts a script stub in place of the native bridge that
 * logs each call, and drives the page both ways. Button clicks must reach the stub with the form's
 * values. Dispatched serviceEvent CustomEvents must update the phase, seconds and status elements.
 * The stub is set after the page has loaded, so the page must look up window.TowelBridge when a
 * button is clicked.
 */
package net.soltelor.towelgrip;

import static org.junit.Assert.assertEquals;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.junit.Test;

import java.io.File;

/** The page in a browser, with a window.TowelBridge that records its calls. */
public class PageTest {

    @Test
    public void buttonsCallTowelBridgeAndEventsAreShown() throws Exception {
        try (WebClient browser = new WebClient()) {
            HtmlPage page = browser.getPage(new File("src/main/assets/public/index.html").toURI().toURL());
            // Each stub pushes its name, and start also pushes its three arguments joined by
            // commas, so a single join of calls gives one string to compare.
            page.executeJavaScript("var calls = []; window.TowelBridge = {"
                    + " start: function (a, b, c) { calls.push('start ' + [a, b, c]); },"
                    + " pause: function () { calls.push('pause'); },"
                    + " resume: function () { calls.push('resume'); },"
                    + " stop: function () { calls.push('stop'); } };");
            ((HtmlInput) page.getHtmlElementById("totalRounds")).setValue("2");
            for (String button : new String[]{"start", "pause", "resume", "stop"}) {
                page.getHtmlElementById(button).click();
            }
            // The first 2 is the totalRounds value set above. The 60 and the other 2 are whatever
            // the page's other inputs held when the test left them unchanged.
            assertEquals("start 2,60,2|pause|resume|stop",
                    page.executeJavaScript("calls.join('|')").getJavaScriptResult());

            assertShown(page, "{\"event\":\"started\"}", "phase", "セット 1/2");
            assertShown(page, "{\"event\":\"tick\",\"data\":42}", "seconds", "残り 42 秒");
            assertShown(page, "{\"event\":\"breakStart\",\"data\":0}", "phase", "休憩");
            assertShown(page, "{\"event\":\"roundStart\",\"data\":2}", "phase", "セット 2/2");
            assertShown(page, "{\"event\":\"paused\"}", "status", "一時停止中");
            assertShown(page, "{\"event\":\"stopped\"}", "status", "停止しました");
            assertShown(page, "{\"event\":\"finished\"}", "status", "トレーニング終了");
        }
    }

    /** Sends a serviceEvent as MainActivity.emitServiceEvent writes it. */
    private static void assertShown(HtmlPage page, String detail, String id, String text) {
        // detail is pasted into the script as an object literal, so it must be valid JavaScript,
        // not a quoted JSON string.
        page.executeJavaScript("window.dispatchEvent(new CustomEvent('serviceEvent', {detail: " + detail + "}));");
        assertEquals(text, page.getHtmlElementById(id).getTextContent());
    }
}
