/*
 * Robolectric tests for the livestock-platform registration, livestock orders and cooled-load
 * screens of HomeActivity, all driven through the Host helper. Each test calls signIn, which runs
 * Host.begin before Host.signIn, so every scenario starts fresh for a given national ID and car.
 * The register and registeredOrders helpers chain the shared steps: fill and submit the form, wait
 * for the record list, then back out and open the orders list. Assertions follow Host.until waits
 * on the screen, toast or adapter they read, and the offline and finished calls cover replies that
 * arrive after their screen was left.
 */
package com.telrario.gltrc_role;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrario.gltrc_role.fragment.HomeFragment;
import com.telrario.gltrc_role.fragment.LiveStockFraagment;
import com.telrario.gltrc_role.fragment.LiveStockListFragment;
import com.telrario.gltrc_role.fragment.LiveStockOrdersFragment;
import com.telrario.gltrc_role.fragment.LoadFrozenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * RobolectricTestRunner supplies the Android framework on the JVM, so activities, dialogs and
 * toasts run without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class LivestockTest {

    @Test
    public void registrationOpensTheRecord() throws Exception {
        HomeActivity home = signIn("9861012345", "25-12345");
        RecyclerView record = register(home);
        // Record rows follow a fixed field order: row 0 pairs the car-number label with the car
        // used at sign-in, and row 5 holds the registration status.
        assertEquals("رقم المركبة", Host.text(Host.row(record, 0), R.id.title_order));
        assertEquals("25-12345", Host.text(Host.row(record, 0), R.id.body_order));
        assertEquals("قيد المراجعة", Host.text(Host.row(record, 5), R.id.body_order));
    }

    @Test
    public void registrationFormIsChecked() throws Exception {
        HomeActivity home = signIn("9861012345", "25-12345");
        Host.menu(home, "التسجيل على منصة المواشي");
        Host.until(() -> Host.shown(home) instanceof LiveStockFraagment);
        LiveStockFraagment form = (LiveStockFraagment) Host.shown(home);
        // The car and phone are filled but the national ID is left empty, so the first submit must
        // fail the all-fields check.
        form.halfCarNumber.setText("25-54321");
        form.phoneNumber.setText("0791112233");
        form.addButton.performClick();
        assertEquals("يرجى ملئ جميع الحقول", Host.toast());
        // A nine-digit national ID gets past the empty check but must fail the ten-digit rule, and
        // the form stays on screen.
        form.nnNumber.setText("986101234");
        form.addButton.performClick();
        // This second message is waited for with Host.until instead of being read once like the
        // first.
        Host.until(() -> "الرقم الوطني يجب أن يتكون من 10 أرقام".equals(Host.toast()));
        assertTrue(Host.shown(home) instanceof LiveStockFraagment);
    }

    @Test
    public void recordEditOpensTheFormAndBackReturnsToTheServicesMenu() throws Exception {
        HomeActivity home = signIn("9861012345", "25-12345");
        register(home);
        ((LiveStockListFragment) Host.shown(home)).editButton.performClick();
        // Edit on the record reopens the form, and back from there lands on the home menu rather
        // than on the record list.
        Host.until(() -> Host.shown(home) instanceof LiveStockFraagment);
        home.onBackPressed();
        Host.until(() -> Host.shown(home) instanceof HomeFragment);
        HomeFragment menu = (HomeFragment) Host.shown(home);
        // For this account the menu has exactly two items, with driver-info editing first.
        assertEquals(2, menu.menuItems.size());
        assertEquals("تعديل معلومات السائق", menu.menuItems.get(0).getTitle());
    }

    @Test
    public void ordersConfirmOneWithAPhoneAndReload() throws Exception {
        HomeActivity home = signIn("9861012345", "25-12345");
        LiveStockOrdersFragment orders = registeredOrders(home);
        assertEquals("يتم تثبيت طلبيات المواشي حسب الأسبقية", orders.notesView.getText().toString());
        // Row 2's title is the order-number label, and the loaded orders produce 18 rows in all.
        assertEquals("رقم الطلبية", Host.text(Host.row(orders.recyclerView, 2), R.id.title_order));
        assertEquals(18, orders.recyclerView.getAdapter().getItemCount());
        // Row 7 carries the confirm button of the order confirmed here; its dialog takes a phone
        // number in its EditText view.
        Host.row(orders.recyclerView, 7).findViewById(R.id.button_confirm).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("هل أنت متأكد من رغبتك بالتثبيت ؟", shadowOf(ask).getMessage().toString());
        ((EditText) shadowOf(ask).getView()).setText("0791112233");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirmation reloads the list, so the test waits for both the toast naming the order and
        // an adapter again before reading row 7 from the new data.
        Host.until(() -> "تم تثبيت الطلبية رقم O-901".equals(Host.toast()) && orders.recyclerView.getAdapter() != null);
        TextView done = Host.row(orders.recyclerView, 7).findViewById(R.id.button_confirm);
        // A confirmed order's button shows the confirmed label and is disabled, so it cannot be
        // sent twice.
        assertEquals("تم التثبيت", done.getText().toString());
        assertFalse(done.isEnabled());
    }

    @Test
    public void confirmationsLeftBeforeTheirReplyReachNoScreen() throws Exception {
        HomeActivity home = signIn("9861012345", "25-12345");
        LiveStockOrdersFragment orders = registeredOrders(home);
        Host.row(orders.recyclerView, 7).findViewById(R.id.button_confirm).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("0791112233");
        // Going offline before confirming holds the reply back; confirmAndLeave confirms and
        // leaves the screen, and the wait passes once Host.finished records the request's name.
        Host.offline();
        Host.confirmAndLeave(home, ask);
        Host.until(() -> Host.finished.contains("CONFIRM"));

        // Back online, the same leave-before-reply path is run for a cooled-load confirmation on a
        // pushed activity.
        Host.online();
        HomeActivity cooled = Host.push("mubard", HomeActivity.class);
        Host.until(() -> Host.shown(cooled) instanceof LoadFrozenFragment);
        RecyclerView list = ((LoadFrozenFragment) Host.shown(cooled)).recyclerView;
        Host.until(() -> list.getAdapter() != null);
        Host.row(list, 0).findViewById(R.id.sendLoad).performClick();
        // Cleared so the second wait cannot pass on the name recorded by the livestock
        // confirmation.
        Host.finished.clear();
        Host.offline();
        Host.confirmAndLeave(cooled, ShadowAlertDialog.getLatestAlertDialog());
        Host.until(() -> Host.finished.contains("CONFIRM"));
    }

    @Test
    public void ordersOfAnUnregisteredCarShowTheMessage() throws Exception {
        HomeActivity home = signIn("9861012345", "25-12345");
        // No register call here, so the orders screen answers with the not-registered message in
        // its messageView.
        Host.menu(home, "طلبيات المواشي");
        Host.until(() -> Host.shown(home) instanceof LiveStockOrdersFragment);
        TextView message = ((LiveStockOrdersFragment) Host.shown(home)).messageView;
        Host.until(() -> message.getText().toString().equals("المركبة غير مسجلة على منصة المواشي"));
        assertTrue(message.isShown());
    }

    @Test
    public void cooledLoadsSendOneAndReload() throws Exception {
        signIn("9861012345", "25-12345");
        // Host.push with "mubard" starts a new HomeActivity on the cooled-load screen; signIn's
        // result is unused because the pushed activity is the one checked.
        HomeActivity home = Host.push("mubard", HomeActivity.class);
        Host.until(() -> Host.shown(home) instanceof LoadFrozenFragment);
        RecyclerView list = ((LoadFrozenFragment) Host.shown(home)).recyclerView;
        Host.until(() -> list.getAdapter() != null);
        assertEquals("حمولة خضار مبردة", Host.text(Host.row(list, 0), R.id.loadBody));
        assertEquals("2026-12-15", Host.text(Host.row(list, 0), R.id.datLoad));
        // Row 0 can still be sent, while row 1's send button starts disabled.
        assertFalse(Host.row(list, 1).findViewById(R.id.sendLoad).isEnabled());
        Host.row(list, 0).findViewById(R.id.sendLoad).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("هل أنت متأكد من رغبتك بالتثبيت حمولة البراد ؟", shadowOf(ask).getMessage().toString());
        // Unlike livestock orders, this dialog is confirmed without entering a phone number.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> "تم تثبيت حمولة البراد رقم M-3301".equals(Host.toast()) && list.getAdapter() != null);
        assertEquals("تم التثبيت", Host.text(Host.row(list, 0), R.id.sendLoad));
        assertFalse(Host.row(list, 0).findViewById(R.id.sendLoad).isEnabled());
    }

    @Test
    public void cooledLoadsNotAllowedShowTheMessage() throws Exception {
        // A second account, for which the cooled-load service answers with the not-available
        // message.
        signIn("9901066778", "30-44556");
        HomeActivity home = Host.push("mubard", HomeActivity.class);
        Host.until(() -> Host.shown(home) instanceof LoadFrozenFragment);
        TextView message = ((LoadFrozenFragment) Host.shown(home)).messageView;
        Host.until(() -> message.getText().toString().equals("خدمة احمال البرادات غير متاحة لهذا الحساب"));
        assertTrue(message.isShown());
    }

    /** Registers the signed-in car through the home menu's form and returns the record list it opens. */
    private static RecyclerView register(HomeActivity home) throws Exception {
        Host.menu(home, "التسجيل على منصة المواشي");
        Host.until(() -> Host.shown(home) instanceof LiveStockFraagment);
        LiveStockFraagment form = (LiveStockFraagment) Host.shown(home);
        form.halfCarNumber.setText("25-54321");
        form.phoneNumber.setText("0791112233");
        // A ten-digit national ID, so the form passes both checks seen in
        // registrationFormIsChecked.
        form.nnNumber.setText("9861012345");
        form.addButton.performClick();
        // Waits for the success toast and the record-list screen together, as either alone may
        // come first.
        Host.until(() -> "تم التسجيل على منصة المواشي بنجاح".equals(Host.toast()) && Host.shown(home) instanceof LiveStockListFragment);
        RecyclerView list = ((LiveStockListFragment) Host.shown(home)).ordersRecycler;
        // The adapter is set only after the records arrive, so callers get a list whose rows can
        // be read.
        Host.until(() -> list.getAdapter() != null);
        return list;
    }

    /** Registers the signed-in car, then opens its livestock orders from the home menu once they have loaded. */
    private static LiveStockOrdersFragment registeredOrders(HomeActivity home) throws Exception {
        register(home);
        // Two back presses from the record list come before the orders are opened from the home
        // menu.
        home.onBackPressed();
        home.onBackPressed();
        Host.menu(home, "طلبيات المواشي");
        Host.until(() -> Host.shown(home) instanceof LiveStockOrdersFragment);
        LiveStockOrdersFragment orders = (LiveStockOrdersFragment) Host.shown(home);
        Host.until(() -> orders.recyclerView.getAdapter() != null);
        return orders;
    }

    /**
     * Host.begin runs before every sign-in, so no state from an earlier test reaches the new
     * session.
     */
    private static HomeActivity signIn(String nationalId, String car) throws Exception {
        Host.begin();
        return Host.signIn(nationalId, car);
    }

}
