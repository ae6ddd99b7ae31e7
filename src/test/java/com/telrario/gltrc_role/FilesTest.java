/*
 * Robolectric end-to-end tests of the signed-in screens. Each test signs in through signIn, which
 * also records the URL of every request queued on the shared Volley queue. It then opens a screen
 * through Host, drives its views, and checks the toasts, row counts and view states that follow.
 * Failure paths are covered too: Host.offline before a submit, leaving a screen before its reply,
 * and a changed custom token. URLs are recorded as the requests hold them, so allHttps checks the
 * URLs the app writes, not where they were sent.
 */
package com.telrario.gltrc_role;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telrario.gltrc_role.fragment.CarInfo;
import com.telrario.gltrc_role.fragment.ChangeDriver;
import com.telrario.gltrc_role.fragment.DriverInfo;
import com.telrario.gltrc_role.fragment.HalfTrailerChange;
import com.telrario.gltrc_role.fragment.HomeFragment;
import com.telrario.gltrc_role.fragment.MyCarsFragment;
import com.telrario.gltrc_role.fragment.OptionFraagment;
import com.telrario.gltrc_role.fragment.PasswordFragment;
import com.telrario.gltrc_role.fragment.PatternFraagment;
import com.telrario.gltrc_role.fragment.PermissionFrozenLoadFrgment;
import com.telrario.gltrc_role.fragment.VisasFragment;

