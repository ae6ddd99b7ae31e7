/*
 * Drives the home screen end to end under Robolectric. Each test calls Host.begin() to get a fresh
 * backend and request queue, signs in from the launcher with a national id and a car number, and
 * then works the home activity through pushes, dialogs, the drawer and the menu. The helpers here
 * build on Host: push() feeds a data bundle to the messaging service and taps the notification it
 * posts, tapMenu() clicks a menu row and reports which screen answered, and back() pops navigation
 * and waits for the menu to be laid out again. Expected menus, toasts and backend replies follow
 * from the data the backend loads in begin(), so the two driver and car pairs used here get
 * different menus and dialogs. Screens are found by comparing Host.last() with the instance seen
 * before an action, so each wait depends on Host.started growing in launch order.
 */
package com.telrario.gltrc_role;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.telrario.gltrc_role.fragment.HomeFragment;
import com.telrario.gltrc_role.fragment.WebPrintPage;
import com.telrario.gltrc_role.model.MenuHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class HomeTest {

    /**
     * The default pair. The other pair used here, "9781054321" with "30-11223", gets a poll
     * dialog, no talemat drawer item and a different menu.
     */
    private static final String DRIVER = "9861012345", CAR = "25-12345";

    /** Delivers a push as the host does and taps its notification; returns the home it opens. */
    private static HomeActivity push(String... data) throws Exception {
        Bundle bundle = new Bundle();
        // The data alternates key and value, so the array must have an even length; an odd one
        // throws ArrayIndexOutOfBoundsException at data[i + 1]. For example, push("titleX", "t",
        // "action", "doc") puts titleX=t and action=doc.
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        // The message goes straight to a service instance built by Robolectric, so its
        // notification is posted at once and can be read on the next line.
        Robolectric.buildService(FireBaseMessage.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        // Reads the notification with id 0, so the service must post under that id for this to
        // find it.
        Notification n = shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(0);
        // The current newest home is kept so that the wait below can tell a HomeActivity opened by
        // the tap from the one already shown.
        HomeActivity before = Host.last(HomeActivity.class);
        // Sending the content PendingIntent only records a started activity; Host.until builds it
        // on a later round.
        n.contentIntent.send();
        Host.until(() -> Host.last(HomeActivity.class) != before);
        return Host.last(HomeActivity.class);
    }

    /** Runs the main looper a little, building what the app starts. */
    private static void idle() throws Exception {
        // A one-element array serves as a counter the lambda can change. The check reads 0 through
        // 5 as false and 6 as true, so until() runs six rounds of 100 ms of looper time, building
        // any started activity in each round.
        int[] rounds = {0};
        Host.until(() -> rounds[0]++ > 5);
    }

    /** Draws frames until the drawer has slid into place. */
    private static void slide(HomeActivity home) {
        // Sixty frames of 16 ms is just under a second of looper time. computeScroll moves the
        // drawer's slide one step per frame, which it otherwise does only when frames are drawn.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            home.drawerLayout.computeScroll();
        }
    }

    /**
     * The newest dialog is matched by a view it contains: the role dialog has save_role_btn_dialog
     * and the poll has save_poll_btn. The wait also covers dialogs that only appear after a
     * backend reply.
     */
    private static Dialog dialogWith(int viewId) throws Exception {
        Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the titles in list order from the HomeFragment on screen; this throws
     * ClassCastException if another fragment is shown.
     */
    private static List<String> menu(HomeActivity home) {
        List<String> titles = new ArrayList<>();
        for (MenuHome item : ((HomeFragment) Host.shown(home)).menuItems) titles.add(item.getTitle());
        return titles;
    }

    /** Taps a home menu item's icon and returns the screen it leads to (a fragment or an activity). */
    private static String tapMenu(HomeActivity home, String title) throws Exception {
        // Only rows the RecyclerView has already laid out are searched. The tall h1600dp qualifier
        // on the class gives the list room for its rows.
        RecyclerView menu = ((HomeFragment) Host.shown(home)).menuRecycler;
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            if (((TextView) item.findViewById(R.id.menuTitle)).getText().toString().equals(title)) {
                // The started count and the current adapter are recorded so the wait can see any
                // of three results: a new activity, a fragment change, or a new adapter, which is
                // what the services item produces when it swaps the list in place.
                int started = Host.started.size();
                RecyclerView.Adapter<?> adapter = menu.getAdapter();
                item.findViewById(R.id.menuIcon).performClick();
                Host.until(() -> Host.started.size() > started || !(Host.shown(home) instanceof HomeFragment)
                        || menu.getAdapter() != adapter);
                // A started activity takes precedence over the fragment shown. For example, the
                // first item starts UserOrderActivity while HomeFragment stays shown, so the
                // result is "UserOrderActivity".
                return Host.started.size() > started ? Host.started.get(started).getClass().getSimpleName()
                        : Host.shown(home).getClass().getSimpleName();
            }
        }
        // The title is neither in the menu nor among the rows laid out.
        throw new AssertionError("no menu item " + title);
    }

    private static void back(HomeActivity home) throws Exception {
        // Pops one navigation entry. The wait then needs HomeFragment to be primary again and its
        // list to have children, so that a following tapMenu finds rows.
        home.navController.popBackStack();
        Host.until(() -> Host.shown(home) instanceof HomeFragment && ((HomeFragment) Host.shown(home)).menuRecycler.getChildCount() > 0);
    }

    @Test
    public void homeStartSendsTheTokenShowsTheCarAndWarnsOffline() throws Exception {
        Host.begin();
        HomeActivity home = Host.signIn(DRIVER, CAR);
        assertEquals(CAR, home.carHeadView.getText().toString());
        // Firebase hands out a new token, the connection drops, and a push is tapped
        Host.app().getSharedPreferences("firebase_messaging", 0).edit().putString("token", "tok-2").commit();
        // A null active network makes the app see no connection, so the home opened by the push
        // shows the alert whose title is checked next.
        shadowOf(Host.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        home = push("titleX", "t", "messageX", "m");
        assertEquals("الإتصال", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(CAR, home.carHeadView.getText().toString());
        // the backend takes the new token as the driver's push token
        Host.until(() -> Host.post("/portal/app/order/today", "uid=1001&custom_token=tok-2").contains("\"status\":\"200\""));
    }

    @Test
    public void queueCheckShowsTheRoleDialogWhoseSaveOpensOrders() throws Exception {
        Host.begin();
        Host.signIn(DRIVER, CAR);
        // Signing in leads to the role dialog. Cancel closes it without starting anything, which
        // the relaunch below then checks against.
        Dialog role = dialogWith(R.id.save_role_btn_dialog);
        role.findViewById(R.id.cancel_role_btn_dialog).performClick();
        assertFalse(role.isShowing());
        // A relaunch from the launcher leads to a new HomeActivity, found by identity, and the
        // same dialog appears again.
        Host.launch();
        HomeActivity before = Host.last(HomeActivity.class);
        Host.until(() -> Host.last(HomeActivity.class) != before);
        Dialog again = dialogWith(R.id.save_role_btn_dialog);
        again.findViewById(R.id.save_role_btn_dialog).performClick();
        // Save starts UserOrderActivity with keyRole "role" and dismisses the dialog.
        assertEquals("role", Host.until(UserOrderActivity.class).getIntent().getStringExtra("keyRole"));
        assertFalse(again.isShowing());
    }

    @Test
    public void pollAsksForAnAnswerAndSendsIt() throws Exception {
        Host.begin();
        // This driver's data brings the poll dialog after sign-in.
        Host.signIn("9781054321", "30-11223");
        Dialog poll = dialogWith(R.id.save_poll_btn);
        assertEquals("هل أنت راضٍ عن خدمة الدور الإلكتروني؟", ((TextView) poll.findViewById(R.id.poll_body)).getText().toString());
        // Saving with no answer only shows a toast and keeps the dialog open.
        poll.findViewById(R.id.save_poll_btn).performClick();
        assertEquals("الرجاء إختيار أجابة", Host.toast());
        assertTrue(poll.isShowing());
        // the answers are one group: the one shown is the one sent
        poll.findViewById(R.id.noRadio).performClick();
        poll.findViewById(R.id.yesRadio).performClick();
        assertFalse(((RadioButton) poll.findViewById(R.id.noRadio)).isChecked());
        poll.findViewById(R.id.save_poll_btn).performClick();
        assertFalse(poll.isShowing());
        Host.until(() -> "شكراً لمشاركتك في الاستبيان".equals(Host.toast()));
        // The app has sent the answer, so the poll status for uid 1002 reads "0".
        assertTrue(Host.post("/portal/app/queue-config/notify/poll", "uid=1002").contains("\"poll_status\":\"0\""));
    }

    @Test
    public void switchCarFromAPushStoresTheNewSession() throws Exception {
        Host.begin();
        Host.signIn(DRIVER, CAR);
        // A push with action "switch" and switch_to naming the car leads to a confirmation dialog
        // that names the car.
        HomeActivity home = push("titleX", "t", "messageX", "m", "action", "switch", "switch", "true", "switch_to", "25-67890");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("هل أنت متأكد من رغبتك بتسجيل الدخول في 25-67890", shadowOf(confirm).getMessage().toString());
        // Confirming signs into 25-67890, opens UserOrderActivity, and stores carId and
        // headActivity "4" in the "login" preferences.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(UserOrderActivity.class);
        assertEquals("تم تسجيل الدخول في المركبة 25-67890", Host.toast());
        assertEquals("25-67890", Host.session().getString("carId", null));
        assertEquals("4", Host.session().getString("headActivity", null));
        // The home opened by the push also shows the new car in its header.
        assertEquals("25-67890", home.carHeadView.getText().toString());
    }

    @Test
    public void switchCarToACarNotHisShowsTheMessage() throws Exception {
        Host.begin();
        Host.signIn(DRIVER, CAR);
        push("titleX", "t", "messageX", "m", "action", "switch", "switch", "true", "switch_to", "25-99887");
        // The backend rejects 25-99887 for this driver: the app shows the toast, leaves the stored
        // carId alone and starts no UserOrderActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> "المركبة غير مضافة الى مركباتك".equals(Host.toast()));
        assertEquals(CAR, Host.session().getString("carId", null));
        assertNull(Host.last(UserOrderActivity.class));
    }

    @Test
    public void pushActionsOpenTheirScreens() throws Exception {
        Host.begin();
        Host.signIn(DRIVER, CAR);
        String seen = "";
        // Each action gets its own push. The push's HomeActivity is added to started at index
        // started, so a screen it opens as an activity sits at started + 1; otherwise the new
        // home's fragment is read.
        for (String action : new String[]{"initial_confirm", "archive", "alert", "notify", "doc", "container", "mubard"}) {
            int started = Host.started.size();
            HomeActivity home = push("titleX", "t", "messageX", "m", "action", action);
            // The wait is satisfied either by a second started activity or by the push's home
            // navigating away from its menu.
            Host.until(() -> Host.started.size() > started + 1 || !(Host.shown(home) instanceof HomeFragment));
            Object screen = Host.started.size() > started + 1 ? Host.started.get(started + 1) : Host.shown(home);
            seen += action + "=" + screen.getClass().getSimpleName() + " ";
            // Extras tell apart screens of the same class: initial_confirm and archive both open
            // UserOrderActivity with keyRole "role" and "archive", and notify opens
            // NotificationHostActivity with no type, which is why "null" is expected.
            if (screen instanceof UserOrderActivity) seen += ((UserOrderActivity) screen).getIntent().getStringExtra("keyRole") + " ";
            if (screen instanceof NotificationHostActivity) seen += ((NotificationHostActivity) screen).getIntent().getStringExtra("type") + " ";
        }
        assertEquals("initial_confirm=UserOrderActivity role archive=UserOrderActivity archive alert=NotificationHostActivity alert "
                + "notify=NotificationHostActivity null doc=DocumentsQueryFragment container=ContainerTransportation "
                + "mubard=LoadFrozenFragment ", seen);
    }

    @Test
    public void drawerItemsOpenTheirDestinations() throws Exception {
        Host.begin();
        HomeActivity home = Host.signIn(DRIVER, CAR);
        // The default car shows the talemat drawer item.
        assertTrue(home.navigationView.getMenu().findItem(R.id.talemat_frag).isVisible());
        String seen = "";
        // performIdentifierAction runs the drawer's selection handling as a tap would, and idle()
        // gives it rounds to start an activity or navigate.
        for (int id : new int[]{R.id.driverInquiryFragment, R.id.passwordFragment, R.id.talemat_frag, R.id.driverBotChat, R.id.settingsActivity}) {
            int started = Host.started.size();
            home.navigationView.getMenu().performIdentifierAction(id, 0);
            idle();
            // The same precedence as tapMenu: an activity started by the item comes before the
            // fragment shown.
            seen += (Host.started.size() > started ? Host.started.get(started) : Host.shown(home)).getClass().getSimpleName() + " ";
        }
        assertEquals("DriverInquiryFragment PasswordFragment Talemat DriverBotChat SettingsActivity ", seen);
    }

    @Test
    public void drawerHidesTalematForOtherCarsAndBackClosesItFirst() throws Exception {
        Host.begin();
        HomeActivity home = Host.signIn("9781054321", "30-11223");
        // For this pair the talemat item is hidden, not removed, because findItem still finds it.
        assertFalse(home.navigationView.getMenu().findItem(R.id.talemat_frag).isVisible());
        home.drawerLayout.openDrawer(GravityCompat.START);
        slide(home);
        assertTrue(home.drawerLayout.isDrawerOpen(GravityCompat.START));
        // While the drawer is open, back only closes it; the activity does not finish.
        home.onBackPressed();
        slide(home);
        assertFalse(home.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertFalse(home.isFinishing());
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        Host.begin();
        HomeActivity home = Host.signIn(DRIVER, CAR);
        // Titles in menu order paired with the screen each opens. The services item has null
        // because it swaps the list instead of leaving the menu.
        String[][] expected = {
                {"الدور على البضائع", "UserOrderActivity"}, {"الطلبية", "LastOrderFragment"},
                {"التثبيت على احمال الاحتياط", "ExtraLoad"}, {"التأشيرات", "VisasFragment"}, {"مركباتي", "MyCarsFragment"},
                {"اضافة نمط المركبة", "PatternFraagment"}, {"تصريح مركبة الشحن", "PermissionFrozenLoadFrgment"},
                {"التسجيل على منصة المواشي", "LiveStockFraagment"}, {"طلبيات المواشي", "LiveStockOrdersFragment"},
                {"الشكاوي", "DriverComplaints"}, {"التنبيهات و التعاميم", "NotificationHostActivity"},
                {"اجور النقل", "WebPrintPage"}, {"معلومات المركبة", "CarInfo"}, {"الوثائق و التصاريح", "DocumentsQueryFragment"},
                {"ملف السائق", "DriverInfo"}, {"الخدمات", null}, {"خدمة العملاء", "ContactUsFragment"}};
        List<String> titles = new ArrayList<>();
        for (String[] item : expected) titles.add(item[0]);
        assertEquals(titles, menu(home));
        for (String[] item : expected) {
            // The services item is skipped because its submenu would change the rows for the items
            // that follow.
            if (item[1] == null) continue;
            assertEquals(item[0], item[1], tapMenu(home, item[0]));
            // Items that start an activity leave HomeFragment shown, so back is needed only after
            // a fragment change.
            if (!(Host.shown(home) instanceof HomeFragment)) back(home);
        }
        // The transport fees item hands WebPrintPage its page address in the "url" extra.
        assertEquals("https://transport-portal.example/governorate/pricing/contaners",
                Host.last(WebPrintPage.class).getIntent().getStringExtra("url"));
    }

    @Test
    public void menuFollowsTheStoredFlags() throws Exception {
        Host.begin();
        HomeActivity home = Host.signIn("9781054321", "30-11223");
        // This driver's flags put the container item first and leave out the queue, order, reserve
        // and visa items.
        assertEquals(List.of("نقل الحاويات", "تصريح مركبة الشحن", "التسجيل على منصة المواشي", "طلبيات المواشي", "مركباتي",
                "الشكاوي", "التنبيهات و التعاميم", "اجور النقل", "معلومات المركبة", "الوثائق و التصاريح", "ملف السائق",
                "الخدمات", "خدمة العملاء"), menu(home));
        assertEquals("ContainerTransportation", tapMenu(home, "نقل الحاويات"));
        back(home);
        // the livestock check finds this driver registered: his record opens
        assertEquals("LiveStockListFragment", tapMenu(home, "التسجيل على منصة المواشي"));
    }

    @Test
    public void menuFollowsTheCarSwitchedTo() throws Exception {
        Host.begin();
        Host.signIn(DRIVER, CAR);
        // After a confirmed switch to 25-67890, the relaunch below builds a new home whose menu
        // follows that car.
        push("titleX", "t", "messageX", "m", "action", "switch", "switch", "true", "switch_to", "25-67890");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(UserOrderActivity.class);
        HomeActivity before = Host.last(HomeActivity.class);
        Host.launch();
        Host.until(() -> Host.last(HomeActivity.class) != before);
        HomeActivity home = Host.last(HomeActivity.class);
        assertEquals(List.of("التأشيرات", "احمال البرادات", "اضافة نمط المركبة", "تصريح مركبة الشحن", "مركباتي",
                "التسجيل على منصة المواشي", "طلبيات المواشي", "الشكاوي", "التنبيهات و التعاميم", "اجور النقل",
                "معلومات المركبة", "الوثائق و التصاريح", "ملف السائق", "الخدمات", "خدمة العملاء"), menu(home));
        // The frozen loads item appears only for the switched car and opens LoadFrozenFragment.
        assertEquals("LoadFrozenFragment", tapMenu(home, "احمال البرادات"));
    }

    @Test
    public void servicesMenuAndBack() throws Exception {
        Host.begin();
        HomeActivity home = Host.signIn(DRIVER, CAR);
        // The services item replaces the list in place with its two edit items.
        tapMenu(home, "الخدمات");
        assertEquals(List.of("تعديل معلومات السائق", "تعديل معلومات المركبة"), menu(home));
        // Gives the swapped list rounds to lay out its new rows before tapMenu searches them.
        idle();
        assertEquals("ChangeDriver", tapMenu(home, "تعديل معلومات السائق"));
        back(home);
        assertEquals("HalfTrailerChange", tapMenu(home, "تعديل معلومات المركبة"));
        back(home);
        // Back on the submenu restores the 17-item main menu. A second back on the main menu asks
        // before leaving, and its positive button finishes home.
        home.onBackPressed();
        assertEquals(17, menu(home).size());
        home.onBackPressed();
        // The exit dialog is the AppCompat one, not android.app.AlertDialog, so
        // ShadowAlertDialog.getLatestAlertDialog() is not used to read it.
        androidx.appcompat.app.AlertDialog exit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(home::isFinishing);
    }

    @Test
    public void orderButtonsShowAndSpeakTheirText() throws Exception {
        Host.begin();
        HomeActivity home = Host.signIn(DRIVER, CAR);
        HomeFragment fragment = (HomeFragment) Host.shown(home);
        for (View button : new View[]{fragment.orderButton, fragment.orderButton2}) {
            // Clearing the spoken text first makes each button's check about that button only.
            shadowOf(fragment.tts).clearLastSpokenText();
            button.performClick();
            Dialog order = ShadowDialog.getLatestDialog();
            assertTrue(order.isShowing());
            // With this backend data, the order dialog's text and the speech are both empty.
            assertEquals("", ((TextView) order.findViewById(R.id.txt)).getText().toString());
            assertEquals("", shadowOf(fragment.tts).getLastSpokenText());
            order.findViewById(R.id.save_role_btn_dialog).performClick();
            assertFalse(order.isShowing());
        }
        // the speech engine goes with the menu's view
        TextToSpeech engine = fragment.tts;
        tapMenu(home, "ملف السائق");
        back(home);
        assertTrue(shadowOf(engine).isShutdown());
    }

    @Test
    public void locationIsAskedEachMinuteOnceGranted() throws Exception {
        Host.begin();
        HomeActivity home = Host.signIn(DRIVER, CAR);
        ShadowLocationManager gps = shadowOf(home.getSystemService(LocationManager.class));
        // GPS is enabled before the permission is granted, so the registration that follows the
        // grant can use it.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The reserve loads item asks for location permission through home.
        tapMenu(home, "التثبيت على احمال الاحتياط");
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The result is delivered by hand because nothing answers the permission dialog under
        // Robolectric; 0 is PERMISSION_GRANTED.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gps.getLocationUpdateListeners().contains(home));
        gps.simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        shadowOf(Looper.getMainLooper()).idle();
        // After one fix home stops listening, and sixty seconds of looper time later it registers
        // again.
        assertFalse(gps.getLocationUpdateListeners().contains(home));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(gps.getLocationUpdateListeners().contains(home));
    }

    @Test
    public void botChatOpensWithItsListAndArabicSpeech() throws Exception {
        Host.begin();
        HomeActivity home = Host.signIn(DRIVER, CAR);
        // Arabic must be made available before onInit runs, or the language would not be set.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
        home.navigationView.getMenu().performIdentifierAction(R.id.driverBotChat, 0);
        DriverBotChat chat = Host.until(DriverBotChat.class);
        assertEquals(0, chat.chatList.getAdapter().getItemCount());
        // The shadow engine does not call its init listener by itself, so SUCCESS is delivered by
        // hand to trigger the language choice.
        shadowOf(chat.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(new Locale("ar"), shadowOf(chat.tts).getCurrentLanguage());
    }
}
