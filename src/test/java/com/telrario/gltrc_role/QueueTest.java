/*
 * Drives the queue, order, container and reserve-load screens of the driver app under Robolectric
 * against the backend reached through Host, checking what each screen shows and which requests it
 * queues. Every test starts with signIn, which resets Host, clears the shared sent list and
 * registers a queue listener that records each queued request as its URL plus decoded body. The
 * helpers last and count then search that record by path fragment. The other helpers wait for
 * fragments and dialogs (page, find, alert, ok), supply fake location and permission results
 * (location, answer) and trigger a pull-to-refresh without drawing it (swipe).
 */
package com.telrario.gltrc_role;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.telrario.gltrc_role.fragment.ContainerTransportation;
import com.telrario.gltrc_role.fragment.ExtraLoad;
import com.telrario.gltrc_role.fragment.LastOrderFragment;
import com.telrario.gltrc_role.fragment.RoleFragment;
import com.telrario.gltrc_role.fragment.WebPrintPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import app.ui2.RoleOrderFragment;
import app.ui2.TransactionHistoryFragment;
import util.RequestManager;

@RunWith(RobolectricTestRunner.class)
public class QueueTest {

    /**
     * Descriptions of queued requests in queue order, built by describe. The field is static, so
     * it outlives a test; signIn clears it before anything is recorded. A test that calls count or
     * last before signIn would read the previous test's entries.
     */
    private static final List<String> sent = new ArrayList<>();

    @Test
    public void queueStatusShowsTurnDateAndButtonsAndReloadsOnSwipe() throws Exception {
        HomeActivity home = signIn("9861012345", "25-12345");
        Host.menu(home, "الدور على البضائع");
        UserOrderActivity orders = Host.until(UserOrderActivity.class);
        // The role page lives inside UserOrderActivity's pager, so page waits until the fragment
        // and its view exist before the fields are read.
        View role = page(orders, RoleFragment.class);
        // The queue number is written only when the server's answer has been handled, so the
        // status text and button checks wait for "2" before they run.
        Host.until(() -> Host.text(role, R.id.queueNo).equals("2"));
        assertEquals(0, orders.viewPager.getCurrentItem());
        assertEquals("تاريخ الدخول على الدور: 2026-12-14 08:30", Host.text(role, R.id.textViewStatus));
        // With a turn and no postponement, the three action buttons show and the
        // cancel-postponement button stays hidden; postponeAndCancelThePostponement shows these
        // two buttons swapping.
        assertTrue(visible(role, R.id.final_confirm) && visible(role, R.id.cancel_load) && visible(role, R.id.delay_role_button));
        assertFalse(visible(role, R.id.delay_cancel_button));
        assertTrue(Host.describe(orders).contains("25-12345"));
        ((TextView) role.findViewById(R.id.queueNo)).setText("");
        swipe(role.findViewById(R.id.swipe_to_refresh_role));
        Host.until(() -> Host.text(role, R.id.queueNo).equals("2"));
    }

    @Test
    public void lastDocumentDialog() throws Exception {
        View role = roleTab(signIn("9861012345", "25-12345"));
        role.findViewById(R.id.lastDoc).performClick();
        // The dialog object is taken right after the click, but its fields fill in later, so the
        // document number is awaited before the date and goods type are read.
        Dialog doc = ShadowDialog.getLatestDialog();
        Host.until(() -> Host.text(doc.getWindow().getDecorView(), R.id.docNumberLast).equals("D-24001"));
        assertEquals("2026-12-12 10:40", Host.text(doc.getWindow().getDecorView(), R.id.upDateLast));
        assertEquals("فوسفات", Host.text(doc.getWindow().getDecorView(), R.id.goodsTypeLast));
    }

    @Test
    public void finalConfirmationSendsTheFixAndReloads() throws Exception {
        // location(true) sets a last known GPS fix of 29.53, 35.01, which is exactly the
        // coordinates pair expected in the final-confirm request body below.
        location(true);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        View role = roleTab(signIn("9861012345", "25-12345"));
        Host.until(() -> visible(role, R.id.final_confirm));
        role.findViewById(R.id.final_confirm).performClick();
        ok("هل انت متأكد من التثبيت النهائي");
        Host.until(() -> "تم التثبيت النهائي بنجاح".equals(Host.toast()));
        // last returns the newest recorded request whose description holds "final-confirm";
        // describe has already decoded the body, so the comma in the coordinates is compared as a
        // plain comma.
        assertTrue(last("final-confirm").contains("coordinates=29.53,35.01"));
        Host.until(() -> Host.text(role, R.id.textViewStatus).startsWith("تم التثبيت النهائي بتاريخ"));
        assertFalse(visible(role, R.id.final_confirm));
    }

