/*
 * Drives MainActivity under Robolectric through phone entry, code entry and the web portal,
 * asserting the nav destination, toasts, the saved NavigateUrl preference and WebView state.
 * start() must run first in each test, because every helper reads the activity field it sets.
 * Clicks and navigation post work to the main looper, so helpers idle it before asserting, and
 * await() polls for the replies the sign-in server in stubs sends back.
 */
package com.zenrilio.tmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.navigation.NavController;
import androidx.navigation.NavDirections;
import androidx.navigation.Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

// Runs against the sign-in stand-in: start with stubs/with-stub.sh (see README)
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Set only by start(); JUnit makes a new JobsTest for each test, so it never carries over
     * between tests.
     */
    MainActivity activity;

    ActivityController<MainActivity> start() {
        // setup() runs create, start, resume and visible, so the nav host and its first
        // destination exist on return.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        return screen;
    }

    NavController nav() {
        return Navigation.findNavController(activity, R.id.nav_host_fragment);
    }

    int at() {
        return nav().getCurrentDestination().getId();
    }

    void tap(int field, String text, int button) {
        ((EditText) activity.findViewById(field)).setText(text);
        activity.findViewById(button).performClick();
        // Idling runs what the click posted, such as a toast or a local navigation, before the
        // caller asserts; network replies still need await().
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Volley answers on the main looper: idle it until the destination is reached or a new toast is shown
    void await(int destination) throws InterruptedException {
        // Counting toasts first lets an error toast end the wait early; 200 rounds of 50 ms cap it
        // near 10 s, after which the caller's assertion reports the failure.
        int toasts = ShadowToast.shownToastCount();
        for (int i = 0; i < 200 && at() != destination && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    Bundle askForCode() throws InterruptedException {
        // Eleven digits pass the app's check; the ten-digit case in
        // wrongInputIsRefusedWithItsToast is refused without a request.
        tap(R.id.editTextPhone, "01712345678", R.id.button_first);
        await(R.id.SecondFragment);
        assertEquals(R.id.SecondFragment, at());
        return nav().getBackStackEntry(R.id.SecondFragment).getArguments();
    }

    WebView web() {
        return activity.findViewById(R.id.webview_container);
    }

    ShadowWebView portal() {
        return shadowOf(web());
    }

    void offline() {
        // A null active network makes ConnectionManager.isOnline return false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    void go(NavDirections directions, int destination) {
        nav().navigate(directions);
        shadowOf(Looper.getMainLooper()).idle();
        // Asserting after idling checks where navigation settled, which can differ from the
        // directions, as in the offline portal case.
        assertEquals(destination, at());
    }

    @Test
    public void job1_startsOnFirstFragment() {
        start();
        assertEquals(R.id.FirstFragment, at());
        assertNotNull(activity.findViewById(R.id.editTextPhoneLayout));
        assertNotNull(activity.findViewById(R.id.editTextPhone));
        assertNotNull(activity.findViewById(R.id.button_first));
    }

    @Test
    public void job2_phoneNumberOpensTheCodeScreen() throws InterruptedException {
        start();
        Bundle args = askForCode();
        // Status, otp and token come from the authentication reply; userKey is the number typed,
        // 01712345678.
        assertEquals("200", args.getString("status"));
        assertEquals("01712345678", args.getString("userKey"));
        assertTrue(args.getString("otp").matches("\\d{6}"));
        assertFalse(args.getString("token").isEmpty());
    }

    // sign-in is left last, once the host is looked up: stopping its queue then interrupts no lookup
    @Test
    public void job2and3_replyAfterLeavingIsDropped() throws InterruptedException {
        ActivityController<MainActivity> screen = start();
        String otp = askForCode().getString("otp");
        ((EditText) activity.findViewById(R.id.editOTP)).setText(otp);
        activity.findViewById(R.id.button_third).performClick();
        // Destroying right after the click leaves the authorization reply with no live screen; the
        // same is then done for the authentication request.
        screen.pause().stop().destroy();

        screen = start();
        ((EditText) activity.findViewById(R.id.editTextPhone)).setText("01712345678");
        activity.findViewById(R.id.button_first).performClick();
        screen.pause().stop().destroy();
        // The 2 s sleep lets both replies arrive and idling delivers them; with no assertions, the
        // test passes only if that delivery throws nothing.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void job3and4_codeOpensThePortal() throws InterruptedException {
        start();
        // The otp from the first reply goes back unchanged, so the server's authorization check
        // matches and returns the portal url.
        tap(R.id.editOTP, askForCode().getString("otp"), R.id.button_third);
        await(R.id.WebViewScreenFragment);
        assertEquals(R.id.WebViewScreenFragment, at());
        String url = activity.getSharedPreferences("USER", Context.MODE_PRIVATE).getString("NavigateUrl", null);
        assertEquals("https://api.service-provider.example/portal?user_key=01712345678", url);
        assertEquals(url, portal().getLastLoadedUrl());
        assertTrue(web().getSettings().getJavaScriptEnabled());
        assertTrue(portal().getWebViewClient() instanceof WebViewScreen.myWebClient);
    }

    @Test
    public void job5_telLinkOpensTheDialer() {
        // Reusing job6 starts on the portal from a saved url, so no network round trip is needed.
        job6_savedUrlStartsOnThePortal();
        // True means the client took the tel: link itself and started the dial intent checked
        // next; https links return false and stay in the WebView.
        assertTrue(portal().getWebViewClient().shouldOverrideUrlLoading(web(), "tel:01712345678"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01712345678", dial.getDataString());
        assertFalse(portal().getWebViewClient().shouldOverrideUrlLoading(web(), "https://api.service-provider.example/next"));
    }

    @Test
    public void job6_savedUrlStartsOnThePortal() {
        RuntimeEnvironment.getApplication().getSharedPreferences("USER", Context.MODE_PRIVATE).edit()
                .putString("NavigateUrl", "https://api.service-provider.example/portal").commit();
        start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.WebViewScreenFragment, at());
        assertEquals("https://api.service-provider.example/portal", portal().getLastLoadedUrl());
    }

    @Test
    public void job7_directionsReachTheirDestinations() {
        start();
        // Each step follows one generated direction and checks that it lands on its own
        // destination, covering all five actions.
        go(FirstFragmentDirections.actionFirstFragmentToSecondFragment(), R.id.SecondFragment);
        go(SecondFragmentDirections.actionSecondFragmentToFirstFragment(), R.id.FirstFragment);
        go(FirstFragmentDirections.actionFirstFragmentToWebViewScreenFragment(), R.id.WebViewScreenFragment);
        go(WebViewScreenDirections.actionSWebViewScreenFragmentToFirstFragment(), R.id.FirstFragment);
        go(FirstFragmentDirections.actionFirstFragmentToSecondFragment(), R.id.SecondFragment);
        go(SecondFragmentDirections.actionSecondFragmentToWebViewScreenFragment(), R.id.WebViewScreenFragment);
    }

    @Test
    public void wrongInputIsRefusedWithItsToast() throws InterruptedException {
        start();
        // Ten digits are refused locally: the toast is already there right after tap, with no
        // await.
        tap(R.id.editTextPhone, "0171234567", R.id.button_first);
        assertEquals(activity.getString(R.string.invalid_phone_number), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.FirstFragment, at());

        String otp = askForCode().getString("otp");
        // Dropping the first digit leaves five, which is refused as an invalid code.
        tap(R.id.editOTP, otp.substring(1), R.id.button_third);
        assertEquals(activity.getString(R.string.invalid_otp), ShadowToast.getTextOfLatestToast());

        // Any code other than the issued one draws Wrong code; if the otp is 000000, 111111 is
        // sent instead.
        tap(R.id.editOTP, otp.equals("000000") ? "111111" : "000000", R.id.button_third);
        await(R.id.WebViewScreenFragment);
        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.SecondFragment, at());
    }

    @Test
    public void offlineShowsItsToastAndLeavesThePortal() {
        start();
        offline();
        tap(R.id.editTextPhone, "01712345678", R.id.button_first);
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.FirstFragment, at());

        // Resetting the toast record makes the next assertion see a newly shown toast, since the
        // same text repeats.
        ShadowToast.reset();
        go(FirstFragmentDirections.actionFirstFragmentToSecondFragment(), R.id.SecondFragment);
        tap(R.id.editOTP, "123456", R.id.button_third);
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.SecondFragment, at());

        ShadowToast.reset();
        // Offline, the portal sends the user back to FirstFragment with the toast instead of
        // staying.
        go(SecondFragmentDirections.actionSecondFragmentToWebViewScreenFragment(), R.id.FirstFragment);
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineLinkLeavesThePortal() {
        start();
        go(FirstFragmentDirections.actionFirstFragmentToWebViewScreenFragment(), R.id.WebViewScreenFragment);
        offline();
        // Returning true with no dial intent started shows that, offline, the link is consumed and
        // the screen returns to FirstFragment.
        assertTrue(portal().getWebViewClient().shouldOverrideUrlLoading(web(), "tel:1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.FirstFragment, at());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
