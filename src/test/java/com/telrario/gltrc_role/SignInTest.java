/*
 * Covers how the app is started and routed, sign-in and registration, customer support, sign-out,
 * push messages and the notification settings, all against the backend behind Host. route launches
 * the splash and returns the screen it starts next, found in Host.started by its size before the
 * wait. signInScreen also waits for LoginActivity's push token, which sign-in needs. Tests change
 * server state with Host.post, or send the app to NOWHERE with Host.pointAt to cover calls that
 * get no answer.
 */
package com.telrario.gltrc_role;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.telrario.gltrc_role.model.ChannelSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * NOWHERE is an address that gives no answer, used to make every network call fail.
     */
    private static final String DRIVER = "9861012345", CAR = "25-12345", NOWHERE = "http://127.0.0.1:9";

    /** Starts the app from its launcher and returns the screen the splash routes to. */
    private static Activity route() throws Exception {
        Activity splash = Host.launch();
        // The size is taken after launching, so the wait passes only on a screen started later,
        // and index started is the first of those.
        int started = Host.started.size();
        Host.until(() -> Host.started.size() > started);
        assertTrue(splash.isFinishing());
        return Host.started.get(started);
    }

    private static LoginActivity signInScreen() throws Exception {
        LoginActivity login = (LoginActivity) route();
        // Tests that tap sign-in through this helper wait for the push token first;
        // signInTappedBeforeThePushTokenAndLeftGivesTheFormBack covers a tap made before it
        // arrives.
        Host.until(() -> login.token != null);
        return login;
    }

    private static NotificationManager notifications() {
        return Host.app().getSystemService(NotificationManager.class);
    }

    @Test
    public void splashOpensHomeForAStoredSession() throws Exception {
        Host.begin();
        Host.signIn(DRIVER, CAR);
        assertTrue(route() instanceof HomeActivity);
    }

    @Test
    public void splashSendsEndedSessionsToSignInAndRoutesOnAfterAFailure() throws Exception {
        Host.begin();
        Host.signIn(DRIVER, CAR);
        // the server moved the driver to his car of another activity: 200 with logout "1"
        Host.post("/legacy/app/fleet/switch", "uid=1001&custom_token=ct-1001-a8f3c2&car_head_number=25-67890");
        // The switch leaves the stored session on the device, yet the splash still routes to
        // sign-in because the server now reports it ended.
        assertTrue(route() instanceof LoginActivity);
        // the server ended the session: 401
        Host.post("/portal/loadpermissiongoods/app-logout", "uid=1001&custom_token=ct-1001-a8f3c2");
        assertTrue(route() instanceof LoginActivity);
        // no answer: the stored session still opens home
        Host.pointAt(NOWHERE);
        assertTrue(route() instanceof HomeActivity);
    }

    @Test
    public void updateScreenShowsTheMessageAndOpensTheStore() throws Exception {
        // The stub data is copied to a temporary file with min_version_code raised from 29 to 30,
        // so the backend started from the copy asks for a newer app.
        Path data = Files.createTempFile("data", ".json");
        data.toFile().deleteOnExit();
        Files.writeString(data, Files.readString(Path.of("stubs/backend/data.json"))
                .replace("\"min_version_code\": 29", "\"min_version_code\": 30"));
        // The default backend is stopped and replaced by one serving the copy, and the app is
        // pointed at its URL before launching.
        Host.begin().stop();
        Host.backend = Backend.start(data.toString());
        Host.pointAt(Host.backend.baseUrl());
        AppUpdateActivity update = (AppUpdateActivity) route();
        assertTrue(Host.describe(update).contains("يتوفر إصدار جديد من تطبيق السائق، يرجى تحديث التطبيق للمتابعة"));
        ImageView logo = update.findViewById(R.id.store_logo_iv);
        Drawable placeholder = logo.getDrawable();
        // The store logo is replaced after loading, so the wait compares with the placeholder
        // drawable taken just before.
        Host.until(() -> logo.getDrawable() != placeholder);
        update.findViewById(R.id.button_update_app).performClick();
        Intent store = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.telrario.gltrc_role", store.getDataString());
    }

    @Test
    public void signInStoresTheSessionAndOpensHome() throws Exception {
        Host.begin();
        Host.signIn(DRIVER, CAR);
        LoginActivity login = Host.last(LoginActivity.class);
        assertTrue(login.isFinishing());
        // The toast text is passed as the assertion message, so a failure prints what was shown.
        assertTrue(Host.toast(), Host.toast().endsWith("تم تسجيل الدخول بنجاح"));
        assertEquals("1001", Host.session().getString("uid", null));
        assertEquals(CAR, Host.session().getString("carId", null));
        assertEquals("5", Host.session().getString("headActivity", null));
        assertEquals("ct-1001-a8f3c2", Host.session().getString("custom_token", null));
        // The stored token must equal the push token the sign-in screen held when it sent the
        // request.
        assertEquals(login.token, Host.session().getString("token", null));
        // the push token went with the sign-in: the backend knows it
        assertTrue(Host.post("/portal/app/order/today", "uid=1001&custom_token=" + login.token).contains("\"status\":\"200\""));
    }

    @Test
    public void signInChecksItsFieldsAndGivesTheFormBackOnErrors() throws Exception {
        Host.begin();
        LoginActivity login = signInScreen();
        // With both fields empty, each gets the required-field error and the form stays as it is.
        login.signIn.performClick();
        assertEquals("حقل مطلوب", login.nationId.getError().toString());
        assertEquals("حقل مطلوب", login.carId.getError().toString());
        login.nationId.setText(DRIVER);
        // A known driver paired with a car that is not his gets the wrong-number toast, and the
        // button and form come back.
        login.carId.setText("25-67890");
        login.signIn.performClick();
        Host.until(() -> "الرقم الوطني او رقم المركبة غير صحيح".equals(Host.toast()));
        assertEquals(View.VISIBLE, login.signIn.getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Host.pointAt(NOWHERE);
        login.signIn.performClick();
        // The button hides while the request runs and shows again once the network error arrives,
        // with no uid stored.
        assertEquals(View.GONE, login.signIn.getVisibility());
        Host.until(() -> "خطأ في الشبكة".equals(Host.toast()));
        assertEquals(View.VISIBLE, login.signIn.getVisibility());
        assertFalse(Host.session().contains("uid"));
    }

    @Test
    public void signInTappedBeforeThePushTokenAndLeftGivesTheFormBack() throws Exception {
        Host.begin();
        // resumed, and its token not come yet
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).create().start().resume();
        LoginActivity login = screen.get();
        assertNull(login.token);
        login.nationId.setText(DRIVER);
        login.carId.setText(CAR);
        login.signIn.performClick();
        // The tap is accepted without a token, so the button hides while waiting.
        assertEquals(View.GONE, login.signIn.getVisibility());
        // the driver leaves the screen a moment before the token comes, and returns
        screen.pause().resume();
        Host.until(() -> login.token != null);
        // Once the token arrives after the screen returns, the button shows again and a second tap
        // signs in.
        assertEquals(View.VISIBLE, login.signIn.getVisibility());
        login.signIn.performClick();
        Host.until(HomeActivity.class);
    }

    @Test
    public void registrationCreatesTheAccountAndReturnsToSignIn() throws Exception {
        Host.begin();
        LoginActivity login = signInScreen();
        login.goToRegisterButton.performClick();
        CreateAccount create = Host.until(CreateAccount.class);
        create.natIdInput.setText("9990001112");
        create.carIdInput.setText("25-99887");
        create.carNumberInput.setText("RG-3001");
        create.createButton.performClick();
        // A successful registration finishes CreateAccount and opens a new sign-in screen, so the
        // wait compares with the first one.
        Host.until(() -> Host.last(LoginActivity.class) != login);
        assertTrue(Host.toast().startsWith("تم إنشاء الحساب بنجاح"));
        assertTrue(create.isFinishing());
        LoginActivity again = Host.last(LoginActivity.class);
        again.nationId.setText("9990001112");
        again.carId.setText("25-99887");
        // The new screen must get its own push token before sign-in can go through.
        Host.until(() -> again.token != null);
        again.signIn.performClick();
        Host.until(HomeActivity.class);
        assertEquals("25-99887", Host.session().getString("carId", null));
    }

    @Test
    public void registrationChecksItsFormAndShowsTheError() throws Exception {
        Host.begin();
        signInScreen().goToRegisterButton.performClick();
        CreateAccount create = Host.until(CreateAccount.class);
        create.natIdInput.setText("9990001112");
        create.carIdInput.setText("25-99887");
        // Without the car number the form stops at the all-fields toast.
        create.createButton.performClick();
        assertEquals("جميع الحقول مطلوبة", Host.toast());
        create.carNumberInput.setText("RG-1001");
        create.createButton.performClick();
        // With every field set, the button turns invisible while the request runs and visible
        // again after the server's refusal; the screen stays open.
        assertEquals(View.INVISIBLE, create.createButton.getVisibility());
        Host.until(() -> "رقم المركبة أو رقم التسجيل غير صحيح".equals(Host.toast()));
        assertEquals(View.VISIBLE, create.createButton.getVisibility());
        assertFalse(create.isFinishing());
    }

    @Test
    public void supportLoadsItsNumbersCallsThemAndWrites() throws Exception {
        Host.begin();
        signInScreen().callUs.performClick();
        CustomerSupport support = Host.until(CustomerSupport.class);
        // Both numbers come from the server, so the first is awaited before either is read.
        Host.until(() -> support.mobileOne.getText().toString().equals("065001122"));
        assertEquals("065001133", support.mobileTwo.getText().toString());
        support.mobileOne.performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(support).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The grant is fed back with the activity's own request code, and only then is the call
        // intent started, dialling the first number.
        support.onRequestPermissionsResult(support.permissionRequestCode, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        Intent call = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:065001122", call.getDataString());
        support.emailView.performClick();
        assertEquals("mailto:support@portal.example", shadowOf(support).getNextStartedActivity().getDataString());
    }

    @Test
    public void supportRefusesAnUnsetNumberAndADeniedCall() throws Exception {
        Host.pointAt(NOWHERE);
        signInScreen().goToRegisterButton.performClick();
        Host.until(CreateAccount.class).callButton.performClick();
        CustomerSupport support = Host.until(CustomerSupport.class);
        // With no server answer the numbers are never loaded, so tapping the first one gives the
        // invalid-number toast and dials nothing.
        support.mobileOne.performClick();
        assertEquals("الرقم غير صحيح", Host.toast());
        support.phoneOne.performClick();
        support.onRequestPermissionsResult(support.permissionRequestCode, new String[]{Manifest.permission.CALL_PHONE}, new int[]{-1});
        assertEquals("لم يتم منح اذن الاتصال", Host.toast());
        // The only started activity is the permission request itself, recorded by Robolectric; the
        // null after it shows no call was started on the refusal.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(support).getNextStartedActivity().getAction());
        assertNull(shadowOf(support).getNextStartedActivity());
    }

    @Test
    public void signOutTellsTheServerClearsTheSessionAndOpensSignIn() throws Exception {
        Host.begin();
        HomeActivity home = Host.signIn(DRIVER, CAR);
        LoginActivity before = Host.last(LoginActivity.class);
        home.navigationView.getMenu().performIdentifierAction(R.id.logout, 0);
        Host.until(() -> Host.last(LoginActivity.class) != before);
        // Sign-out empties the whole session store, not only the uid.
        assertTrue(Host.session().getAll().isEmpty());
        Host.until(() -> "تم تسجيل الخروج".equals(Host.toast()));
    }

    @Test
    public void pushPlaysNotifiesOnItsChannelAndOpensHome() throws Exception {
        Host.begin();
        // Both sound and default channels exist from start-up, before any sign-in; GLTRC_ID is
        // checked only once signed in.
        assertNotNull(notifications().getNotificationChannel("Sound_Channel"));
        assertNotNull(notifications().getNotificationChannel("Default_Channel"));
        Host.signIn(DRIVER, CAR);
        assertNotNull(notifications().getNotificationChannel("GLTRC_ID"));
        List<ShadowMediaPlayer> played = new ArrayList<>();
        // Each media source reports a 1000 ms length, and every created player's shadow is
        // collected, so the test can tell which sound played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        FireBaseMessage service = Robolectric.buildService(FireBaseMessage.class).create().get();
        String[] channels = new String[2];
        for (String action : new String[]{"initial_confirm", "notify"}) {
            Bundle data = new Bundle();
            data.putString("titleX", "طلب تحميل");
            data.putString("messageX", "لديك طلب جديد");
            data.putString("action", action);
            data.putString("mubard", "7701");
            service.onMessageReceived(new RemoteMessage(data));
            // played.size() - 1 is 0 after the first message and 1 after the second, one player
            // per message; notification id 0 is read each time, giving the notification just
            // posted.
            channels[played.size() - 1] = shadowOf(notifications()).getNotification(0).getChannelId();
        }
        assertEquals("Sound_Channel", channels[0]);
        assertEquals("Default_Channel", channels[1]);
        assertEquals(ShadowMediaPlayer.State.STARTED, played.get(1).getState());
        // The second message, "notify", starts a player on the loud_notify sound.
        assertEquals(R.raw.loud_notify, played.get(1).getSourceResId());
        Notification shown = shadowOf(notifications()).getNotification(0);
        assertEquals("طلب تحميل", shadowOf(shown).getContentTitle().toString());
        assertEquals("لديك طلب جديد", shadowOf(shown).getContentText().toString());
        HomeActivity before = Host.last(HomeActivity.class);
        // Sending the content intent opens a new HomeActivity that carries the push's action and
        // mubard extras.
        shown.contentIntent.send();
        Host.until(() -> Host.last(HomeActivity.class) != before);
        assertEquals("notify", Host.last(HomeActivity.class).getIntent().getStringExtra("action"));
        assertEquals("7701", Host.last(HomeActivity.class).getIntent().getStringExtra("mubard"));
        // a new token goes to token/override, and the server's answer shows
        service.onNewToken("tok-new");
        Host.until(() -> "تم تحديث رمز الإشعارات".equals(Host.toast()));
        assertTrue(Host.post("/portal/app/order/today", "uid=1001&custom_token=tok-new").contains("\"status\":\"200\""));
    }

    @Test
    public void notificationSwitchesShowAndSetTheirChannels() throws Exception {
        Host.begin();
        HomeActivity home = Host.signIn(DRIVER, CAR);
        NotificationChannel pushes = notifications().getNotificationChannel("Default_Channel");
        pushes.setImportance(NotificationManager.IMPORTANCE_NONE);
        home.navigationView.getMenu().performIdentifierAction(R.id.settingsActivity, 0);
        SettingsActivity settings = Host.until(SettingsActivity.class);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreferenceCompat enable = fragment.findPreference("enable_notifications");
        // The switch reads the channel's importance, so setting it to none first makes the switch
        // start unchecked.
        assertFalse(enable.isChecked());
        fragment.getListView().getChildAt(0).performClick();
        assertTrue(enable.isChecked());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, pushes.getImportance());
        // the system raises a channel's importance only from its own settings screen
        assertEquals("Default_Channel", shadowOf(settings).getNextStartedActivity().getStringExtra(Settings.EXTRA_CHANNEL_ID));
        // the drawer's second switch, for the sound channel of load requests
        settings.finish();
        home.navigationView.getMenu().performIdentifierAction(R.id.channelSettings, 0);
        ChannelSettingsActivity channel = Host.screen(home, ChannelSettingsActivity.class);
        Host.until(() -> channel.getListView().getChildCount() > 0);
        SwitchPreferenceCompat sound = channel.findPreference("enable_notifications");
        assertTrue(sound.isChecked());
        channel.getListView().getChildAt(0).performClick();
        assertFalse(sound.isChecked());
        // Turning the sound switch off sets the channel to none, and turning it back on sets it to
        // high.
        assertEquals(NotificationManager.IMPORTANCE_NONE, notifications().getNotificationChannel("Sound_Channel").getImportance());
        channel.getListView().getChildAt(0).performClick();
        assertTrue(sound.isChecked());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications().getNotificationChannel("Sound_Channel").getImportance());
        // Home, not the settings screen, starts the system page for the sound channel.
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, open.getAction());
        assertEquals("Sound_Channel", open.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }
}
