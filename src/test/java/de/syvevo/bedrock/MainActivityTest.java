/*
 * Drives MainActivity under Robolectric, with the native library directory pointed at stubs and
 * one fake Wi-Fi network whose link address and DNS server are 127.0.0.1. Tests click buttons
 * found by their label in the view tree and read the status from the first view marked as a polite
 * accessibility live region. They also check the clipboard, toasts, dialogs, window flags and
 * multicast locks. Work done off the main thread only shows up after await idles the main looper.
 * Each test starts from setup() and ends with pause, stop and destroy.
 */
package de.syvevo.bedrock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start here: Robolectric, its host, creates MainActivity with stubs/libmiezrelay.so as
 * the bundled relay module and one Wi-Fi network on this machine (127.0.0.1/8, DNS 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The status that a started connection must reach; the start and stop tests wait for it.
     */
    private static final String READY = "Einstieg bereit · Unter Freunde → LAN-Spiele KLOTZWELT auswählen";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // The activity finds the relay module in this directory, so the path must be set before
        // setup() creates the activity.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File("stubs").getAbsolutePath();
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network wifi = ShadowNetwork.newInstance(1);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        LinkProperties properties = new LinkProperties();
        properties.addLinkAddress(new LinkAddress(InetAddress.getByName("127.0.0.1"), 8));
        properties.addDnsServer(InetAddress.getByName("127.0.0.1"));
        // clearAllNetworks drops Robolectric's default networks, so the Wi-Fi network added below
        // is the only one.
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).addNetwork(wifi, null);
        shadowOf(connectivity).setNetworkCapabilities(wifi, capabilities);
        shadowOf(connectivity).setLinkProperties(wifi, properties);
        // setup() runs create, start and resume, so each test begins on the home screen.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void leave() {
        // A test that stops the activity itself resumes it again first, so this sequence starts
        // from a resumed activity.
        controller.pause().stop().destroy();
    }

    @Test
    public void homeScreenShowsItsViews() {
        for (String text : new String[] { "klotzwelt.example", "Bedrock auf der Konsole", "So trittst du bei" }) {
            assertNotNull(text, view(v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())));
        }
        assertEquals("Bereit zum Starten", status());
        // The brand, the skyblock image and the portal sign all have their drawables.
        assertNull(view(v -> v instanceof ImageView && ((ImageView) v).getDrawable() == null));
        for (String label : new String[] { "Verbindung starten", "Verbindungsdiagnose kopieren",
                "Xbox · KLOTZWELTDE hinzufügen", "Spielen", "Steuerung", "Wiki", "Konto" }) {
            assertNotNull(label, button(label));
        }
        // Index 1 of getCompoundDrawables is the top drawable, so the Wiki button needs an icon
        // above its label.
        assertNotNull(button("Wiki").getCompoundDrawables()[1]);
    }

    @Test
    public void startReachesTheReadyState() throws Exception {
        button("Verbindung starten").performClick();
        await(() -> READY.equals(status()));
        assertNotNull(button("Verbindung beenden"));
        assertTrue(keepsScreenOn());
        // A running connection holds exactly one Wi-Fi multicast lock and keeps the screen on.
        assertEquals(1, multicastLocks());

        // A peer on the LAN entry: the module reports it and the status follows.
        try (DatagramSocket peer = new DatagramSocket()) {
            // A single byte sent to loopback port 7551 acts as the peer; after it, the test
            // expects the status for a found game.
            peer.send(new DatagramPacket(new byte[] { 1 }, 1, InetAddress.getByName("127.0.0.1"), 7551));
        }
        await(() -> "Minecraft gefunden · Verbindung wird aufgebaut …".equals(status()));
    }

    @Test
    public void stopEndsTheRun() throws Exception {
        button("Verbindung starten").performClick();
        await(() -> READY.equals(status()));
        button("Verbindung beenden").performClick();
        // Stopping sets its status at once, with no await, and gives back both the lock and the
        // screen flag.
        assertEquals("Verbindung beendet", status());
        assertEquals(0, multicastLocks());
        assertFalse(keepsScreenOn());
        assertNotNull(button("Verbindung starten"));

        button("Verbindung starten").performClick();
        await(() -> READY.equals(status()));
        // Pausing and stopping the activity during a run also ends the run, leaving the home
        // status and no lock held.
        controller.pause().stop();
        assertEquals("Bereit zum Starten", status());
        assertEquals(0, multicastLocks());
        // Resuming again lets leave() pause and stop the controller in the same way as after the
        // other tests.
        controller.start().resume();
    }

    @Test
    public void startNeedsTheModuleAndWifi() throws Exception {
        // The empty temporary folder holds no module file, which gives the missing-module status
        // while the start button stays enabled.
        activity.getApplicationInfo().nativeLibraryDir = folder.getRoot().getPath();
        button("Verbindung starten").performClick();
        await(() -> "Das Verbindungsmodul fehlt auf diesem Gerät.".equals(status()));
        assertTrue(button("Verbindung starten").isEnabled());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network at all the Wi-Fi check fails on the click itself, because the status is
        // asserted without await.
        shadowOf(connectivity).clearAllNetworks();
        button("Verbindung starten").performClick();
        assertEquals("Verbinde das Handy mit deinem WLAN.", status());
    }

    @Test
    public void endedModuleShowsItsFailureAndCopiesItsCodes() throws Exception {
        File module = folder.newFile("libmiezrelay.so");
        // The script prints two lines. The expected clipboard keeps only the codes, one per line
        // after the header: LAN_ICE_STARTED without its state prefix and LAN_START_FAILED without
        // its bind argument.
        Files.writeString(module.toPath(), "#!/bin/sh\necho state LAN_ICE_STARTED\necho LAN_START_FAILED bind\n");
        // The script must be executable, because its output only reaches the activity when it runs
        // as the module.
        assertTrue(module.setExecutable(true));
        activity.getApplicationInfo().nativeLibraryDir = folder.getRoot().getPath();
        button("Verbindung starten").performClick();
        await(() -> status().startsWith("Lokaler Einstieg konnte nicht starten."));
        button("Verbindungsdiagnose kopieren").performClick();
        assertEquals("App 0.12 · Android 35\nLAN_ICE_STARTED\nLAN_START_FAILED\n", clipboard());
    }

    @Test
    public void copiesDiagnostics() {
        button("Verbindungsdiagnose kopieren").performClick();
        assertTrue(clipboard().startsWith("App 0.12 · Android 35"));
        // The toast must say that the copied diagnostics contain no credentials.
        assertEquals("Diagnose kopiert · enthält keine Zugangsdaten", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void xboxFriendCopiesTheGamertag() {
        // The click both copies the gamertag KLOTZWELTDE and opens a dialog with this title.
        button("Xbox · KLOTZWELTDE hinzufügen").performClick();
        assertEquals("KLOTZWELTDE", clipboard());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Über Xbox-Freunde beitreten", shadowOf(dialog).getTitle());
    }

    @Test
    public void webTabsLoadTheSiteAndStayOnIt() {
        button("Steuerung").performClick();
        // All three tabs share this one WebView, and each click only changes the URL it loads.
        WebView web = (WebView) view(v -> v instanceof WebView);
        assertEquals("https://klotzwelt.example/fernsteuerung/", shadowOf(web).getLastLoadedUrl());
        button("Wiki").performClick();
        assertEquals("https://klotzwelt.example/wiki/", shadowOf(web).getLastLoadedUrl());
        button("Konto").performClick();
        assertEquals("https://klotzwelt.example/konto/", shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // shouldOverrideUrlLoading returns true for links it keeps out: plain http, another host,
        // and a port other than the default. An explicit :443 still counts as the site itself.
        assertTrue(refused(client, web, "http://klotzwelt.example/wiki/"));
        assertTrue(refused(client, web, "https://other.example/"));
        assertTrue(refused(client, web, "https://klotzwelt.example:8443/"));
        assertFalse(refused(client, web, "https://klotzwelt.example/konto/"));
        assertFalse(refused(client, web, "https://klotzwelt.example:443/wiki/"));

        button("Spielen").performClick();
        // Spielen hides the WebView and brings back the home screen with its start button.
        assertEquals(View.GONE, web.getVisibility());
        assertNotNull(button("Verbindung starten"));
    }

    @Test
    public void backWalksWikiHistoryThenReturnsHomeThenFinishes() {
        button("Wiki").performClick();
        WebView web = (WebView) view(v -> v instanceof WebView);
        // The page history is the WebView engine's: here it has a page to go back to.
        shadowOf(web).setCanGoBack(true);
        // While history is left, back calls goBack once and the WebView stays visible.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(View.VISIBLE, web.getVisibility());
        shadowOf(web).setCanGoBack(false);
        // Once there is no history, back hides the WebView and returns home.
        activity.onBackPressed();
        assertEquals(View.GONE, web.getVisibility());
        // This is set back to true so the Konto step shows that back leaves that tab even while
        // the engine has history.
        shadowOf(web).setCanGoBack(true);

        button("Konto").performClick();
        activity.onBackPressed();
        assertEquals(View.GONE, web.getVisibility());
        assertFalse(activity.isFinishing());
        // On the home screen, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static boolean refused(WebViewClient client, WebView web, String url) {
        // The proxy answers every WebResourceRequest method with the parsed Uri, so only getUrl
        // returns a value of the right type.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[] { WebResourceRequest.class },
                (proxy, method, args) -> Uri.parse(url));
        return client.shouldOverrideUrlLoading(web, request);
    }

    private String status() {
        // The first view marked as a polite live region is taken as the status line.
        return ((TextView) view(v -> v.getAccessibilityLiveRegion() == View.ACCESSIBILITY_LIVE_REGION_POLITE))
                .getText().toString();
    }

    private Button button(String label) {
        // isShown skips buttons that are hidden themselves or that sit in a hidden parent.
        return (Button) view(v -> v instanceof Button && v.isShown() && label.contentEquals(((Button) v).getText()));
    }

    private View view(Predicate<View> test) {
        return find(activity.getWindow().getDecorView(), test);
    }

    private static View find(View view, Predicate<View> test) {
        // The search is depth-first and tests a view before its children, so the first match in
        // child order wins; null means nothing matched.
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip; the tests only call this after something has
        // been copied.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private boolean keepsScreenOn() {
        // Tests the FLAG_KEEP_SCREEN_ON bit in the window's current layout flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private int multicastLocks() {
        // Counts the locks that Robolectric's WifiManager shadow reports as held.
        return shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .getActiveLockCount();
    }

    /** The worker posts to the main looper: idle it until the state comes, for at most 10 s. */
    private static void await(BooleanSupplier state) throws InterruptedException {
        // The deadline is checked before each idle, so a state that never arrives fails with
        // "timed out" after about 10 s.
        long end = System.currentTimeMillis() + 10_000;
        while (!state.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the worker thread time to post before the next idle.
            Thread.sleep(10);
        }
    }
}