    @Test
    public void finalConfirmationWithLocationOffOrRefused() throws Exception {
        // First case: permission granted but both providers off, so the confirmation ends in the
        // location toast without any permission prompt.
        location(false);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = signIn("9861012345", "25-12345");
        View role = roleTab(home);
        Host.until(() -> visible(role, R.id.final_confirm));
        role.findViewById(R.id.final_confirm).performClick();
        ok("هل انت متأكد من التثبيت النهائي");
        Host.until(() -> "الرجاء تفعيل الموقع و اذونات الموقع".equals(Host.toast()));

        // Second case: providers on but both location permissions denied, so the app asks for
        // permission and answer replies with -1, a refusal.
        location(true);
        shadowOf(Host.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(Host.app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The toast count is taken before the click because the same message was already shown in
        // the first case; waiting for a higher count proves a new toast appeared.
        int toasts = ShadowToast.shownToastCount();
        role.findViewById(R.id.final_confirm).performClick();
        ok("هل انت متأكد من التثبيت النهائي");
        UserOrderActivity orders = Host.last(UserOrderActivity.class);
        answer(orders, -1);
        Host.until(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("الرجاء تفعيل الموقع و اذونات الموقع", Host.toast());
        // sent covers the whole test, so this shows that neither case queued a final-confirm
        // request.
        assertFalse(sent.toString().contains("final-confirm"));
    }

    @Test
    public void cancelLoadInTwoSteps() throws Exception {
        View role = roleTab(signIn("9861012345", "25-12345"));
        Host.until(() -> visible(role, R.id.cancel_load));
        role.findViewById(R.id.cancel_load).performClick();
        AlertDialog ask = alert("سيتم الغاء التحميل وحذف الدور رقم 2 للمركبة 25-12345");
        // an empty answer to the second step closes its waiting dialog
        Host.emptyReplies();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the positive click the latest dialog becomes a different one, the waiting dialog;
        // the test captures it only once it differs from ask, then waits for it to close.
        Host.until(() -> ShadowDialog.getLatestDialog() != ask);
        Dialog waiting = ShadowDialog.getLatestDialog();
        Host.until(() -> !waiting.isShowing());
        // Host.online comes before the second attempt, which must then end in the success toast
        // and the no-turn text for the car.
        Host.online();
        role.findViewById(R.id.cancel_load).performClick();
        ok("سيتم الغاء التحميل وحذف الدور رقم 2 للمركبة 25-12345");
        Host.until(() -> "تم الغاء التحميل بنجاح".equals(Host.toast()));
        Host.until(() -> Host.text(role, R.id.queueNo).equals("لا يوجد دور للمركبة 25-12345"));
        // After cancelling, neither the final confirmation nor the cancel button may remain
        // visible.
        assertFalse(visible(role, R.id.final_confirm) || visible(role, R.id.cancel_load));
    }

    @Test
    public void postponeAndCancelThePostponement() throws Exception {
        View role = roleTab(signIn("9861012345", "25-12345"));
        Host.until(() -> visible(role, R.id.delay_role_button));
        role.findViewById(R.id.delay_role_button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker is set to tomorrow, one day ahead of the device clock.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        picker.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Calendar months count from 0, so one is added, and no zero padding is used: a month
        // index of 2 with day 5 yields a date ending "-3-5", which must match the app's
        // confirmation text.
        String date = day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH);
        ok("هل ترغب بالتأجيل الى تاريخ " + date);
        // A postponement swaps the buttons: cancel-postponement shows and postpone hides;
        // cancelling swaps them back below.
        Host.until(() -> visible(role, R.id.delay_cancel_button) && !visible(role, R.id.delay_role_button));
        assertTrue(Host.toast().startsWith("تم تأجيل الدور الى تاريخ"));
        assertTrue(Host.text(role, R.id.textViewStatus).startsWith("الدور مؤجل الى تاريخ"));

        role.findViewById(R.id.delay_cancel_button).performClick();
        ok("هل ترغب بالغاء التأجيل ؟");
        Host.until(() -> visible(role, R.id.delay_role_button) && !visible(role, R.id.delay_cancel_button));
        assertEquals("تم الغاء التأجيل", Host.toast());
    }

    @Test
    public void instructionsAndLoadPermissionPages() throws Exception {
        View role = roleTab(signIn("9861012345", "25-12345"));
        role.findViewById(R.id.web2).performClick();
        // web2 opens the instructions page; the URL is checked against the running backend's base
        // URL.
        WebPrintPage inst = Host.until(WebPrintPage.class);
        assertEquals(Host.backend.baseUrl() + "/queue/inst", inst.webView.getUrl());
        role.findViewById(R.id.web1).performClick();
        // Each button opens a new WebPrintPage, so the wait compares with the first instance to
        // avoid reading the old page's URL.
        Host.until(() -> Host.last(WebPrintPage.class) != inst);
        assertEquals(Host.backend.baseUrl() + "/queue/loadPermissionGoods", Host.last(WebPrintPage.class).webView.getUrl());
    }

    @Test
    public void loadRequestsOnTheTabARolePushPicks() throws Exception {
        signIn("9861012345", "25-12345");
        // A push with the "initial_confirm" action opens UserOrderActivity on tab 1, the
        // load-request list.
        UserOrderActivity orders = Host.push("initial_confirm", UserOrderActivity.class);
        Host.until(() -> orders.viewPager.getCurrentItem() == 1);
        RecyclerView list = page(orders, RoleOrderFragment.class).findViewById(R.id.role_recycler);
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Of the two requests, only the first still awaits an answer and shows its accept and
        // refuse buttons.
        assertTrue(visible(Host.row(list, 0), R.id.linearLayout_item_btn));
        assertFalse(visible(Host.row(list, 1), R.id.linearLayout_item_btn));
        Host.row(list, 0).findViewById(R.id.agree_btn_item).performClick();
        ok("هل ترغب بالتحميل على مركبة رقم 25-12345 ؟");
        Host.until(() -> "تم تأكيد التحميل".equals(Host.toast()));
        Host.until(() -> list.getAdapter() != null);
        // After accepting, the first row shows the approval text for the car and loses its
        // buttons.
        assertEquals("تمت الموافقة على التحميل على المركبة 25-12345", Host.text(Host.row(list, 0), R.id.confirm_role_item));
        assertFalse(visible(Host.row(list, 0), R.id.linearLayout_item_btn));
        // describe puts "?" after the URL, so "queue-config/notify?" matches only that request;
        // counting before the swipe lets the wait demand exactly one more load.
        int loads = count("queue-config/notify?");
        swipe(page(orders, RoleOrderFragment.class).findViewById(R.id.swipe_to_refresh));
        Host.until(() -> count("queue-config/notify?") == loads + 1 && list.getAdapter() != null);
    }

    @Test
    public void archiveOnTheTabAnArchivePushPicks() throws Exception {
        signIn("9861012345", "25-12345");
        // The "archive" action opens the pager on tab 2, the transaction history.
        UserOrderActivity orders = Host.push("archive", UserOrderActivity.class);
        Host.until(() -> orders.viewPager.getCurrentItem() == 2);
        RecyclerView list = page(orders, TransactionHistoryFragment.class).findViewById(R.id.transaction_history_recycler);
        Host.until(() -> list.getAdapter() != null);
        assertEquals("2026-12-10 09:12", Host.text(Host.row(list, 0), R.id.dateTransaction));
        assertTrue(Host.text(Host.row(list, 0), R.id.descriptionTransaction).startsWith("طلب تحميل 20 طن فوسفات"));
    }

    @Test
    public void emptyArchiveSaysNoData() throws Exception {
        // This driver and car pair has no transactions, so the history list stays empty and the
        // message view shows instead.
        signIn("9901066778", "30-44556");
        UserOrderActivity orders = Host.push("archive", UserOrderActivity.class);
        View history = page(orders, TransactionHistoryFragment.class);
        Host.until(() -> visible(history, R.id.history_message));
        assertEquals("لا يوجد بيانات", Host.text(history, R.id.history_message));
    }

    @Test
    public void todayOrdersConfirmOneAndReload() throws Exception {
        HomeActivity home = signIn("9861012345", "25-12345");
        RecyclerView list = todayOrders(home);
        // Each row shows a title and a body; row 0 carries the order's number, 5501, which the
        // confirmation toast later names.
        assertEquals("رقم الأذن", Host.text(Host.row(list, 0), R.id.title_order));
        assertEquals("5501", Host.text(Host.row(list, 0), R.id.body_order));
        // The list holds 16 rows; row 14's button is already confirmed and disabled, while row 6's
        // button is the one still open to confirmation.
        assertEquals(16, list.getAdapter().getItemCount());
        TextView done = Host.row(list, 14).findViewById(R.id.button_confirm);
        assertEquals("تم التثبيت", done.getText().toString());
        assertFalse(done.isEnabled());
        Host.row(list, 6).findViewById(R.id.button_confirm).performClick();
        AlertDialog ask = alert("هل أنت متأكد من رغبتك بالتثبيت ؟");
        ((EditText) shadowOf(ask).getView()).setText("0791234567");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> "تم تثبيت الطلبية رقم 5501".equals(Host.toast()));
        Host.until(() -> list.getAdapter() != null);
        assertEquals("تم التثبيت", ((TextView) Host.row(list, 6).findViewById(R.id.button_confirm)).getText().toString());
    }

    @Test
    public void todayOrderConfirmationTheServerIsSlowToAnswerIsSentOnce() throws Exception {
        HomeActivity home = signIn("9861012345", "25-12345");
        RecyclerView list = todayOrders(home);
        Host.row(list, 6).findViewById(R.id.button_confirm).performClick();
        // The slow reply is set up before the confirmation, so the one request meets it.
        Host.emptyReplies(3000);
        ok("هل أنت متأكد من رغبتك بالتثبيت ؟");
        Host.until(() -> Host.finished.contains("CONFIRM"));
        // Host.asked must show exactly one request reaching the backend, so waiting on the slow
        // answer does not lead to a second send.
        assertEquals(1, Host.asked.get());
    }

    @Test
    public void todayOrderConfirmationLeftBeforeItsReplyReachesNoScreen() throws Exception {
        HomeActivity home = signIn("9861012345", "25-12345");
        RecyclerView list = todayOrders(home);
        Host.row(list, 6).findViewById(R.id.button_confirm).performClick();
        Host.offline();
        // The request goes out while offline and the activity is left at once, so its failure
        // arrives after the screen is gone; the test passes only if that completion reaches the
        // CONFIRM record without touching the screen.
        Host.confirmAndLeave(home, alert("هل أنت متأكد من رغبتك بالتثبيت ؟"));
        Host.until(() -> Host.finished.contains("CONFIRM"));
    }

    @Test
    public void containersAcceptAndWithdrawEachReloadOnce() throws Exception {
        // This driver's car belongs to the container activity, so the container list loads instead
        // of the refusal message.
        HomeActivity home = signIn("9901066778", "30-44556");
        Host.menu(home, "نقل الحاويات");
        Host.until(() -> Host.shown(home) instanceof ContainerTransportation);
        RecyclerView list = ((ContainerTransportation) Host.shown(home)).recyclerView;
        Host.until(() -> list.getAdapter() != null);
        assertEquals("6101", Host.text(Host.row(list, 0), R.id.body_order));
        assertEquals(18, list.getAdapter().getItemCount());
        // Reloads are counted from here so that each of accept and withdraw can be shown to cause
        // exactly one list reload.
        int loads = count("containers/requests");
        Host.row(list, 7).findViewById(R.id.button_confirm).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.ph)).setText("0796667788");
        ((EditText) form.findViewById(R.id.note)).setText("جاهز");
        // action=1 in the acceptance body marks a registration of interest; the withdraw below
        // sends action=2.
        form.findViewById(R.id.confirm).performClick();
        Host.until(() -> "تم تسجيل اهتمامك بالطلب رقم 6101".equals(Host.toast()) && list.getAdapter() != null);
        assertTrue(last("containers/acceptance").contains("action=1"));
        assertEquals(loads + 1, count("containers/requests"));
        assertEquals("تم تسجيل اهتمامك", Host.text(Host.row(list, 7), R.id.body_order));

        Host.row(list, 8).findViewById(R.id.button_confirm).performClick();
        Dialog withdraw = ShadowDialog.getLatestDialog();
        // Row 8's dialog is the withdraw form: it shows its text and offers the withdraw button
        // instead of the phone form.
        assertTrue(withdraw.findViewById(R.id.txt).isShown());
        withdraw.findViewById(R.id.cancel_role_btn_dialog).performClick();
        Host.until(() -> "تم سحب اهتمامك من الطلب رقم 6101".equals(Host.toast()) && list.getAdapter() != null);
        assertTrue(last("containers/acceptance").contains("action=2"));
        assertEquals(loads + 2, count("containers/requests"));

        // an answer to a screen the driver has left reaches no screen
        Host.row(list, 7).findViewById(R.id.button_confirm).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.ph)).setText("0796667788");
        Host.offline();
        again.findViewById(R.id.confirm).performClick();
        Host.leave(home);
        // The wait needs a second CONFIRM entry, so the test ends only once this offline request
        // has completed after home was left.
        Host.until(() -> Collections.frequency(Host.finished, "CONFIRM") == 2);
    }

    @Test
    public void containersRefusedForAnotherActivityShowTheMessage() throws Exception {
        signIn("9861012345", "25-12345");
        // The container push opens home on ContainerTransportation even for a car of another
        // activity; the screen then shows the refusal text in noData.
        HomeActivity home = Host.push("container", HomeActivity.class);
        Host.until(() -> Host.shown(home) instanceof ContainerTransportation);
        TextView message = ((ContainerTransportation) Host.shown(home)).noData;
        Host.until(() -> message.getText().toString().equals("هذه الخدمة متاحة لمركبات نقل الحاويات فقط"));
        assertTrue(message.isShown());
    }

    @Test
    public void containerPhoneIsChecked() throws Exception {
        signIn("9901066778", "30-44556");
        HomeActivity home = Host.push("container", HomeActivity.class);
        Host.until(() -> Host.shown(home) instanceof ContainerTransportation);
        RecyclerView list = ((ContainerTransportation) Host.shown(home)).recyclerView;
        Host.until(() -> list.getAdapter() != null);
        Host.row(list, 7).findViewById(R.id.button_confirm).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        // The phone check runs before any request: an empty field gives the required-field toast.
        form.findViewById(R.id.confirm).performClick();
        assertEquals("رقم الهاتف حقل ضروري", Host.toast());
        ((EditText) form.findViewById(R.id.ph)).setText("079666778");
        form.findViewById(R.id.confirm).performClick();
        assertEquals("رقم الهاتف يجب أن يتكون من 10 أرقام", Host.toast());
        assertTrue(form.isShowing());
        // Both failed checks leave the form open and queue no acceptance request.
        assertFalse(sent.toString().contains("containers/acceptance"));
    }

    @Test
    public void reserveLoadWaitsForTheFixAndSendsIt() throws Exception {
        location(true);
        LocationManager manager = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        // The fix set by location(true) is kept and the last known location is then cleared, so
        // the first attempt finds none.
        Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = signIn("9861012345", "25-12345");
        Host.menu(home, "التثبيت على احمال الاحتياط");
        Host.until(() -> Host.shown(home) instanceof ExtraLoad);
        ExtraLoad extra = (ExtraLoad) Host.shown(home);
        // Without a phone number the add button only shows a toast and opens no confirmation.
        extra.addButton.performClick();
        assertEquals("يرجى ادخال رقم الهاتف", Host.toast());
        extra.phoneInput.setText("0791234567");
        extra.addButton.performClick();
        ok("هل أنت متأكد من رغبتك من اضافة المركبة الى الحمل الاحتياط ؟");
        Host.until(() -> "حدث خطأ في الحصول على الموقع يرجى المحاولة لاحقا".equals(Host.toast()));
        // With no fix, the app gives the location error and queues no queue-sub request.
        assertFalse(sent.toString().contains("queue-sub"));
        // simulateLocation delivers the saved fix, so the second attempt can send it as
        // coordinates.
        shadowOf(manager).simulateLocation(fix);
        extra.addButton.performClick();
        ok("هل أنت متأكد من رغبتك من اضافة المركبة الى الحمل الاحتياط ؟");
        Host.until(() -> "تمت اضافة المركبة 25-12345 الى احمال الاحتياط (الراشدية - محمل)".equals(Host.toast()));
        assertTrue(last("queue-sub").contains("coordinates=29.53,35.01"));
    }

    @Test
    public void reserveLoadWithTheLocationRefusedClosesHome() throws Exception {
        HomeActivity home = signIn("9861012345", "25-12345");
        Host.menu(home, "التثبيت على احمال الاحتياط");
        Host.until(() -> Host.shown(home) instanceof ExtraLoad);
        // No permission is granted here; answering the prompt with -1 makes the app show the
        // location toast and finish home.
        answer(home, -1);
        Host.until(() -> "الرجاء تفعيل الموقع و اذونات الموقع".equals(Host.toast()));
        assertTrue(home.isFinishing());
    }

    @Test
    public void locationGrantedOnHomeStopsWithIt() throws Exception {
        location(true);
        HomeActivity home = signIn("9861012345", "25-12345");
        Host.menu(home, "التثبيت على احمال الاحتياط");
        Host.until(() -> Host.shown(home) instanceof ExtraLoad);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Permissions are granted before answer replies 0, so the app can then start GPS updates,
        // which the next wait observes.
        answer(home, 0);
        LocationManager manager = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        Host.until(() -> !shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // recreate destroys the old home; idling 61 seconds runs any delayed work, and an empty
        // request list afterwards shows the updates were removed along with that activity.
        home.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /**
     * Order matters: Host.begin comes first, then sent is cleared and the listener attached to the
     * RequestManager's queue, all before Host.signIn, so the sign-in's own requests are recorded
     * too. Only REQUEST_QUEUED events are kept, one entry per request.
     */
    private static HomeActivity signIn(String nationalId, String car) throws Exception {
        Host.begin();
        sent.clear();
        RequestManager.getInstance(Host.app()).getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sent.add(describe(request));
        });
        return Host.signIn(nationalId, car);
    }

    /**
     * The body is URL-decoded so checks can use plain text: "coordinates=29.53%2C35.01" becomes
     * "coordinates=29.53,35.01". A request with no body makes new String throw; that and any
     * getBody failure fall back to the bare URL.
     */
    private static String describe(Request<?> request) {
        try {
            return request.getUrl() + "?" + URLDecoder.decode(new String(request.getBody(), "UTF-8"), "UTF-8");
        } catch (Exception e) {
            return request.getUrl();
        }
    }

    /**
     * Searches from the end, so the newest matching request wins; with no match it returns "",
     * which makes the contains checks fail instead of throwing.
     */
    private static String last(String path) {
        for (int i = sent.size() - 1; i >= 0; i--) if (sent.get(i).contains(path)) return sent.get(i);
        return "";
    }

    /**
     * Matching is by substring, so a path fragment counts every request whose URL or decoded body
     * contains it.
     */
    private static int count(String path) {
        int n = 0;
        for (String s : sent) if (s.contains(path)) n++;
        return n;
    }

    /**
     * Both providers are switched together, and the GPS fix is set even when they are off, so only
     * the provider state differs between on and off.
     */
    private static void location(boolean on) {
        LocationManager manager = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(29.53);
        fix.setLongitude(35.01);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Answers the last permission request of the activity with a grant (0) or a refusal (-1), as the system dialog does. */
    private static void answer(FragmentActivity activity, int result) throws Exception {
        // The permission request is made after earlier asynchronous steps, so the wait ensures
        // there is a request to answer.
        Host.until(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    /** Opens today's orders from the home menu and waits for their list. */
    private static RecyclerView todayOrders(HomeActivity home) throws Exception {
        Host.menu(home, "الطلبية");
        Host.until(() -> Host.shown(home) instanceof LastOrderFragment);
        RecyclerView list = ((LastOrderFragment) Host.shown(home)).ordersRecycler;
        Host.until(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * Opens the queue screen from the home menu and returns the view of its role page.
     */
    private static View roleTab(HomeActivity home) throws Exception {
        Host.menu(home, "الدور على البضائع");
        return page(Host.until(UserOrderActivity.class), RoleFragment.class);
    }

    private static AlertDialog alert(String message) throws Exception {
        // Matches only a showing alert whose message contains the text, so an older or closed
        // dialog is never clicked by mistake.
        Host.until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(message);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(String message) throws Exception {
        alert(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Only VISIBLE counts; both INVISIBLE and GONE read as hidden.
     */
    private static boolean visible(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static View page(FragmentActivity activity, Class<? extends Fragment> type) throws Exception {
        // Pager pages are attached after the activity starts and their views are created later
        // still, so both must exist before the view is returned.
        Host.until(() -> find(activity, type) != null && find(activity, type).getView() != null);
        return find(activity, type).getView();
    }

    /**
     * Returns the first fragment of the type among the activity's top-level fragments, or null
     * when there is none yet.
     */
    private static Fragment find(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f;
        return null;
    }

    /** A pull-down ends in the layout's refresh listener once its spinner animation has run; Robolectric does not draw it, so the listener is called directly. */
    private static void swipe(SwipeRefreshLayout layout) throws Exception {
        // The listener is read from SwipeRefreshLayout's private mListener field, so this helper
        // depends on that field's name in the library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

}
