/*
 * Robolectric tests for the driver's message screens: complaints and their comment threads,
 * customer-service contact, documents by month, inquiries, instructions, and notifications with
 * circulars. Every test signs in the same account, reaches a screen through Host.open, Host.menu,
 * a drawer item or a push-style Intent, then waits with Host.until on adapter counts, private
 * fields or toasts before asserting. Nested rows are read with inner and value, and private fields
 * with field. choose selects a spinner item and lets a few frames pass so the selection listener
 * runs. The offline and leave steps check that a reply arriving after its screen is gone shows
 * nothing.
 */
package com.telrario.gltrc_role;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrario.gltrc_role.fragment.ContactUsFragment;
import com.telrario.gltrc_role.fragment.DocumentsQueryFragment;
import com.telrario.gltrc_role.fragment.DriverComplaints;
import com.telrario.gltrc_role.fragment.DriverInquiryFragment;
import com.telrario.gltrc_role.fragment.HomeFragment;
import com.telrario.gltrc_role.fragment.NotificationListFragment;
import com.telrario.gltrc_role.fragment.Talemat;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Test
    public void complaintsListedSubmittedAndOpened() throws Exception {
        HomeActivity home = signIn();
        DriverComplaints complaints = Host.open(home, "الشكاوي", DriverComplaints.class);
        RecyclerView list = complaints.getView().findViewById(R.id.recView);
        Spinner docs = complaints.getView().findViewById(R.id.docTxt);
        // Before the form is used the list holds one earlier complaint and the document spinner
        // has four entries.
        Host.until(() -> count(list) == 1 && docs.getCount() == 4);
        assertEquals("3001", value(Host.row(list, 0), 0));

        ((EditText) complaints.getView().findViewById(R.id.compTxt)).setText("تأخير في التفريغ");
        ((EditText) complaints.getView().findViewById(R.id.ph)).setText("0791112233");
        ((EditText) complaints.getView().findViewById(R.id.driverName)).setText("محمد أحمد العلي");
        // Selecting position 2 should set the private docNumber, which the wait below expects to
        // be D-23877 before submitting.
        docs.setSelection(2);
        // Picking an image fills the private imageData; both fields are waited for so the submit
        // passes every check.
        Host.pickImage(home, complaints.getView().findViewById(R.id.importImageVisa));
        Host.until(() -> !field(complaints, "imageData").isEmpty() && "D-23877".equals(field(complaints, "docNumber")));
        complaints.getView().findViewById(R.id.submit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast names the new complaint's number, and the list then reloads with two rows,
        // newest first.
        toast("تم تقديم الشكوى بنجاح، رقم الشكوى 5001");
        Host.until(() -> count(list) == 2);
        assertEquals("5001", value(Host.row(list, 0), 0));
        assertEquals("D-23877", value(Host.row(list, 0), 2));

        // After the reload the earlier complaint sits in row 1, and its first inner row opens
        // ComplemntsDetails with the id extra.
        inner(Host.row(list, 1), 0).performClick();
        assertEquals("3001", Host.until(ComplemntsDetails.class).getIntent().getStringExtra("id"));
    }

    @Test
    public void complaintThreadTakesAComment() throws Exception {
        HomeActivity home = signIn();
        DriverComplaints complaints = Host.open(home, "الشكاوي", DriverComplaints.class);
        RecyclerView list = complaints.getView().findViewById(R.id.recView);
        Host.until(() -> count(list) == 1);
        inner(Host.row(list, 0), 0).performClick();
        ComplemntsDetails details = Host.until(ComplemntsDetails.class);
        // The thread loads two comments; the comment text sits in inner position 1 of each row.
        Host.until(() -> count(details.commentsList) == 2);
        assertEquals("تم استلام الشكوى وتحويلها للجهة المختصة", value(Host.row(details.commentsList, 0), 1));

        details.submitButton.performClick();
        Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.dialog_note)).setText("تم التفريغ بعد الظهر");
        // The dialog button sends the note; the thread grows to three with the new note last,
        // unlike the complaint list, which puts new entries first.
        note.findViewById(R.id.dialog_button).performClick();
        toast("تم اضافة الملاحظة");
        Host.until(() -> count(details.commentsList) == 3);
        assertEquals("تم التفريغ بعد الظهر", value(Host.row(details.commentsList, 2), 1));
    }

    @Test
    public void contactNumbersDialMailAndMessage() throws Exception {
        HomeActivity home = signIn();
        ContactUsFragment contact = Host.open(home, "خدمة العملاء", ContactUsFragment.class);
        // The second mobile number appearing shows the contact data has loaded before any view is
        // clicked.
        Host.until(() -> "0781234501".equals(contact.mobileCall2View.getText().toString()));
        // the dialer opens without the call permission
        contact.mobileCall1View.performClick();
        // The click starts ACTION_DIAL with a tel: URI taken from the first number's view.
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0791234500", dial.getDataString());
        // Tapping the email view starts an activity whose data is a mailto: URI.
        contact.emailView.performClick();
        assertEquals("mailto:support@portal.example", shadowOf(home).getNextStartedActivity().getDataString());

        contact.subjectInput.setText("تجديد التصريح");
        contact.messageInput.setText("متى يصدر التصريح الجديد؟");
        // After a successful send the toast carries the message number and the screen returns to
        // the home menu.
        contact.sendButton.performClick();
        toast("تم ارسال رسالتك بنجاح، رقم الرسالة 5001");
        Host.until(() -> Host.shown(home) instanceof HomeFragment);
    }

    @Test
    public void documentsOfAMonthFromMenuAndPush() throws Exception {
        HomeActivity home = signIn();
        DocumentsQueryFragment documents = Host.open(home, "الوثائق و التصاريح", DocumentsQueryFragment.class);
        // Year and month go through choose so the spinner listeners run before the search click
        // reads them.
        choose(documents.yearSpinner, "2026");
        choose(documents.monthSpinner, "11");
        documents.getView().findViewById(R.id.searchDocumentsBtn).performClick();
        Host.until(() -> documents.adapter != null && documents.documentItems.size() == 1
                && "D-23877".equals(documents.documentItems.get(0).getDocNumber()));
        assertEquals("مؤسسة الشرق للتجارة", ((TextView) Host.row(documents.documentsRecycler, 0).findViewById(R.id.companyName)).getText().toString());

        // An Intent carrying action "doc" and switch_state "false" opens the documents screen
        // directly, the way a push would.
        HomeActivity pushed = (HomeActivity) Host.start(new Intent(Host.app(), HomeActivity.class)
                .putExtra("action", "doc").putExtra("switch_state", "false"));
        Host.until(() -> Host.shown(pushed) instanceof DocumentsQueryFragment);
    }

    @Test
    public void inquiriesFromTheDrawer() throws Exception {
        HomeActivity home = signIn();
        // performIdentifierAction runs the drawer item's action as if it had been tapped.
        home.navigationView.getMenu().performIdentifierAction(R.id.driverInquiryFragment, 0);
        DriverInquiryFragment inquiries = Host.screen(home, DriverInquiryFragment.class);
        Host.until(() -> count(inquiries.recyclerView) == 1);
        assertEquals("يمكن التجديد قبل 30 يوماً من تاريخ الانتهاء",
                ((TextView) Host.row(inquiries.recyclerView, 0).findViewById(R.id.replayInquiry)).getText().toString());
    }

    @Test
    public void instructionsFromTheDrawer() throws Exception {
        HomeActivity home = signIn();
        home.navigationView.getMenu().performIdentifierAction(R.id.talemat_frag, 0);
        Talemat instructions = Host.screen(home, Talemat.class);
        // The instructions arrive as one text with lines joined by newlines, so a non-empty
        // resultText means the reply has landed.
        Host.until(() -> instructions.resultText.getText().length() > 0);
        assertEquals("الالتزام بالدور المحدد وعدم مغادرة ساحة الانتظار دون إذن\nإبراز وثيقة التحميل عند بوابة الميناء\n"
                + "التثبيت النهائي يتم من داخل ساحة التحميل فقط", instructions.resultText.getText().toString());
        // left before its reply, the list reaches no screen
        Host.offline();
        // Reopened while offline, the drawer item creates a new Talemat instance, asserted below
        // to differ from the first.
        home.navigationView.getMenu().performIdentifierAction(R.id.talemat_frag, 0);
        Host.settle(home);
        assertTrue(Host.shown(home) != instructions && Host.shown(home) instanceof Talemat);
        // The toast count is taken before leaving so that any message from the late reply would
        // show as a change.
        int toasts = ShadowToast.shownToastCount();
        Host.leave(home);
        // Waits until Host.finished records the name twice, then checks no toast was added after
        // the screen was left.
        Host.until(() -> Collections.frequency(Host.finished, "Instrction") == 2);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void notificationsAndCircularsWithDetails() throws Exception {
        HomeActivity home = signIn();
        Host.menu(home, "التنبيهات و التعاميم");
        // The notifications menu item starts a separate NotificationHostActivity rather than a
        // fragment in HomeActivity.
        NotificationHostActivity host = Host.until(NotificationHostActivity.class);
        RecyclerView notices = page(host, 0);
        Host.until(() -> count(notices) == 2);
        card(notices, 0).performClick();
        DetailNotificationActivity notice = Host.until(DetailNotificationActivity.class);
        assertEquals("طلب تحميل جديد", notice.getIntent().getStringExtra("title"));
        assertEquals("2026-12-15 07:45", notice.getIntent().getStringExtra("time"));
        // The default passed here is true, so false proves an item on the first page is sent as
        // not an alert.
        assertFalse(notice.getIntent().getBooleanExtra("isAlert", true));
        // The image extra is built on the backend base URL, and the detail screen then shows its
        // image view.
        assertEquals(Host.backend.baseUrl() + "/files/notify-n2.png", notice.getIntent().getStringExtra("image"));
        assertEquals(View.VISIBLE, notice.findViewById(R.id.notification_image).getVisibility());

        // Switching pages without animation makes page 1, the circulars list, get created.
        host.pager.setCurrentItem(1, false);
        RecyclerView circulars = page(host, 1);
        Host.until(() -> count(circulars) == 2);
        card(circulars, 1).performClick();
        // Waits for a second DetailNotificationActivity, distinct from the one opened for the
        // notification.
        Host.until(() -> Host.last(DetailNotificationActivity.class) != notice);
        DetailNotificationActivity circular = Host.last(DetailNotificationActivity.class);
        RecyclerView attachments = circular.findViewById(R.id.attachment_notify_recycler);
        Host.until(() -> count(attachments) == 2);
        // Opening an attachment starts an activity on the file's URL under the backend base URL.
        Host.row(attachments, 0).findViewById(R.id.open_attachment).performClick();
        assertEquals(Host.backend.baseUrl() + "/files/alert-a1.pdf", shadowOf(circular).getNextStartedActivity().getDataString());
    }

    @Test
    public void circularsOpenFromAPush() throws Exception {
        signIn();
        // A push-style Intent with action "alert" opens the host on page 1, the circulars, which
        // then loads two items.
        Host.start(new Intent(Host.app(), HomeActivity.class).putExtra("action", "alert").putExtra("switch_state", "false"));
        NotificationHostActivity host = Host.until(NotificationHostActivity.class);
        Host.until(() -> host.pager.getCurrentItem() == 1);
        RecyclerView circulars = page(host, 1);
        Host.until(() -> count(circulars) == 2);
    }

    @Test
    public void formsCheckTheirInput() throws Exception {
        HomeActivity home = signIn();
        DriverComplaints complaints = Host.open(home, "الشكاوي", DriverComplaints.class);
        View submit = complaints.getView().findViewById(R.id.submit);
        Spinner docs = complaints.getView().findViewById(R.id.docTxt);
        Host.until(() -> docs.getCount() == 4);
        // The checks run in a fixed order (document, phone, name, image), and each submit below
        // clears only the one just reported.
        submit.performClick();
        toast("يرجى اختيار وثيقة صالحة");
        // Position 1 sets docNumber to D-24001, so the document check passes.
        docs.setSelection(1);
        Host.until(() -> "D-24001".equals(field(complaints, "docNumber")));
        ((EditText) complaints.getView().findViewById(R.id.ph)).setText("079111223");
        submit.performClick();
        toast("يرجى إدخال رقم هاتف صالح يبدأ بـ 07 ويكون بطول 10 أرقام");
        ((EditText) complaints.getView().findViewById(R.id.ph)).setText("0791112233");
        submit.performClick();
        toast("يرجى إدخال اسم السائق");
        ((EditText) complaints.getView().findViewById(R.id.driverName)).setText("محمد");
        submit.performClick();
        toast("يرجى تحميل صورة");
        RecyclerView list = complaints.getView().findViewById(R.id.recView);
        Host.until(() -> count(list) == 1);
        inner(Host.row(list, 0), 0).performClick();
        ComplemntsDetails details = Host.until(ComplemntsDetails.class);
        details.submitButton.performClick();
        // Sending an empty note is refused with its own toast, and no comment is added.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button).performClick();
        toast("يرجى ادخال الملاحظة");
        // Finishing the details activity and pressing back leaves the complaints screen before the
        // contact screen is opened.
        details.finish();
        home.onBackPressed();

        ContactUsFragment contact = Host.open(home, "خدمة العملاء", ContactUsFragment.class);
        // With only a blank subject the send button stays visible and no toast is awaited.
        contact.subjectInput.setText(" ");
        contact.sendButton.performClick();
        assertEquals(View.VISIBLE, contact.sendButton.getVisibility());
        contact.messageInput.setText("نص");
        contact.sendButton.performClick();
        // Once the message is filled, the toast names the missing field, title.
        toast("يرجى تعبئة الحقول المطلوبة (title)");
        home.onBackPressed();

        DocumentsQueryFragment documents = Host.open(home, "الوثائق و التصاريح", DocumentsQueryFragment.class);
        choose(documents.yearSpinner, "2025");
        choose(documents.monthSpinner, "01");
        documents.getView().findViewById(R.id.searchDocumentsBtn).performClick();
        // A month with no documents shows its year and month in the no-data message.
        Host.until(() -> "لا يوجد وثائق في 2025-01".equals(documents.noDataView.getText().toString()));
        assertEquals(View.VISIBLE, documents.noDataView.getVisibility());
    }

    private static HomeActivity signIn() throws Exception {
        Host.begin();
        return Host.signIn("9861012345", "25-12345");
    }

    /** The list of the notification host's page at this position. */
    private static RecyclerView page(NotificationHostActivity host, int position) throws Exception {
        // Pages are looked up by the tag "f" plus the position, and both the fragment and its view
        // must exist before its list is read.
        Host.until(() -> host.getSupportFragmentManager().findFragmentByTag("f" + position) != null
                && host.getSupportFragmentManager().findFragmentByTag("f" + position).getView() != null);
        return ((NotificationListFragment) host.getSupportFragmentManager().findFragmentByTag("f" + position)).recyclerView;
    }

    private static View card(RecyclerView list, int position) throws Exception {
        return Host.row(list, position).findViewById(R.id.cardViewNotification);
    }

    /** A row of the inner label and value list in an outer row. */
    private static View inner(View outer, int position) throws Exception {
        // Each outer row contains its own innerRecyclerView of label and value rows.
        return Host.row(outer.findViewById(R.id.innerRecyclerView), position);
    }

    private static String value(View outer, int position) throws Exception {
        return ((TextView) inner(outer, position).findViewById(R.id.valueOption)).getText().toString();
    }

    /** Selects the item, then lets the spinner lay out and call its listener. */
    private static void choose(Spinner spinner, String item) throws Exception {
        Host.until(() -> spinner.getCount() > 0);
        // There is no break, so the last matching item is selected; with no match the selection is
        // unchanged and the assertion below fails.
        for (int i = 0; i < spinner.getCount(); i++) if (item.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        // The counter sits in an array because a lambda can only capture effectively final locals;
        // it passes only on its third evaluation, giving the spinner time to lay out and call its
        // listener.
        int[] frames = {0};
        Host.until(() -> ++frames[0] > 2);
        assertEquals(item, spinner.getSelectedItem());
    }

    private static String field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the owner's own class, so a field declared in a
            // superclass is not found.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (String) field.get(owner);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field becomes an AssertionError, so the test fails with the
            // reflection cause attached.
            throw new AssertionError(e);
        }
    }

    private static int count(RecyclerView list) {
        // A list with no adapter counts as empty, so waits can check it before the data has
        // loaded.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static void toast(String text) throws Exception {
        // ShadowToast.showedToast matches any toast shown so far with this text, not only the
        // latest one.
        Host.until(() -> ShadowToast.showedToast(text));
    }
}