import com.android.volley.RequestQueue;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.RequestManager;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * Static and shared by every test; signIn clears it so each test checks only its own requests.
     */
    private static final List<String> urls = new ArrayList<>();

    /**
     * Row 0 is the current car, so only row 1 shows the switch control. Adding, removing and
     * switching cars each show their toast and change the list.
     */
    @Test
    public void myCarsListAddRemoveSwitch() throws Exception {
        HomeActivity home = signIn();
        MyCarsFragment cars = Host.open(home, "مركباتي", MyCarsFragment.class);
        RecyclerView list = cars.recyclerView;
        // count stays 0 until a reply sets an adapter, so this also waits for the first load.
        Host.until(() -> count(list) == 2);
        assertEquals(View.GONE, Host.row(list, 0).findViewById(R.id.add_car_item).getVisibility());
        assertEquals(View.VISIBLE, Host.row(list, 1).findViewById(R.id.add_car_item).getVisibility());

        cars.getView().findViewById(R.id.button_add_car).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.car_head_)).setText("25-99887");
        ((EditText) add.findViewById(R.id.password_car)).setText("RG-3001");
        // The dialog fields are filled before submitting; the toast repeats the new plate and the
        // list grows to three rows.
        add.findViewById(R.id.enter_session).performClick();
        toast("تمت اضافة المركبة 25-99887");
        Host.until(() -> count(list) == 3);

        Host.row(list, 2).findViewById(R.id.remove_car_item).performClick();
        // Removal asks for confirmation first; yes() presses the positive button of the newest
        // AlertDialog.
        yes();
        toast("تمت ازالة المركبة 25-99887");
        Host.until(() -> count(list) == 2);

        Host.row(list, 1).findViewById(R.id.add_car_item).performClick();
        toast("تم تسجيل الدخول في المركبة 25-67890");
        // The count alone could already be true before the switch, so the hidden control on row 1
        // is checked too; the null check covers a row that is not yet laid out.
        Host.until(() -> count(list) == 2 && list.findViewHolderForAdapterPosition(1) != null
                && list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.add_car_item).getVisibility() == View.GONE);
        // The switch also writes to the login preferences and updates the plate header on the home
        // screen.
        assertEquals("4", home.getSharedPreferences("login", Context.MODE_PRIVATE).getString("headActivity", ""));
        assertEquals("25-67890", home.carHeadView.getText().toString());
        allHttps();
    }

    /**
     * Waits until the head plate is shown, then checks all four fields of the vehicle screen.
     */
    @Test
    public void carInfoShowsHeadAndHalf() throws Exception {
        CarInfo info = Host.open(signIn(), "معلومات المركبة", CarInfo.class);
        Host.until(() -> info.headCar.getText().length() > 0);
        assertEquals("25-12345", info.headCar.getText().toString());
        assertEquals("نقل البضائع العامة", info.operatingModeCar.getText().toString());
        assertEquals("25-54321", info.halfCar.getText().toString());
        assertEquals("نقل بضائع عامة", info.usesObjective.getText().toString());
    }

    /**
     * Waits until the driver's name is filled in, then checks the name, national number and
     * licence.
     */
    @Test
    public void driverInfoShowsDriver() throws Exception {
        DriverInfo info = Host.open(signIn(), "ملف السائق", DriverInfo.class);
        Host.until(() -> text(info, R.id.driverName).length() > 0);
        assertEquals("محمد أحمد العلي", text(info, R.id.driverName));
        assertEquals("9861012345", text(info, R.id.nationalNo));
        assertEquals("L-556677", text(info, R.id.driverLicense));
    }

    /**
     * Both change forms are opened from the services menu. The driver form hides its button once
     * sent, each success toast carries a request number, and the test ends back on HomeFragment.
     */
    @Test
    public void changeDriverAndHalfTrailerFromServices() throws Exception {
        HomeActivity home = signIn();
        Host.menu(home, "الخدمات");
        ChangeDriver driver = Host.open(home, "تعديل معلومات السائق", ChangeDriver.class);
        driver.nationalIdInput.setText("9871234567");
        driver.sendButton.performClick();
        // The button is checked right after the click, before any reply arrives.
        assertEquals(View.GONE, driver.sendButton.getVisibility());
        toast("تم ارسال طلب التعديل بنجاح، رقم الطلب 5001");
        HalfTrailerChange half = Host.open(home, "تعديل معلومات المركبة", HalfTrailerChange.class);
        half.halfNumberInput.setText("25-11111");
        half.sendButton.performClick();
        toast("تم ارسال طلب التعديل بنجاح، رقم الطلب 5002");
        Host.screen(home, HomeFragment.class);
    }

    /**
     * Opens the password screen from the drawer. After a matching change the field is cleared and
     * the new password is not kept among the session values.
     */
    @Test
    public void passwordFromDrawer() throws Exception {
        HomeActivity home = signIn();
        home.navigationView.getMenu().performIdentifierAction(R.id.passwordFragment, 0);
        PasswordFragment password = Host.screen(home, PasswordFragment.class);
        password.newPasswordField.setText("abcd1234");
        password.confirmPasswordField.setText("abcd1234");
        password.changeButton.performClick();
        toast("تم تغيير كلمة السر بنجاح");
        assertEquals("", password.newPasswordField.getText().toString());
        // Checks every stored value rather than one key, so no key may hold the new password.
        assertFalse(Host.session().getAll().containsValue("abcd1234"));
        allHttps();
    }

    /**
     * The list holds one permit, and its notes join two lines with a newline. Print starts an
     * activity whose data URL is the backend base followed by the print path and the permit id.
     */
    @Test
    public void permitStatusAndPrint() throws Exception {
        HomeActivity home = signIn();
        PermissionFrozenLoadFrgment permit = Host.open(home, "تصريح مركبة الشحن", PermissionFrozenLoadFrgment.class);
        toast("عدد التصاريح: 1");
        assertEquals(1, count(permit.recyclerView));
        assertEquals("يصدر تصريح مركبة الشحن خلال يومي عمل\nيجب أن تكون رخصة المركبة سارية المفعول", permit.notesView.getText().toString());
        permit.printButton.performClick();
        assertEquals(Host.backend.baseUrl() + "/app/api/v1/license/print?id=2101",
                shadowOf(home).getNextStartedActivity().getDataString());
    }

    /**
     * Switching to the second car first shows that the permit form reads the current car, since
     * its first row shows that plate. Spinner position 2 gives option id 2, and a confirmed submit
     * returns to a permit list of two rows.
     */
    @Test
    public void permitRequestForTheCurrentCar() throws Exception {
        HomeActivity home = signIn();
        MyCarsFragment cars = Host.open(home, "مركباتي", MyCarsFragment.class);
        Host.until(() -> count(cars.recyclerView) == 2);
        Host.row(cars.recyclerView, 1).findViewById(R.id.add_car_item).performClick();
        toast("تم تسجيل الدخول في المركبة 25-67890");
        // Leaves the cars screen before opening the permit screen.
        home.onBackPressed();
        Host.open(home, "تصريح مركبة الشحن", PermissionFrozenLoadFrgment.class).addButton.performClick();
        OptionFraagment form = Host.screen(home, OptionFraagment.class);
        // Waits for both the four info rows and the four spinner entries.
        Host.until(() -> count(form.recyclerView) == 4 && form.spinner.getCount() == 4);
        assertEquals("25-67890", ((TextView) Host.row(form.recyclerView, 0).findViewById(R.id.valueOption)).getText().toString());
        form.spinner.setSelection(2);
        Host.until(() -> form.selectedOptionId == 2);
        form.addButton.performClick();
        yes();
        toast("تم ارسال طلب التصريح (تصريح نقل مواد خطرة) بنجاح، رقم الطلب 5001");
        PermissionFrozenLoadFrgment permit = Host.screen(home, PermissionFrozenLoadFrgment.class);
        Host.until(() -> count(permit.recyclerView) == 2);
        allHttps();
    }

    /**
     * Leaves the form right after it opens, so its replies arrive with no screen; Host.finished
     * naming OptionFragment twice marks that both have ended. An offline submit must then show the
     * error and give the button back. A second submit, confirmed while leaving, gets a second to
     * reply into nothing.
     */
    @Test
    public void permitFormLeftBeforeItsRepliesOrFailing() throws Exception {
        HomeActivity home = signIn();
        PermissionFrozenLoadFrgment permit = Host.open(home, "تصريح مركبة الشحن", PermissionFrozenLoadFrgment.class);
        permit.addButton.performClick();
        Host.settle(home);
        Host.leave(home);
        Host.until(() -> Collections.frequency(Host.finished, "OptionFragment") == 2);

        Host.screen(home, PermissionFrozenLoadFrgment.class).addButton.performClick();
        OptionFraagment form = Host.screen(home, OptionFraagment.class);
        Host.until(() -> count(form.recyclerView) == 4 && form.spinner.getCount() == 4);
        form.spinner.setSelection(2);
        Host.until(() -> form.selectedOptionId == 2);
        Host.offline();
        form.addButton.performClick();
        yes();
        toast("حدث خطأ");
        // After a failed submit the button is visible again, so the submit can be retried.
        assertEquals(View.VISIBLE, form.addButton.getVisibility());
        form.addButton.performClick();
        // Confirms and leaves in one step; the idle second lets the late reply arrive after the
        // form is gone.
        Host.confirmAndLeave(home, (AlertDialog) ShadowDialog.getLatestDialog());
        Host.idle(1000);
    }

    /**
     * Spinner position 5 maps to action id 6, so ids are not list positions. A confirmed submit
     * names the chosen action in its toast and returns to the home screen.
     */
    @Test
    public void vehicleActivitySubmitted() throws Exception {
        HomeActivity home = signIn();
        PatternFraagment pattern = Host.open(home, "اضافة نمط المركبة", PatternFraagment.class);
        pattern.actionSpinner.setSelection(5);
        // Waiting on the id, position 5 giving 6, shows that the selection listener has run.
        Host.until(() -> pattern.selectedActionId == 6);
        pattern.submitButton.performClick();
        yes();
        toast("تم ارسال طلب اضافة النمط: نقل الاغنام والمواشي");
        Host.screen(home, HomeFragment.class);

        // a failed submit gives the button back, and a reply to a left form reaches no screen
        PatternFraagment again = Host.open(home, "اضافة نمط المركبة", PatternFraagment.class);
        again.actionSpinner.setSelection(5);
        Host.until(() -> again.selectedActionId == 6);
        Host.offline();
        again.submitButton.performClick();
        yes();
        toast("حدث خطأ");
        assertEquals(View.VISIBLE, again.submitButton.getVisibility());
        again.submitButton.performClick();
        Host.confirmAndLeave(home, (AlertDialog) ShadowDialog.getLatestDialog());
        Host.idle(1000);
    }

    /**
     * Loads two visa rows and five nationalities, then saves a new visa with two picked dates, a
     * nationality and an image. Finally it opens a row's image in VisaImageActivity.
     */
    @Test
    public void visasListSaveAndImage() throws Exception {
        HomeActivity home = signIn();
        VisasFragment visas = Host.open(home, "التأشيرات", VisasFragment.class);
        Host.until(() -> count(visas.visasRecycler) == 2 && visas.nationalitySpinner.getCount() == 5);
        assertEquals("السعودية", ((TextView) Host.row(visas.visasRecycler, 1).findViewById(R.id.first_field)).getText().toString());

        // DatePickerDialog months are zero-based, so 2 is March and 8 is September.
        pickDate(visas.startDateView, 2026, 2, 7);
        pickDate(visas.expireDateView, 2026, 8, 30);
        visas.nationalitySpinner.setSelection(2);
        Host.pickImage(home, visas.getView().findViewById(R.id.importImageVisa));
        // Spinner position 2 gives nationality id "2", and the picked image is kept as Base64
        // text.
        Host.until(() -> !visas.imageBase64.isEmpty() && visas.nationalityId.equals("2"));
        visas.saveButton.performClick();
        toast("تم حفظ التأشيرة بنجاح");
        Host.until(() -> count(visas.visasRecycler) == 3);
        // The expiry was picked as month 8, zero-based, and the row shows it zero-padded:
        // 2026-09-30.
        assertEquals("2026-09-30", ((TextView) Host.row(visas.visasRecycler, 2).findViewById(R.id.middle_field)).getText().toString());

        Host.row(visas.visasRecycler, 1).findViewById(R.id.item_click).performClick();
        VisaImageActivity shown = Host.until(VisaImageActivity.class);
        // The row's image URL is passed on with the backend base in front of its file path.
        assertEquals(Host.backend.baseUrl() + "/files/visa-4001.png", shown.getIntent().getStringExtra("image_url"));
        ImageView image = shown.findViewById(R.id.image_visa);
        // The stand-in's 160x120 PNG, fitted to the view; the placeholder is 48x48.
        Host.until(() -> image.getDrawable() instanceof BitmapDrawable && image.getDrawable().getIntrinsicWidth() > 48);
    }

    /**
     * Covers three failures: an empty add-car form, a car switch that fails offline after the
     * driver has left, and a changed custom token. The token failure shows in the list's message
     * view on one screen and as a toast on the other.
     */
    @Test
    public void carsAndCarInfoShowTheirFailures() throws Exception {
        HomeActivity home = signIn();
        MyCarsFragment cars = Host.open(home, "مركباتي", MyCarsFragment.class);
        Host.until(() -> count(cars.recyclerView) == 2);
        cars.getView().findViewById(R.id.button_add_car).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.enter_session).performClick();
        toast("الرجاء التأكد من جميع الحقول");
        // Closes the add dialog, which is still open, before going on.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_session).performClick();
        // a switch that fails once the driver has left still shows its error
        Host.offline();
        Host.row(cars.recyclerView, 1).findViewById(R.id.add_car_item).performClick();
        Host.leave(home);
        toast("حدث خطأ");
        // Back online, so the token replies are the only failure left.
        Host.online();

        String expired = "انتهت الجلسة، يرجى تسجيل الدخول مجدداً";
        // commit writes synchronously, so the next request already sends the changed token.
        home.getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("custom_token", "old").commit();
        MyCarsFragment again = Host.open(home, "مركباتي", MyCarsFragment.class);
        Host.until(() -> expired.equals(again.messageView.getText().toString()));
        home.onBackPressed();
        Host.open(home, "معلومات المركبة", CarInfo.class);
        toast(expired);
    }

    /**
     * Tests each form's own checks, which run before any request. Empty fields get an error on the
     * field, while a three-digit national number and mismatched passwords get toasts and keep the
     * screen. Reusing the current password is refused and the field is kept. An unchosen permit
     * action and an empty visa form each report what is missing.
     */
    @Test
    public void formsCheckTheirInput() throws Exception {
        HomeActivity home = signIn();
        Host.menu(home, "الخدمات");
        ChangeDriver driver = Host.open(home, "تعديل معلومات السائق", ChangeDriver.class);
        driver.sendButton.performClick();
        assertEquals("حقل مطلوب", driver.nationalIdInput.getError().toString());
        driver.nationalIdInput.setText("123");
        driver.sendButton.performClick();
        toast("الرقم الوطني يجب أن يتكون من 10 أرقام");
        // Identity check: after a refused submit, this same fragment is still the one shown.
        assertTrue(Host.shown(home) == driver);
        home.onBackPressed();
        HalfTrailerChange half = Host.open(home, "تعديل معلومات المركبة", HalfTrailerChange.class);
        half.sendButton.performClick();
        assertEquals("الرجاء ادخال الرقم", half.halfNumberInput.getError().toString());

        home.navigationView.getMenu().performIdentifierAction(R.id.passwordFragment, 0);
        PasswordFragment password = Host.screen(home, PasswordFragment.class);
        password.changeButton.performClick();
        assertEquals("حقل مطلوب", password.confirmPasswordField.getError().toString());
        password.newPasswordField.setText("abcd");
        password.confirmPasswordField.setText("abce");
        password.changeButton.performClick();
        toast("كلمة السر غير متطابقة");
        // The same text as the sign-in password, so the change is refused as equal to the current
        // one.
        password.newPasswordField.setText("25-12345");
        password.confirmPasswordField.setText("25-12345");
        password.changeButton.performClick();
        toast("كلمة السر الجديدة مطابقة للحالية");
        assertEquals("25-12345", password.newPasswordField.getText().toString());
        home.onBackPressed();

        // A static field that carries over between screens and tests; it is set back to "home"
        // before the permit screen opens.
        HomeFragment.currentMenu = "home";
        PermissionFrozenLoadFrgment permit = Host.open(home, "تصريح مركبة الشحن", PermissionFrozenLoadFrgment.class);
        toast("عدد التصاريح: 1");
        permit.addButton.performClick();
        OptionFraagment form = Host.screen(home, OptionFraagment.class);
        Host.until(() -> count(form.recyclerView) == 4 && form.spinner.getCount() == 4);
        form.addButton.performClick();
        toast("يرجى اختيار اجراء");
        home.onBackPressed();
        home.onBackPressed();

        VisasFragment visas = Host.open(home, "التأشيرات", VisasFragment.class);
        Host.until(() -> visas.nationalitySpinner.getCount() == 5);
        visas.saveButton.performClick();
        // All four visa checks run on one save and are reported together, one per line.
        toast("الرجاء إختيار تاريخ البدء\nالرجاء إختيار تاريخ الإنتهاء\nالرجاء اختيار الدولة\nالرجاء تحميل صورة التاشيرة");
    }

    /**
     * Retrofit's platform is fixed before any screen builds a client. The URL list is cleared and
     * the listener attached before signing in, so the sign-in requests are recorded too.
     */
    private static HomeActivity signIn() throws Exception {
        retrofitAsOnDevice();
        Host.begin();
        urls.clear();
        RequestManager.getInstance(Host.app()).getRequestQueue().addRequestEventListener((request, event) -> {
            // Only the queued event is kept, once per request, with the URL as the request holds
            // it before the HurlStack rewrite.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) urls.add(request.getUrl());
        });
        return Host.signIn("9861012345", "25-12345");
    }

    /** Every request the app queued named an https URL. */
    private static void allHttps() {
        // The URL is the assertion message, so a failure names the request that broke the rule.
        for (String url : urls) assertTrue(url, url.startsWith("https://"));
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Retrofit picks its platform once, from java.vm.name: as on a device ("Dalvik") it then calls
     * back on the main looper. OkHttp, set up first, keeps its JVM platform.
     */
    private static void retrofitAsOnDevice() {
        String vm = System.getProperty("java.vm.name");
        new OkHttpClient();
        System.setProperty("java.vm.name", "Dalvik");
        try {
            new Retrofit.Builder();
        } finally {
            // Restored in finally so later code sees the real VM name even if the builder throws.
            System.setProperty("java.vm.name", vm);
        }
    }

    private static void pickDate(TextView field, int year, int month, int day) throws Exception {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Matches the field's unpadded format; for example, 2026, 2, 7 becomes 2026-3-7.
        String picked = year + "-" + (month + 1) + "-" + day;
        Host.until(() -> picked.equals(field.getText().toString()));
    }

    private static int count(RecyclerView list) {
        // A list with no adapter yet counts as empty instead of throwing.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static String text(Fragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    private static void toast(String text) throws Exception {
        // Passes once any toast with exactly this text has been shown, not only the latest one.
        Host.until(() -> ShadowToast.showedToast(text));
    }
}
