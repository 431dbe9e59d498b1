/*
 * Drives the main screen with the VPN service in Robolectric. Each test starts a local API server,
 * marks the session logged in with stored credentials, and binds the screen to a real
 * OpenVPNService instance. Setup then waits until the first server-list fetch has stored a
 * selected config. Tests click the connect, cancel and disconnect cards and feed VpnStatus state
 * and byte-count updates. They check the saved profile, the usage counters, App's connection
 * status and which views show.
 */
package com.obreza.premium;

import static com.obreza.premium.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.obreza.premium.activity.FaqActivity;
import com.obreza.premium.activity.LoginActivity;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.App;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class VpnJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer api;
    private ServiceController<OpenVPNService> service;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private SharedPreferences prefs;

    @Before
    public void openTheMainScreen() throws Exception {
        // connection_status is static, so it is cleared first to keep one test's state out of the
        // next.
        App.connection_status = 0;
        api = Host.startApi();
        new SessionManager(app).setLogin(true);
        // The SessionManager built just above must come first, because it gives PropertiesService
        // its context. Connect later reads these credentials into the profile.
        PropertiesService.setEmail("demo@example.com");
        PropertiesService.setPassword("demo1234");
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // the host binds the service's own binder when the screen binds it
        service = Robolectric.buildService(OpenVPNService.class).create();
        // bindService for this component returns the service's own binder, so the screen talks to
        // the same instance that connect() later sends commands to.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), service.get().onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        shadowOf(main).clearStartedServices(); // the bind's intent
        // Setup ends only once a selection is stored, since connecting needs it.
        await(() -> prefs.getString("current_selected_server_config_data", null) != null);
    }

    @After
    public void closeTheMainScreen() {
        controller.pause().stop().destroy();
        api.stop();
    }

    private List<String> configs() throws Exception {
        try (Stream<Path> files = Files.list(Paths.get("stubs", "api", "configs"))) {
            List<String> texts = new ArrayList<>();
            for (Path file : files.collect(Collectors.toList())) {
                texts.add(Files.readString(file));
            }
            return texts;
        }
    }

    private int visibility(int id) {
        return main.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Clicks the connect card and plays the host: starts LaunchVPN, then the service it asks for. */
    private VpnProfile connect() throws Exception {
        main.findViewById(R.id.actionVPNConnect).performClick();
        // Idling 100 ms lets the work the click posted run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent launch = shadowOf(main).getNextStartedActivity();
        assertEquals(LaunchVPN.class.getName(), launch.getComponent().getClassName());
        LaunchVPN launcher = Robolectric.buildActivity(LaunchVPN.class, launch).setup().get();
        // Starts the service with the exact intent LaunchVPN asked for, a step a device would take
        // on its own.
        service.withIntent(shadowOf(launcher).getNextStartedService()).startCommand(0, 1);
        // The profile is looked up by the UUID in the launch intent, so it is the one this click
        // saved.
        return ProfileManager.get(app, launch.getStringExtra("de.blinkt.openvpn.shortcutProfileUUID"));
    }

    @Test
    public void eachResumeFetchesTheServerListAndKeepsIt() throws Exception {
        String kept = prefs.getString("current_selected_server_config_data", null);
        assertEquals(kept, prefs.getString("BACKUP_SERVER_LIST", null));
        // The stored value decrypts with EncryptData to one of the config files, which shows the
        // kept form.
        assertTrue(configs().contains(new EncryptData().decrypt(kept)));

        // Removing the key and resuming shows that a fetch runs on every resume, not only on
        // creation.
        prefs.edit().remove("current_selected_server_config_data").commit();
        controller.pause().resume();
        await(() -> prefs.getString("current_selected_server_config_data", null) != null);
    }

    @Test
    public void connectSavesTheProfileAndShowsCancelThenDisconnect() throws Exception {
        VpnProfile profile = connect();
        // The profile is named after the device model, the name the removal checks look up.
        assertEquals(Build.MODEL, profile.mName);
        assertEquals("demo@example.com", profile.mUsername);
        assertEquals("demo1234", profile.mPassword);
        assertEquals("localhost", profile.mServerName);
        SharedPreferences usage = app.getSharedPreferences("daily_usage", Context.MODE_PRIVATE);
        assertEquals(1, usage.getLong("total_connections", 0));
        assertEquals(1, usage.getLong(main.TODAY + "_connections", 0));

        assertEquals(View.VISIBLE, visibility(R.id.actionVPNProcessCancel));
        assertEquals(View.GONE, visibility(R.id.actionVPNConnect));
        // After a second of looper time, cancel gives way to disconnect and the status reaches 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, visibility(R.id.actionVPNProcessDisconnect));
        assertEquals(View.GONE, visibility(R.id.actionVPNProcessCancel));
        assertEquals(2, App.connection_status);
    }

    @Test
    public void connectWithNoOrABrokenStoredSelectionAsksToTryAgainOrStops() throws Exception {
        // Without a selection the click only asks the user to retry and launches nothing. The
        // selection comes back afterwards, which is awaited below.
        prefs.edit().remove("current_selected_server_config_data").commit();
        main.findViewById(R.id.actionVPNConnect).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Please try again after sometime", Host.toast());
        assertNull(shadowOf(main).getNextStartedActivity());
        await(() -> prefs.getString("current_selected_server_config_data", null) != null);

        // With a lone client line and no remote, nothing is launched and the status stays 0.
        main.File = "client\n"; // a config without a remote
        main.findViewById(R.id.actionVPNConnect).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(0, App.connection_status);
        assertEquals(View.GONE, visibility(R.id.progressServeCheckEndPoint));
    }

    @Test
    public void cancelAndDisconnectStopTheTunnelAndRemoveTheProfile() throws Exception {
        connect();
        // Cancel while connecting removes the profile at once, and the connect card is still shown
        // after pending work runs.
        main.findViewById(R.id.actionVPNProcessCancel).performClick();
        assertNull(ProfileManager.getInstance(app).getProfileByName(Build.MODEL));
        assertEquals(View.VISIBLE, visibility(R.id.actionVPNConnect));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, visibility(R.id.actionVPNConnect));

        connect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.actionVPNProcessDisconnect).performClick();
        assertNull(ProfileManager.getInstance(app).getProfileByName(Build.MODEL));
        assertEquals(View.VISIBLE, visibility(R.id.actionVPNConnect));
        assertEquals(View.GONE, visibility(R.id.actionVPNProcessDisconnect));
        assertEquals(0, App.connection_status);
    }

    /** Waits for the fetch that a state starts, and for the connect click that it makes. */
    private Intent awaitReconnect() throws Exception {
        // Each poll idles 100 ms so the fetch callbacks and the click they cause can run. peek
        // leaves the intent for the get below.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(main).peekNextStartedActivity() != null;
        });
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void reconnectingFetchesAgainAndConnects() throws Exception {
        connect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A RECONNECTING state string must start a new fetch and a new launch.
        VpnStatus.updateStateString("RECONNECTING", "", 0, ConnectionStatus.LEVEL_CONNECTING);
        assertEquals(LaunchVPN.class.getName(), awaitReconnect().getComponent().getClassName());
    }

    @Test
    public void exitingAfterAUsersConnectFetchesAgainAndConnects() throws Exception {
        // Fetches once for each endpoint before connecting, so the reconnect below is checked
        // after repeated fetches.
        for (int i = 0; i < Constant.API_ENDPOINT_MULTIPLE.length; i++) {
            prefs.edit().remove("current_selected_server_config_data").commit();
            controller.pause().resume();
            await(() -> prefs.getString("current_selected_server_config_data", null) != null);
        }
        connect();
        VpnStatus.updateStateString("EXITING", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        assertEquals(LaunchVPN.class.getName(), awaitReconnect().getComponent().getClassName());
    }

    @Test
    public void trafficShowsAsSpeedsAndTotalsAtTheirThresholds() {
        // The zero baseline makes the next update's differences equal its totals.
        VpnStatus.updateByteCount(0, 0);
        // A difference of 999 stays in bytes and 1000 becomes 1 kb. For totals, 999 shows as 00 KB
        // and 1000 as 1 KB.
        VpnStatus.updateByteCount(999, 1_000);
        assertEquals("999 byte/s", text(R.id.tx));
        assertEquals("1 kb/s", text(R.id.rx));
        assertEquals("00 KB", text(R.id.txTotal));
        assertEquals("1 KB", text(R.id.rxTotal));
        // A difference of 1,000,000 still shows as 1000 kb, while 1,000,001 becomes 1 mb, so
        // speeds switch to mb only above a million.
        VpnStatus.updateByteCount(999 + 1_000_000, 1_000 + 1_000_001);
        assertEquals("1000 kb/s", text(R.id.tx));
        assertEquals("1 mb/s", text(R.id.rx));
        assertEquals("1 MB", text(R.id.txTotal));
        assertEquals("1 MB", text(R.id.rxTotal));
    }

    private void menu(int item) {
        // The menu is a PopupMenu opened from iv_home. The shadow returns the last one shown, so
        // an item can be picked by id.
        main.findViewById(R.id.iv_home).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void menuOpensFaqSharesTheStoreLinkAndLogsOut() throws Exception {
        menu(R.id.faq);
        Intent faq = shadowOf(main).getNextStartedActivity();
        assertEquals(FaqActivity.class.getName(), faq.getComponent().getClassName());
        FaqActivity faqScreen = Robolectric.buildActivity(FaqActivity.class, faq).setup().get();
        faqScreen.findViewById(R.id.iv_goback).performClick();
        assertTrue(faqScreen.isFinishing());

        menu(R.id.tellYourFriends);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser, so the text comes from its extra intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://play.google.com/store/apps/details?id=com.obreza.premium",
                share.getStringExtra(Intent.EXTRA_TEXT));

        connect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Logging out while connected must tear down the tunnel as well as the session.
        menu(R.id.logout);
        assertNull(ProfileManager.getInstance(app).getProfileByName(Build.MODEL));
        assertEquals(0, App.connection_status);
        assertFalse(new SessionManager(app).isLoggedIn());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void decryptionGivesNoTextForWhatItCannotDecrypt() {
        // "NA" fits neither format. The two classes fail differently: EncryptData gives "" and
        // McryptData gives null.
        assertEquals("", new EncryptData().decrypt("NA"));
        assertNull(new McryptData("YOUR_MCRYPT_KEY").decrypt("NA"));
    }
}
