/*
 * Robolectric tests drive MainActivity through its visible controls and check what it saves,
 * shows, toasts and starts, and what it asks of the Wi-Fi manager. Robolectric shadows replace
 * Wi-Fi, connectivity, app ops and system settings, and MockWebServers bound to loopback addresses
 * on port 9091 answer the pings a search sends. The helpers click controls by their label and then
 * idle the main looper so posted work runs. search also polls until the progress dialog closes,
 * because ping answers arrive from background threads. Preferences and shadow state must be set
 * before start, because onCreate reads them.
 */
package com.braratra.tabletmenuiopos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.braratra.tabletmenuiopos.utils.PrefUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is a Robolectric shadow, so tests set its connection info, networks and enabled state
     * and then read back what the app did to it.
     */
    private final WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /** MockWebServers on loopback addresses stand in for the menu server. */
    private final List<MockWebServer> servers = new ArrayList<>();
    private MainActivity activity;

    /**
     * Shutting down every server a test started frees port 9091 on each loopback address for the
     * next test.
     */
    @After
    public void stopServers() throws Exception {
        for (MockWebServer server : servers) {
            server.shutdown();
        }
    }

    private void start() {
        // setupActivity runs create, start and resume, so whatever onCreate shows or starts is
        // already there when the assertions run.
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /** Clicks the control of the main screen that shows this word, as a user would. */
    private void click(String word) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        // Only the first match is clicked, so each word must be unique on the screen.
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    private void type(int id, String text) {
        // Types into the main screen rather than into a dialog.
        type(activity.getWindow().getDecorView(), id, text);
    }

    private String toastAfter(View button) {
        // Returns the latest toast even if this click showed none, so callers change a field
        // between clicks so that each expected message differs.
        button.performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private String message(int id) {
        return activity.getString(id);
    }

    /** Types the password and host, presses Activate and returns the toast shown last. */
    private String activate(String password, String host) {
        type(R.id.password_edt, password);
        type(R.id.host_edt, host);
        click("Activate");
        return ShadowToast.getTextOfLatestToast();
    }

    private int brightness() throws Exception {
        // Reads the system brightness that the app's dimming writes.
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    }

    @Test
    public void startShowsSavedActiveHost() {
        new PrefUtils().saveActiveHost("http://127.0.0.3:9091", app);
        start();
        assertEquals("http://127.0.0.3:9091", ((EditText) activity.findViewById(R.id.host_edt)).getText().toString());
    }

    @Test
    public void dimsAfterFifteenIdleSecondsAndTouchRestores() throws Exception {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        start();
        // At 14 of the 15 idle seconds the brightness of 120 is untouched; one more second dims it
        // to 10, and a touch restores 120.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertEquals(120, brightness());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(10, brightness());
        activity.onUserInteraction();
        assertEquals(120, brightness());
    }

    @Test
    public void withoutWriteSettingsGrantStartOpensWriteSettingsScreen() {
        // MODE_ERRORED denies the write-settings grant that dimming needs, so start should send
        // the user to the system screen where it is granted.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        start();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void changePasswordChecksInOrderThenSavesNewPassword() {
        start();
        click("Password");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View form = dialog.findViewById(R.id.old_password_edt).getRootView();
        View save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // Each press toasts the first failing check in order: old missing, new missing, confirm
        // missing, new and confirm differ, old wrong. The dialog stays open through all of them.
        assertEquals(message(R.string.err_pass_request), toastAfter(save));
        type(form, R.id.old_password_edt, "wrong");
        assertEquals(message(R.string.err_new_pass_request), toastAfter(save));
        type(form, R.id.new_password_edt, "5678");
        assertEquals(message(R.string.err_confirm_request), toastAfter(save));
        type(form, R.id.confirm_password_edt, "5679");
        assertEquals(message(R.string.err_new_match), toastAfter(save));
        type(form, R.id.confirm_password_edt, "5678");
        assertEquals(message(R.string.err_old_match), toastAfter(save));
        assertTrue(dialog.isShowing());
        // With the default old password the save passes and the dialog closes.
        type(form, R.id.old_password_edt, "1234");
        save.performClick();
        assertFalse(dialog.isShowing());

        // The default password no longer unlocks Activate, while the new one passes and fails only
        // on the empty host.
        assertEquals(message(R.string.err_not_password), activate("1234", ""));
        assertEquals(message(R.string.err_not_host), activate("5678", ""));
    }

    @Test
    public void activateChecksPasswordAndHostThenOpensHostInWebView() {
        start();
        // A wrong password is reported before the host is checked, and both an empty host and one
        // without a scheme count as not a host. None of these starts an activity.
        assertEquals(message(R.string.err_not_password), activate("12345", "http://127.0.0.3:9091"));
        assertEquals(message(R.string.err_not_host), activate("1234", ""));
        assertEquals(message(R.string.err_not_host), activate("1234", "127.0.0.3:9091"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A valid pair saves the host and starts WebViewActivity, and building that activity from
        // the same intent shows its WebView loading the saved host.
        activate("1234", "http://127.0.0.3:9091");
        assertEquals("http://127.0.0.3:9091", new PrefUtils().getActiveHost(app));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        assertEquals("http://127.0.0.3:9091", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void exitFinishes() {
        start();
        click("Exit");
        assertTrue(activity.isFinishing());
    }

    private MockWebServer serve(String ip, int code) throws Exception {
        // Each server queues one response with the given status and binds to the given loopback
        // address on port 9091, the port the search URLs use.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(code));
        server.start(InetAddress.getByName(ip), 9091);
        servers.add(server);
        return server;
    }

    /** Gives the tablet this Wi-Fi address, presses Search with this password and waits for the dialog to close. */
    private void search(String wifiIp, String password) throws Exception {
        // Retrofit then delivers its callbacks on the main looper, as on a device.
        System.setProperty("java.vm.name", "Dalvik");
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A null wifiIp leaves the shadow without an address, which the search reports as no IP.
        if (wifiIp != null) {
            shadowOf(info).setInetAddress(InetAddress.getByName(wifiIp));
        }
        shadowOf(wifiManager).setConnectionInfo(info);
        start();
        type(R.id.password_edt, password);
        click("Search");

        Dialog progress = ShadowDialog.getLatestDialog();
        // The loop sleeps 5 ms at a time and drains the main looper so Retrofit callbacks run, and
        // gives up after 30 seconds; the assertion then fails if the dialog is still open.
        long end = System.currentTimeMillis() + 30000;
        while (progress != null && progress.isShowing() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress != null && progress.isShowing());
    }

    @Test
    public void searchPingsOwnAddressThenSubnetAndSavesFirstServerAnswering2xx() throws Exception {
        MockWebServer own = serve("127.0.0.9", 404);
        MockWebServer menu = serve("127.0.0.2", 200);
        search("127.0.0.9", "1234");
        assertEquals(1, own.getRequestCount());
        assertEquals("/service/ping", menu.takeRequest().getPath());
        assertEquals("http://127.0.0.2:9091", new PrefUtils().getActiveHost(app));
        assertEquals("http://127.0.0.2:9091", ((EditText) activity.findViewById(R.id.host_edt)).getText().toString());
    }

    @Test
    public void searchStopsAfterTwentiethAddressWhenNoneAnswers2xx() throws Exception {
        // Own address .9 is left unserved and .20 answers 500, so the scan pings .20 once and
        // never reaches .21, even though .21 would answer 200. It then toasts the failure and
        // leaves the saved host empty.
        MockWebServer last = serve("127.0.0.20", 500);
        MockWebServer beyond = serve("127.0.0.21", 200);
        search("127.0.0.9", "1234");
        assertEquals(1, last.getRequestCount());
        assertEquals(0, beyond.getRequestCount());
        assertEquals("can not find the available server", ShadowToast.getTextOfLatestToast());
        assertEquals("", new PrefUtils().getActiveHost(app));
    }

    @Test
    public void searchWithoutWifiAddressEnds() throws Exception {
        // With no Wi-Fi address the search ends with its toast and sends no ping.
        search(null, "1234");
        assertEquals("Cannot find your ip address", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchWithWrongPasswordPingsNothing() throws Exception {
        // A wrong password is caught before any dialog or ping, even with a server ready to answer
        // 200.
        MockWebServer own = serve("127.0.0.9", 200);
        search("127.0.0.9", "0000");
        assertEquals(message(R.string.err_not_password), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, own.getRequestCount());
    }

    private void setWifiConnected(boolean connected) {
        // The active network is of Wi-Fi type, and its state and connected flag decide what
        // isWifiConnected returns.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    private int indicatorTint() {
        return ImageViewCompat.getImageTintList((ImageView) activity.findViewById(R.id.wifi_connect_img)).getDefaultColor();
    }

    /** Opens the Wi-Fi dialog, checks this network and presses this button. */
    private AlertDialog chooseWifi(int radioId, int button) {
        click("Wi-Fi");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.wifi_radio_group)).check(radioId);
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private String lastEnabledSsid() {
        // Returns null when no network was ever configured; otherwise returns the quoted SSID of
        // the network the app last enabled.
        return wifiManager.getConfiguredNetworks().isEmpty() ? null
                : shadowOf(wifiManager).getWifiConfiguration(shadowOf(wifiManager).getLastEnabledNetwork().first).SSID;
    }

    @Test
    public void wifiIndicatorTintFollowsConnection() {
        // The indicator is red while connected and turns the main color after a
        // CONNECTIVITY_ACTION broadcast reporting Wi-Fi down, which shows the activity listens for
        // that broadcast.
        setWifiConnected(true);
        start();
        assertEquals(ContextCompat.getColor(activity, R.color.colorRed), indicatorTint());
        setWifiConnected(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(ContextCompat.getColor(activity, R.color.colorMain), indicatorTint());
    }

    @Test
    public void wifiDialogPreselectsCurrentNetworkAndSaveConnectsToAnother() {
        // The tablet is on TMK01, which maps to the second radio button, and TMK02 is already
        // saved under an id of its own.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"TMK01\"");
        shadowOf(wifiManager).setConnectionInfo(info);
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"TMK02\"";
        int savedId = wifiManager.addNetwork(saved);
        start();

        click("Wi-Fi");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(R.id.wifi_2, ((RadioGroup) dialog.findViewById(R.id.wifi_radio_group)).getCheckedRadioButtonId());
        // Saving the preselected current network closes the dialog without enabling any network.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(wifiManager).getLastEnabledNetwork());

        // TMK02 reuses its saved config, so the enabled id is the one addNetwork returned above.
        // tabletmenukaart has no config, so a new one is added, making two. Cancel closes the
        // dialog and leaves the last enabled network as it was.
        chooseWifi(R.id.wifi_3, AlertDialog.BUTTON_POSITIVE);
        assertEquals(savedId, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
        chooseWifi(R.id.wifi_1, AlertDialog.BUTTON_POSITIVE);
        assertEquals("\"tabletmenukaart\"", lastEnabledSsid());
        assertEquals(2, wifiManager.getConfiguredNetworks().size());
        assertFalse(chooseWifi(R.id.wifi_4, AlertDialog.BUTTON_NEGATIVE).isShowing());
        assertEquals("\"tabletmenukaart\"", lastEnabledSsid());
    }

    @Test
    public void wifiChosenWhileOffConnectsOnceWifiIsEnabled() {
        // Choosing a network while Wi-Fi is off only switches Wi-Fi on, and the pending TMK3 is
        // joined once the enabled broadcast arrives.
        wifiManager.setWifiEnabled(false);
        start();
        chooseWifi(R.id.wifi_4, AlertDialog.BUTTON_POSITIVE);
        assertTrue(wifiManager.isWifiEnabled());
        assertNull(lastEnabledSsid());

        Intent enabled = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED);
        app.sendBroadcast(enabled);
        ShadowLooper.idleMainLooper();
        assertEquals("\"TMK3\"", lastEnabledSsid());
        // After that network is removed, a second enabled broadcast configures nothing, so the
        // pending choice is used only once.
        wifiManager.removeNetwork(shadowOf(wifiManager).getLastEnabledNetwork().first);
        app.sendBroadcast(enabled);
        ShadowLooper.idleMainLooper();
        assertNull(lastEnabledSsid());
    }
}
