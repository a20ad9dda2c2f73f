/*
 * Builds a one-screen app entirely in code: a header, a content frame and a four-button bottom
 * bar, where tab 0 is a native page and tabs 1 to 3 share one WebView showing different paths of
 * the site. The native page starts and stops a bundled executable as a child process bound to the
 * phone's Wi-Fi IPv4 address, and reads its output on a single worker thread. LAN_* markers in
 * that output drive status text, collected diagnostics and the ready state through runOnUiThread
 * callbacks. An operation counter, raised by every start and stop, lets each callback tell whether
 * its run is still current. onStop always ends the relay.
 */
package de.syvevo.bedrock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MainActivity extends Activity {
    /**
     * Base for the web tabs, to which selectTab appends a path starting with a slash. The
     * WebViewClient checks the host against its own separate literal, so the two must be changed
     * together.
     */
    private static final String WEBSITE = "https://klotzwelt.example";
    /**
     * Palette shared by round(), addText and the tab styling in selectTab.
     */
    private static final int BACKGROUND = Color.rgb(249, 248, 245);
    private static final int SURFACE = Color.WHITE;
    private static final int TEXT = Color.rgb(33, 30, 27);
    private static final int MUTED = Color.rgb(112, 104, 94);
    private static final int ACCENT = Color.rgb(241, 163, 45);

    /**
     * A single thread, so the blocking read loop of one relay run stays off the UI thread and a
     * new start queues behind a loop that is still running instead of running beside it.
     * shutdownNow in onDestroy ends it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private FrameLayout content;
    private ScrollView home;
    private WebView webView;
    /**
     * Index order matches the labels array; currentTab keeps the last index given to selectTab for
     * onBackPressed.
     */
    private Button[] tabs;
    private int currentTab;

    private TextView status;
    private Button action;
    /**
     * Touched only on the UI thread. startRelay clears it, marker callbacks append one code per
     * line while trimming the oldest part, and the diagnostics button copies it.
     */
    private final StringBuilder connectionDiagnostics = new StringBuilder();
    /**
     * Set on the UI thread once a started process is adopted by the current run, and cleared by
     * stopRelay. The action button tests it to choose between start and stop.
     */
    private Process relay;
    /**
     * Held only between relayReady and the next stopRelay.
     */
    private WifiManager.MulticastLock multicast;
    // Incremented on every start/stop so callbacks from an older relay run are ignored.
    private int operation;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        LinearLayout app = new LinearLayout(this);
        app.setOrientation(LinearLayout.VERTICAL);
        app.setBackgroundColor(BACKGROUND);
        // Pads the whole root by the system bars, display cutout and keyboard so no content sits
        // under them. Before API 30 the legacy system-window insets are used. Returning the insets
        // unconsumed leaves them for child views.
        app.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets safe = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout()
                    | WindowInsets.Type.ime())
                    : insets.getSystemWindowInsets();
            view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            return insets;
        });

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(18), 0, dp(18), 0);
        ImageView brand = new ImageView(this);
        brand.setImageResource(R.drawable.brand);
        brand.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(brand, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView title = new TextView(this);
        title.setPadding(dp(10), 0, 0, 0);
        title.setText("klotzwelt.example");
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setTextColor(TEXT);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        app.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));

        content = new FrameLayout(this);
        app.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        home = new ScrollView(this);
        home.setFillViewport(true);
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        wrapper.setPadding(dp(18), dp(4), dp(18), dp(18));
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // The page is the screen width minus 18dp of wrapper padding on each side, capped at
        // 600dp. For example, a 400dp screen gives 364dp and a 900dp screen gives 600dp.
        int width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(36), dp(600));
        wrapper.addView(page, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        home.addView(wrapper);
        // The scrolling home page fills the content frame, which the WebView later shares.
        content.addView(home, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        buildPlayPage(page);

        LinearLayout nav = new LinearLayout(this);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setBackgroundColor(SURFACE);
        nav.setPadding(dp(10), dp(5), dp(10), dp(5));
        String[] labels = { "Spielen", "Steuerung", "Wiki", "Konto" };
        int[] icons = {
                R.drawable.nav_play, R.drawable.nav_remote,
                R.drawable.nav_wiki, R.drawable.nav_account };
        tabs = new Button[labels.length];
        for (int i = 0; i < tabs.length; i++) {
            Button tab = button(labels[i]);
            tab.setTextSize(12);
            tab.setCompoundDrawablesWithIntrinsicBounds(0, icons[i], 0, 0);
            tab.setCompoundDrawablePadding(dp(2));
            // Tab 1 gets a spoken description that differs from its visible label. The other tabs
            // reuse their label.
            tab.setContentDescription(i == 1 ? "Fernbedienung" : labels[i]);
            tab.setPadding(dp(2), 0, dp(2), 0);
            tab.setElevation(0);
            // Removing elevation and the state animator keeps the tabs flat when pressed, so only
            // the background set in selectTab marks the active one.
            tab.setStateListAnimator(null);
            final int target = i;
            tab.setOnClickListener(view -> selectTab(target));
            tabs[i] = tab;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, dp(64), 1);
            params.setMargins(dp(3), 0, dp(3), 0);
            nav.addView(tab, params);
        }
        app.addView(nav, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(76)));
        setContentView(app);
        // Runs after buildPlayPage has set status and action. With index 0 it only styles the tabs
        // and shows home, so no WebView exists yet.
        selectTab(0);
    }

    /**
     * Builds the home page and stores the status text and action button in fields. It must
     * therefore run before any relay callback, stopRelay or onStop uses them.
     */
    private void buildPlayPage(LinearLayout page) {
        FrameLayout hero = new FrameLayout(this);
        hero.setBackground(round(TEXT, 22));
        // Clipping to the outline makes the cropped image follow the rounded corners from round()
        // instead of overflowing them.
        hero.setClipToOutline(true);

        ImageView image = new ImageView(this);
        image.setImageResource(R.drawable.skyblock);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        hero.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View shade = new View(this);
        // The overlay is a top-to-bottom gradient between two fixed ARGB colours, laid over the
        // whole image beneath the caption and portal.
        shade.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0x18000000, 0xDB211A15 }));
        hero.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView portal = new ImageView(this);
        portal.setImageResource(R.drawable.entry_portal);
        portal.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams portalLayout = new FrameLayout.LayoutParams(
                dp(70), dp(90), Gravity.TOP | Gravity.RIGHT);
        portalLayout.topMargin = dp(10);
        portalLayout.rightMargin = dp(14);
        hero.addView(portal, portalLayout);

        LinearLayout caption = new LinearLayout(this);
        caption.setOrientation(LinearLayout.VERTICAL);
        caption.setPadding(dp(18), 0, dp(18), dp(16));
        addText(caption, "Bedrock auf der Konsole", 28, SURFACE, true, 3);
        addText(caption, "Minecraft im Heimnetz verbinden", 15, Color.rgb(255, 234, 208), false, 0);
        // The caption hugs the hero's bottom edge, above the gradient.
        hero.addView(caption, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        page.addView(hero, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(184)));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(16), dp(14), dp(16), dp(14));
        panel.setBackground(round(SURFACE, 18));
        LinearLayout.LayoutParams panelLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        panelLayout.topMargin = dp(12);
        page.addView(panel, panelLayout);

        status = addText(panel, "Bereit zum Starten", 17, TEXT, true, 8);
        // The polite live region lets screen readers announce each status change made by the relay
        // callbacks.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addText(panel,
                "Handy ins WLAN, Konsole oder PC ins gleiche Heimnetz. LAN-Kabel ist auch möglich.",
                14, MUTED, false, 10);

        action = button("Verbindung starten");
        action.setBackground(round(ACCENT, 14));
        action.setTextColor(Color.rgb(33, 26, 17));
        // The toggle tests relay, not operation. While a start is pending, relay is still null,
        // but startRelay has disabled the button until relayReady or stopRelay enables it again,
        // so no second start can be issued.
        action.setOnClickListener(view -> {
            if (relay == null) {
                startRelay();
            } else {
                stopRelay("Verbindung beendet");
            }
        });
        panel.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));

        Button diagnostics = button("Verbindungsdiagnose kopieren");
        // Copies the SDK level followed by the collected marker codes. The builder holds only the
        // LAN_ tokens matched in the relay output, one per line, not the full output lines.
        diagnostics.setOnClickListener(view -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("KLOTZWELT Diagnose",
                    "App 0.12 · Android " + Build.VERSION.SDK_INT
                            + "\n" + connectionDiagnostics));
            Toast.makeText(this, "Diagnose kopiert · enthält keine Zugangsdaten",
                    Toast.LENGTH_SHORT).show();
        });
        panel.addView(diagnostics, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));

        Button friend = button("Xbox · KLOTZWELTDE hinzufügen");
        friend.setTextColor(TEXT);
        friend.setBackground(round(SURFACE, 14));
        // Only copies a fixed tag to the clipboard and shows an explanatory dialog. No network or
        // relay state is involved.
        friend.setOnClickListener(view -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("Xbox-Gamertag", "KLOTZWELTDE"));
            new AlertDialog.Builder(this)
                    .setTitle("Über Xbox-Freunde beitreten")
                    .setMessage(
                            "Der Gamertag KLOTZWELTDE wurde kopiert.\n\n"
                            + "Füge KLOTZWELTDE auf deiner Xbox als Freund hinzu. "
                            + "Öffne Minecraft und suche unter Freunde nach der Serverwelt.\n\n"
                            + "Der Server veröffentlicht die Sitzung über XboxBroadcast.")
                    .setPositiveButton("Verstanden", null)
                    .create()
                    .show();
        });
        LinearLayout.LayoutParams friendLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        friendLayout.topMargin = dp(12);
        page.addView(friend, friendLayout);

        // addText returns the added view, so the extra top spacing is set on it after it has been
        // added.
        addText(page, "So trittst du bei", 20, TEXT, true, 6).setPadding(0, dp(16), 0, 0);
        addText(page,
                "1. Starte die Verbindung und lass die App geöffnet.\n"
                + "2. Öffne Minecraft auf Konsole oder PC.\n"
                + "3. Wähle KLOTZWELT unter Freunde → LAN-Spiele. Minecraft wird zum Server weitergeleitet.",
                15, MUTED, false, 0);
    }

    /**
     * Restyles every tab, then either shows home and hides the WebView, or creates the single
     * shared WebView on first use and loads the tab's path. Every selection of a web tab calls
     * loadUrl again, so switching or re-tapping always lands on that section's start page. History
     * from earlier tabs stays in the same WebView.
     */
    private void selectTab(int target) {
        currentTab = target;
        for (int i = 0; i < tabs.length; i++) {
            boolean active = i == target;
            tabs[i].setSelected(active);
            tabs[i].setTextColor(active ? TEXT : MUTED);
            tabs[i].setBackground(round(active ? Color.rgb(255, 235, 205) : Color.TRANSPARENT, 14));
            tabs[i].setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
        }
        home.setVisibility(target == 0 ? View.VISIBLE : View.GONE);
        if (target == 0) {
            if (webView != null) {
                webView.setVisibility(View.GONE);
            }
            return;
        }
        if (webView == null) {
            webView = new WebView(this);
            WebSettings settings = webView.getSettings();
            settings.setUserAgentString(settings.getUserAgentString() + " KlotzweltAndroid/0.12");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                settings.setAlgorithmicDarkeningAllowed(false);
            }
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // Third-party cookies are refused for this view while first-party cookies are
            // accepted. They are flushed after each page and in onStop so a login is written to
            // storage.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
            CookieManager.getInstance().setAcceptCookie(true);
            webView.setBackgroundColor(BACKGROUND);
            webView.setWebViewClient(new WebViewClient() {
                // Only pages on the site's own HTTPS host may load inside the app.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri uri = request.getUrl();
                    // Returning true cancels the navigation, and nothing here opens the URL
                    // elsewhere. For example, http on the right host, a subdomain or port 8443 is
                    // refused, while https with no port or an explicit :443 is loaded.
                    return !"https".equals(uri.getScheme())
                            || !"klotzwelt.example".equals(uri.getHost())
                            || uri.getPort() != -1 && uri.getPort() != 443;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    CookieManager.getInstance().flush();
                }
            });
            content.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        webView.setVisibility(View.VISIBLE);
        // Maps tab 1 to the remote-control path, tab 2 to the wiki and tab 3 to the account page.
        String path = target == 1 ? "/fernsteuerung/" : target == 2 ? "/wiki/" : "/konto/";
        webView.loadUrl(WEBSITE + path);
    }

    @Override
    public void onBackPressed() {
        // Only the wiki tab walks WebView history. On tabs 1 and 3, back returns to home. On home,
        // the default handling finishes the activity.
        if (currentTab == 2 && webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (currentTab != 0) {
            selectTab(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * size is passed to setTextSize, which uses sp by default. bottom is a dp margin. Every line
     * gets 3dp of extra spacing.
     */
    private TextView addText(LinearLayout parent, String text, int size, int color, boolean bold, int bottom) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        view.setLineSpacing(dp(3), 1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(bottom);
        parent.addView(view, params);
        return view;
    }

    private Button button(String label) {
        Button button = new Button(this);
        button.setTextColor(TEXT);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(16);
        return button;
    }

    /**
     * radius is in dp and converted by dp(), so corners scale with screen density.
     */
    private GradientDrawable round(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Rounds to the nearest pixel. For example, at density 2.75, dp(18) is 49.5 and becomes 50,
     * and dp(36) is exactly 99.
     */
    private int dp(int value) {
        float scale = getResources().getDisplayMetrics().density;
        return Math.round(value * scale);
    }

    /**
     * Needs a Wi-Fi network that has an IPv4 address and a DNS server. Without one, only the
     * status changes: operation is not raised and the button stays enabled.
     */
    private void startRelay() {
        LocalNetwork local = localNetwork();
        if (local == null) {
            status.setText("Verbinde das Handy mit deinem WLAN.");
            return;
        }
        // The run number captured by every callback below. A stop or a newer start raises
        // operation, which turns this run's pending callbacks into no-ops.
        int current = ++operation;
        connectionDiagnostics.setLength(0);
        status.setText("Lokaler Einstieg wird vorbereitet …");
        action.setEnabled(false);
        worker.execute(() -> {
            // The executable is packaged in the app's native library directory. If it is missing
            // or not executable, the run ends through relayStopped with its own message.
            File executable = new File(getApplicationInfo().nativeLibraryDir, "libmiezrelay.so");
            if (!executable.canExecute()) {
                runOnUiThread(() -> relayStopped(current, "Das Verbindungsmodul fehlt auf diesem Gerät."));
                return;
            }
            try {
                // Binds the relay to the Wi-Fi IPv4 address on a fixed port and passes the chosen
                // DNS server and API level. Merging stderr into stdout lets the single reader
                // below see every marker and keeps an unread error stream from filling up.
                Process process = new ProcessBuilder(
                        executable.getAbsolutePath(),
                        "--lan-bind", local.address.getHostAddress() + ":7551",
                        "--dns-server", local.dns,
                        "--android-api", Integer.toString(Build.VERSION.SDK_INT))
                        .redirectErrorStream(true)
                        .start();
                // The process is adopted only if no stop or restart came in between; otherwise it
                // is killed at once. This post is queued before any posted by the loop below, so
                // relay is already set when those callbacks run.
                runOnUiThread(() -> {
                    if (current == operation) {
                        relay = process;
                    } else {
                        process.destroy();
                    }
                });
                // This generic failure text is what appears when output ends, unless a
                // LAN_START_FAILED line replaced it.
                String finalMessage = "Die Bedrock-Verbindung konnte nicht gestartet werden.";
                // The relay reports its state as LAN_* markers on its output.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Only the first whole-word LAN_ token on a line is recorded. For example,
                        // a line reading "state LAN_PEER_FOUND ok" appends LAN_PEER_FOUND.
                        Matcher marker = Pattern.compile("\\bLAN_[A-Z_]+\\b").matcher(line);
                        if (marker.find()) {
                            String code = marker.group();
                            runOnUiThread(() -> {
                                if (current == operation) {
                                    // Once the buffer passes 2000 chars, its first 1000 are
                                    // dropped before appending, keeping it near 2000 with the
                                    // newest codes at the end.
                                    if (connectionDiagnostics.length() > 2000) {
                                        connectionDiagnostics.delete(0, 1000);
                                    }
                                    connectionDiagnostics.append(code).append('\n');
                                }
                            });
                        }
                        // Ready moves the UI to its running state in relayReady, which also checks
                        // that the run is current and adopted.
                        if (line.contains("LAN_ENTRY_READY")) {
                            runOnUiThread(() -> relayReady(current));
                        }
                        String progress = null;
                        // The first matching marker wins if a line holds several. Progress text
                        // appears only while this run is current and its process has been adopted.
                        if (line.contains("LAN_INTERFACE_DENIED")) {
                            progress = "Android blockiert die Netzwerkschnittstelle. Diagnose: NET-01.";
                        } else if (line.contains("LAN_AUTH_FAILED")) {
                            progress = "Minecraft-Anmeldung fehlgeschlagen. Diagnose: AUTH-01.";
                        } else if (line.contains("LAN_NEGOTIATION_FAILED")) {
                            progress = "Lokaler Verbindungsaufbau fehlgeschlagen. Diagnose: LAN-01.";
                        } else if (line.contains("LAN_CHANNEL_STARTED")) {
                            progress = "Datenkanal wird aufgebaut …";
                        } else if (line.contains("LAN_DTLS_STARTED")) {
                            progress = "Verschlüsselte Verbindung wird aufgebaut …";
                        } else if (line.contains("LAN_ICE_STARTED")) {
                            progress = "Lokaler Netzwerkpfad wird geprüft …";
                        } else if (line.contains("LAN_PEER_FOUND")) {
                            progress = "Minecraft gefunden · Verbindung wird aufgebaut …";
                        }
                        if (progress != null) {
                            String message = progress;
                            runOnUiThread(() -> {
                                if (current == operation && relay != null) {
                                    status.setText(message);
                                }
                            });
                        }
                        if (line.contains("LAN_LOGIN_VERIFIED")
                                || line.contains("LAN_TRANSFER_SENT")
                                || line.contains("LAN_NONCE_REJECTED")) {
                            // If one line holds both markers, the transfer message wins over the
                            // login one. A rejected nonce asks the user to restart.
                            String message = line.contains("LAN_TRANSFER_SENT")
                                    ? "Weiterleitung gesendet · Minecraft verbindet jetzt direkt mit KLOTZWELT."
                                    : line.contains("LAN_LOGIN_VERIFIED")
                                    ? "Minecraft-Anmeldung bestätigt · Weiterleitung wird vorbereitet …"
                                    : "Bitte Verbindung neu starten und KLOTZWELT in Minecraft neu auswählen.";
                            runOnUiThread(() -> {
                                if (current == operation && relay != null) {
                                    status.setText(message);
                                }
                            });
                        }
                        // LAN_START_FAILED only changes the message shown after the process exits.
                        // LAN_TRANSFER_FAILED shows at once and checks the run number but not
                        // relay.
                        if (line.contains("LAN_START_FAILED")) {
                            finalMessage = "Lokaler Einstieg konnte nicht starten. Prüfe WLAN und Internet und beende andere LAN-Verbindungsapps.";
                        } else if (line.contains("LAN_TRANSFER_FAILED")) {
                            runOnUiThread(() -> {
                                if (current == operation) {
                                    status.setText("Weiterleitung fehlgeschlagen. Bitte in Minecraft erneut beitreten.");
                                }
                            });
                        }
                    }
                } finally {
                    // Kills the process whether the loop ended at end of stream or by a read
                    // error. A read error still goes to the catch and its generic message.
                    process.destroy();
                }
                String stopMessage = finalMessage;
                // Routed through relayStopped, so a run the user already stopped does not
                // overwrite the status shown then.
                runOnUiThread(() -> relayStopped(current, stopMessage));
            } catch (IOException | SecurityException error) {
                runOnUiThread(() -> relayStopped(current, "Das Bedrock-Verbindungsmodul konnte nicht starten."));
            }
        });
    }

    /**
     * Returns at once for stale or unadopted runs. The multicast lock is not reference-counted, so
     * the single release in stopRelay frees it, and creating it only while none is held avoids
     * stacking locks.
     */
    private void relayReady(int current) {
        if (current != operation || relay == null) return;
        WifiManager wifi = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifi != null && multicast == null) {
            multicast = wifi.createMulticastLock("klotzwelt-lan");
            multicast.setReferenceCounted(false);
            multicast.acquire();
        }
        // Keeps the screen on while the relay is ready. stopRelay clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        status.setText("Einstieg bereit · Unter Freunde → LAN-Spiele KLOTZWELT auswählen");
        action.setText("Verbindung beenden");
        action.setEnabled(true);
    }

    /**
     * The run-number check means a late end notice from an older run leaves a newer run and its UI
     * untouched.
     */
    private void relayStopped(int current, String message) {
        if (current == operation) {
            stopRelay(message);
        }
    }

    /**
     * Picks the first Wi-Fi network's first IPv4 address with a non-zero prefix whose network also
     * lists a DNS server. It returns null if none qualifies, which startRelay reports as not being
     * on Wi-Fi.
     */
    private LocalNetwork localNetwork() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (manager == null) return null;
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            LinkProperties properties = manager.getLinkProperties(network);
            if (capabilities == null || properties == null
                    || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
            for (LinkAddress address : properties.getLinkAddresses()) {
                if (address.getAddress() instanceof Inet4Address && address.getPrefixLength() > 0) {
                    // Prefer an IPv4 DNS server, otherwise take the first one listed.
                    String dns = null;
                    for (InetAddress item : properties.getDnsServers()) {
                        // For example, a list holding an IPv6 server and then an IPv4 server
                        // yields the IPv4 one. A list with only IPv6 servers yields the first of
                        // them.
                        if (dns == null || item instanceof Inet4Address) dns = item.getHostAddress();
                        if (item instanceof Inet4Address) break;
                    }
                    if (dns != null) return new LocalNetwork(network, address.getAddress(), dns);
                }
            }
        }
        return null;
    }

    /**
     * Raises operation first so every pending callback of the ending run is ignored, then kills
     * the process, frees the lock, clears keep-screen-on and restores the button. With nothing
     * running, it only raises the counter and resets the UI. The worker's read loop reaches its
     * end once the process is gone.
     */
    private void stopRelay(String message) {
        operation++;
        if (relay != null) {
            relay.destroy();
            relay = null;
        }
        if (multicast != null) {
            multicast.release();
            multicast = null;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        action.setEnabled(true);
        action.setText("Verbindung starten");
        status.setText(message);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Writes the WebView cookies to storage before the activity may be killed.
        CookieManager.getInstance().flush();
        // Leaving the foreground ends the relay. A start still pending at that moment is not
        // adopted and is killed, because the counter has moved on.
        stopRelay("Bereit zum Starten");
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed only when a web tab created it.
        if (webView != null) {
            webView.destroy();
        }
        // shutdownNow interrupts the worker and drops any queued start that has not begun.
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Value handed from localNetwork to startRelay. Its final fields are read on the worker thread
     * without further copying.
     */
    private static final class LocalNetwork {
        final Network network;
        final InetAddress address;
        final String dns;
        LocalNetwork(Network network, InetAddress address, String dns) {
            this.network = network;
            this.address = address;
            this.dns = dns;
        }
    }
}
