/*
 * Gives subclasses one loading dialog, created on first use and reused after that. Calling
 * hideLoading when the dialog was never created, or is not showing, does nothing.
 */
package common;

import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity with a blocking loading dialog for the time a request runs.
 */
public class BaseActivity extends AppCompatActivity {

    private ProgressDialog loadingDialog;

    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage("تحميل");
            // Not cancelable, so back presses and outside taps leave it open; only hideLoading
            // closes it.
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
