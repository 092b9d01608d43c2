/*
 * The floating button and the send menu item both route to onClick. onClick validates the
 * feedback, name and email fields in that order, stopping at the first empty one. It then posts
 * them through FeedbackClient with device and app details, and the dialog's OK button ends the
 * activity. The send item's visibility follows the app bar's offset state, once the menu exists.
 */
package com.ralroza.feedback;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.os.HandlerCompat;

import com.ralroza.recorder.MainApplication;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import dialog.DialogBuilder;

import feedbackkit.DrawableRes;
import feedbackkit.IdRes;
import feedbackkit.LayoutRes;
import feedbackkit.MenuRes;
import feedbackkit.OffsetChangedListener;
import feedbackkit.StringRes;

import java.lang.reflect.Method;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import common.ConnectivityUtils;

/**
 * Collects feedback, name and email and posts them with the device model, app label and package
 * name. Once the form is accepted it shows a thank-you dialog that closes the activity.
 */
public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Bound to the main looper, so the delayed error resets run on the UI thread. Each post is
     * tagged with its TextInputLayout as token, so one field's reset can be cancelled without
     * touching the others.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private EditText feedbackText, nameText, emailText;
    private MenuItem sendItem;
    private TextInputLayout feedbackLayout, nameLayout, emailLayout;

    /**
     * The label resource is used when set. With labelRes 0, the app's nonLocalizedLabel string is
     * used instead.
     */
    @SuppressWarnings("ConstantConditions")
    private String getAppName() {
        ApplicationInfo info = getApplicationInfo();
        int labelRes = info.labelRes;
        return labelRes == 0 ? info.nonLocalizedLabel.toString() : getString(labelRes);
    }

    /**
     * Returns the trimmed text, or null when nothing is left after trimming. For example, " Ann "
     * gives "Ann", while "   " shows the error and returns null.
     */
    private String validateField(EditText editText, final TextInputLayout layout) {
        String text = editText.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            layout.setError(getString(StringRes.not_be_empty));
            // Drops this field's pending error reset, keyed by its layout, before posting a new one.
            handler.removeCallbacksAndMessages(layout);
            // The error clears itself after 1500 ms. A repeated empty submit restarts that delay,
            // because the older reset was removed above.
            HandlerCompat.postDelayed(handler, () -> layout.setError(null), layout, 1500L);
            // Focus moves to the first empty field, because onClick stops at the first null.
            editText.requestFocus();
            return null;
        }
        return text;
    }

    @Override
    public void onClick(View v) {
        // Only one field shows an error per click. For example, with an empty feedback field, the
        // name and email fields are not checked.
        String feedback = validateField(feedbackText, feedbackLayout);
        if (TextUtils.isEmpty(feedback)) return;
        String name = validateField(nameText, nameLayout);
        if (TextUtils.isEmpty(name)) return;
        String email = validateField(emailText, emailLayout);
        if (TextUtils.isEmpty(email)) return;
        // The request is asynchronous, and its answer is taken on the UI thread. The thank-you
        // dialog appears once the form is accepted; a failure shows an error and keeps the form
        // for another try.
        FeedbackClient.getApi().submitFeedback(name, email, Build.MANUFACTURER + " " + Build.MODEL, getAppName(), getPackageName(), feedback).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // A non-2xx reply is sent through onFailure with a null Throwable, so HTTP errors
                // and network errors show the same toast.
                if (!response.isSuccessful()) {
                    onFailure(call, null);
                    return;
                }
                // The dialog cannot be cancelled, so onDialogOk, and with it finish, is the only
                // way out of it.
                runOnUiThread(() -> new DialogBuilder(FeedbackActivity.this)
                        .setIcon(DrawableRes.ic_dialog_feedback)
                        .setTitle(StringRes.feedback)
                        .setMessage(StringRes.thank_you_for_your_feedback)
                        .setCancelable(false)
                        .setPositiveButton(StringRes.ok, FeedbackActivity.this::onDialogOk)
                        .show());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                runOnUiThread(() -> Toast.makeText(FeedbackActivity.this, StringRes.error, Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void onDialogOk(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // loadTheme is looked up as a public method and called on a newly constructed
            // MainApplication object, with this activity as the argument. It runs before
            // super.onCreate and setContentView, ahead of layout inflation. Any failure is printed
            // and the activity continues with its default theme.
            Method loadTheme = MainApplication.class.getMethod("loadTheme", Context.class);
            loadTheme.invoke(MainApplication.class.newInstance(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_feedback);
        setSupportActionBar(findViewById(IdRes.toolbar));
        FloatingActionButton fab = findViewById(IdRes.fab);
        fab.setOnClickListener(this);
        // The button icon gets a fixed dark tint when the theme's secondary colour is light, and
        // white otherwise.
        fab.setColorFilter(ConnectivityUtils.isLight(ConnectivityUtils.getColorSecondary(this)) ? 0xFF306E50 : Color.WHITE);
        feedbackText = findViewById(IdRes.et_feedback);
        nameText = findViewById(IdRes.et_name);
        emailText = findViewById(IdRes.et_email);
        feedbackLayout = findViewById(IdRes.til_feedback);
        nameLayout = findViewById(IdRes.til_name);
        emailLayout = findViewById(IdRes.til_email);
        AppBarLayout appBarLayout = findViewById(IdRes.app_bar);
        appBarLayout.addOnOffsetChangedListener(new OffsetChangedListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, int state) {
                // sendItem stays null until onCreateOptionsMenu runs, so state callbacks before
                // that are ignored.
                if (sendItem != null)
                    sendItem.setVisible(state == 1);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.feedback, menu);
        // The reference is kept so the app bar listener can toggle this item later.
        sendItem = menu.findItem(IdRes.action_send_feedback);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == IdRes.action_send_feedback) {
            // The View argument is never read by onClick, so null is passed for the menu path.
            onClick(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
