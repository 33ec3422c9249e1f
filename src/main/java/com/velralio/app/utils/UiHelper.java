/*
 * Static UI helpers: one reused toast, alert, list and input dialogs built with
 * AlertDialog.Builder, snackbars, a notification under a fixed id, view animations, an
 * input-filter installer and an MD5 hex digest. The toast methods share the static mToast. Dialog
 * methods need a Context that can host a dialog, usually an Activity, show the dialog at once and
 * report button presses through the listener passed in. Methods that create toasts, dialogs or
 * animations must run on a thread with a Looper, usually the main thread.
 */
package com.velralio.app.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velralio.R;
import com.velralio.app.common.UserPreferences;
import com.velralio.auth.activities.AuthorizeActivity;
import com.velralio.filmcreator.callbacks.OnDialogClickListener;
import com.velralio.landing.activities.LandingActivity;
import com.velralio.profile.adapters.SpinnerHeaderAdapter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * General helpful ui related functions for the application
 */
public final class UiHelper {
    /**
     * Does nothing for a null context. One shared Toast is reused so repeated calls replace the
     * text instead of queueing new toasts. It keeps the application context.
     */
    public static void showToast(final Context context, String toast_text) {
        if (context == null)
            return;

        if(null == mToast) {
            mToast = Toast.makeText(context.getApplicationContext(), toast_text, Toast.LENGTH_SHORT);
            // Gravity is set only when the toast is made; later text changes keep it centred.
            mToast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            mToast.setText(toast_text);
        }

        // While the toast is already on screen, setText updates it in place and show is not called
        // again. Text toasts have no view when targeting API 30 or later; they are always shown.
        if (mToast.getView() == null || !mToast.getView().isShown())
            mToast.show();
    }

    /**
     * Resolves the string resource first; a null context is skipped before getResources could
     * fail.
     */
    public static void showToastRes(final Context context, final int res) {
        if (context != null) {
            showToast(context, context.getResources().getString(res));
        }
    }

    /**
     * Title and message are string resources. With no listener the OK button only dismisses, and
     * showAlertDialog makes the dialog impossible to cancel with back or an outside touch.
     */
    public static void showAlertRes(final int     title, final int     description, final Context context) {
        showAlertDialog(context.getString(title), context.getString(description), context, null);
    }

    /**
     * A null title makes showAlertDialog leave the title off; the listener hears the OK press.
     */
    public static void showAlertWithListenerRes(final int description, final Context context, final DialogInterface.OnClickListener onClickListener) {
        showAlertDialog(null, context.getString(description), context, onClickListener);
    }

    /**
     * The OK button dismisses the dialog whether or not onClickListener is null, and a non-null
     * listener gets BUTTON_POSITIVE. setCancelable(false) means OK is the only way out.
     */
    public static void showAlertDialog(final String dialog_title,       final String dialog_message,
                                        final Context context,            final DialogInterface.OnClickListener onClickListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if(!TextUtils.isEmpty(dialog_title))
            builder.setTitle(dialog_title);

        builder.setMessage(dialog_message);
        builder.setPositiveButton(context.getResources().getString(R.string.text_ok), onClickListener);
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }
    /**
     * Unlike showAlertDialog it can be cancelled and has no listener; CharSequence arguments keep
     * any spans in styled text.
     */
    public static void showMessageDialog(final Context context, final CharSequence dialog_title,
                                         final CharSequence dialog_message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if(!TextUtils.isEmpty(dialog_title))
            builder.setTitle(dialog_title);

        builder.setMessage(dialog_message);
        builder.setPositiveButton(context.getResources().getString(R.string.text_ok), null);
        builder.setCancelable(true);
        builder.create();
        builder.show();
    }

    /**
     * The four ints are string resources, resolved in the order title, message, positive, negative
     * before delegating.
     */
    public static void showTwoButtonDialogRes(final int title, final int description, final int positive, final int negative,
                                               final Context context, final DialogInterface.OnClickListener onClickListener) {
        showTwoButtonDialog(context.getString(title), context.getString(description), context.getString(positive), context.getString(negative), context, onClickListener);
    }

    /**
     * One listener serves both buttons and tells them apart by which, BUTTON_POSITIVE or
     * BUTTON_NEGATIVE. Cancelling with back or an outside touch closes the dialog without calling
     * it.
     */
    public static void showTwoButtonDialog(final String dialog_title,    final String dialog_message,
                                            final String positive_title, final String negative_title,
                                            final Context context,        final DialogInterface.OnClickListener onClickListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(dialog_title);
        builder.setMessage(dialog_message);
        builder.setPositiveButton(positive_title, onClickListener);
        builder.setNegativeButton(negative_title, onClickListener);
        builder.create();
        builder.show();
    }

    /**
     * No title. iscancelable is unboxed, so it must not be null.
     */
    public static void showCancelableDialog(String message,String positivetitle, String negtivetitle, final Context context, final Boolean iscancelable,final DialogInterface.OnClickListener onClickListener){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(message);
        builder.setPositiveButton(positivetitle, onClickListener);
        builder.setNegativeButton(negtivetitle, onClickListener);
        builder.setCancelable(iscancelable);
        builder.create();
        builder.show();
    }

    /**
     * Close is the positive button and find-friend the negative, so the listener must check which
     * to tell them apart.
     */
    public static void showSuggestFollowersDialog(final Context context, final Boolean iscancelable, final DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.alert_text_suggest_followers);
        builder.setPositiveButton(R.string.title_close, onClickListener);
        builder.setNegativeButton(R.string.text_find_friend, onClickListener);
        builder.setCancelable(iscancelable);
        builder.create();
        builder.show();
    }

    /**
     * Asks the user to rate the app, with the rate texts of the android-rate library. Rating
     * opens the app's store page and marks the app as rated; either button then reaches the
     * listener, which tells them apart by which. Each showing is counted in SuggestPrefs.
     */
    public static void showRateDialog(final Activity activity, final Boolean iscancelable, final DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.rate_dialog_title);
        builder.setMessage(R.string.rate_dialog_message);
        builder.setPositiveButton(R.string.rate_dialog_ok, (dialog, which) -> {
            UserPreferences.getInstance().setAppRated(true);
            // When no app can open the store link the error is only logged, and the listener below
            // is still called.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        android.net.Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
            }
            // The listener runs after the rated flag is set and the store is opened, so it already
            // sees the app marked as rated.
            onClickListener.onClick(dialog, which);
        });
        builder.setNegativeButton(R.string.rate_dialog_cancel, onClickListener);
        builder.setCancelable(iscancelable);
        builder.create();
        builder.show();
        // The count goes up when the dialog is shown, before any answer, so a cancelled dialog
        // still counts.
        com.velralio.app.common.SuggestPrefs.getInstance().setRatingShownCount(
                com.velralio.app.common.SuggestPrefs.getInstance().getRatingShownCount() + 1);
    }


    /**
     * show spinner for any list of string spinner or dropdown menu
     *
     * @param activity          : calling activity used as context
     * @param dialogTitle      : title on top of dialog
     * @param list_options_str  : array list of displaying items
     * @param onClickListener   : handle click events like item click for Listview or positive/negative click for Alerts
     */
    public static void showListDialog(final Activity activity, final String dialogTitle, final String[] list_options_str, final DialogInterface.OnClickListener onClickListener) {


        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);

        // The custom title view set below takes precedence over this title.
        builder.setTitle(dialogTitle);

        TextView title = new TextView(activity);
        title.setText(dialogTitle);
        // Padding is in pixels while setTextSize(20) is in sp, so the padding does not scale with
        // screen density.
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);

        // Rows come from SpinnerHeaderAdapter; tapping one calls onClickListener with the row
        // position as which and dismisses the dialog.
        AlertDialog dialog = builder.setCustomTitle(title)
                .setAdapter(new SpinnerHeaderAdapter(activity, list_options_str), onClickListener)
                .create();

        // The list view exists once create has run, so the dividers are styled on the created
        // dialog before show.
        ListView lv = dialog.getListView();
        lv.setDivider(new ColorDrawable(Color.GRAY));
        lv.setDividerHeight(1);
        dialog.show();
    }

    /**
     * A value of -1 for the title or a button resource leaves that part off. The positive button's
     * handler is replaced after show, so pressing it sends the trimmed text to listener with
     * BUTTON_POSITIVE but does not dismiss the dialog; the listener has to. The negative button
     * only dismisses.
     */
    public static void showInputDialog(final Context activity, final int     dialog_title,     final int  hint, final String prefill,
            final int     negative_title,   final int positive_title, final OnDialogClickListener listener) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
        final EditText            edittext = new EditText(activity);

        if (dialog_title != -1)
            builder.setTitle(dialog_title);

        if (negative_title != -1)
            builder.setNegativeButton(negative_title, null);

        if (positive_title != -1)
            builder.setPositiveButton(positive_title, null);


        edittext.setSingleLine();
        edittext.setHint(hint);
        edittext.setText(prefill);
        edittext.setFocusableInTouchMode(true);
        edittext.setFocusable(true);
        // Posted 200 ms later so the dialog is already showing when the keyboard is asked for.
        edittext.postDelayed(() -> showKeyboard(activity, edittext), 200);
        // The field gets 18 dp of spacing on its left and right, converted to pixels.
        builder.setView(edittext, AppUtils.dpToPx(activity, 18), 0, AppUtils.dpToPx(activity, 18), 0);
        AlertDialog                dialog         = builder.show();
        Button                     positive       = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        positive.setOnClickListener((view) -> { notifyInputResult(listener, dialog, edittext, view); });
    }

    private static void showKeyboard(final Context activity, final EditText editText) {
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //noinspection ConstantConditions
        imm.showSoftInput(editText, 0);
    }

    /**
     * With a null listener a positive press does nothing and the dialog stays open. The text is
     * trimmed, so "  abc " arrives as "abc".
     */
    private static void notifyInputResult(final OnDialogClickListener listener, final AlertDialog dialog, final EditText edittext, final View view) {
        if (listener != null) {
            final Editable editable = edittext.getText();
            listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE, editable.toString().trim());
        }
    }

    /**
     * The cancel text goes on the positive button and the sign-up text on the negative, so
     * handleAuthorizeClick opens AuthorizeActivity on the negative press and only dismisses on the
     * positive. title is used as the message; the dialog title is fixed.
     */
    public static void showAuthorizeDialog(final Context context, final int title) {
        showTwoButtonDialogRes(R.string.title_authorize, title, R.string.cancel, R.string.text_signup_free, context, (dialog, which) -> handleAuthorizeClick(context, dialog, which));
    }

    private static void handleAuthorizeClick(final Context context, final DialogInterface dialog, final int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                // Starts the activity without FLAG_ACTIVITY_NEW_TASK, so context should be an
                // Activity.
                context.startActivity(new Intent(context, AuthorizeActivity.class));
                break;
            case DialogInterface.BUTTON_POSITIVE:
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    public static void showSnackbar(final View view, final String msg) {
        // Snackbar.make walks up from view to a suitable parent, such as a CoordinatorLayout or
        // the content view, and attaches there.
        Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show();
    }

    public static void showNetworkErrorSnackbar(final View view) {
        Snackbar.make(view, R.string.network_error, Snackbar.LENGTH_LONG).show();
    }

    /**
     * LENGTH_INDEFINITE keeps the permission message until the settings action is pressed or
     * another snackbar replaces it.
     */
    public static void showPermissionSnackbar(final View view, final View.OnClickListener listener) {
        Snackbar.make(view, R.string.permission_denied_contacts, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.action_settings, listener)
                .setActionTextColor(ContextCompat.getColor(view.getContext(), R.color.colorPrimary))
                .show();
    }


    /**
     * Posts one notification under id 198265, so each call replaces the previous one. For
     * actionType "save_gallery" the tap intent is an empty Intent; any other type opens
     * LandingActivity in a fresh task with the user id and the type as extras. actionType must not
     * be null, since equals is called on it.
     */
    public static void showNotification(final Context context, final String pushText, final String actionType) {
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Before Lollipop the launcher icon is the small icon; from Lollipop on, the notification
        // drawable is used.
        final int                 iconId               = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.mipmap.ic_launcher : R.drawable.ic_notification;
        final int                 color                = ContextCompat.getColor(context, R.color.app_color);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setOnlyAlertOnce(true)
                .setColor(color)
                .setSmallIcon(iconId)// required
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setTicker(pushText)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(pushText))
                .setContentText(pushText);
        PendingIntent          pendingIntent;
        if (actionType.equals("save_gallery")) {
            Intent notificationIntent = new Intent();
            pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            Intent intent = new Intent(context, LandingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("contact.id", UserPreferences.getInstance().getUserId());
            intent.putExtra("fcm.type", actionType);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a pending intent with the same
            // request code and swaps in the new extras, so the latest type wins.
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(pendingIntent);
        final Notification notification = builder.build();
        final int NOTIFY_ID = 198265;
        mNotificationManager.notify(NOTIFY_ID, notification);
    }

    /**
     * Fades the view in or out when its visibility has to change
     */
    public static synchronized void setViewVisibleAnimated(Context context, boolean makevisible, View view) {

        // Returns early when the view already matches: VISIBLE and asked to show, or INVISIBLE or
        // GONE and asked to hide.
        if ((view.getVisibility() == View.VISIBLE && makevisible) || (view.getVisibility() != View.VISIBLE && !makevisible)) {
            return;
        }

        if (view.getVisibility() == View.VISIBLE && !makevisible) {
            view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
            // Hiding uses GONE, so the view also gives up its layout space.
            view.setVisibility(View.GONE);
        } else {
            view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @param view      : view which you want to animate
     * @param fromX     : indicate the x-position from where animation should start
     * @param direction : indicate the direction to which animation should follow
     */
    public static void playEntranceAnimation(final View view, final int fromX, final int toX, final int direction) {
        // set animation 1
        Animation animation1 = new AlphaAnimation(0.0f, 1.0f);
        animation1.setInterpolator(new DecelerateInterpolator());
        animation1.setDuration(250);

        // set animation 2
        ScaleAnimation animation2 = new ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation2.setFillAfter(true);
        animation2.setDuration(250);

        // set animation 3
        TranslateAnimation animation3 = new TranslateAnimation(fromX, toX, 250, -20);
        animation3.setDuration(250);
        animation3.setFillAfter(true);

        // create an animation set to animation 1, 2, and 3
        AnimationSet animationSet1 = new AnimationSet(false);
        animationSet1.addAnimation(animation1);
        animationSet1.addAnimation(animation2);
        animationSet1.addAnimation(animation3);

        animationSet1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // set animation 4
                TranslateAnimation animation4 = new TranslateAnimation(-10, 0, -20, 0);

                if (direction == 2) {
                    // direction 2 is mean the animation should be played right to left
                    // direction 1 is mean the animation should be played left to right
                    animation4 = new TranslateAnimation(10, 0, -20, 0);
                }

                animation4.setDuration(400);
                animation4.setFillAfter(true);

                view.startAnimation(animation4);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        view.startAnimation(animationSet1);
    }

    /**
     * direction is a pixel distance, not a code: the view slides that many pixels sideways and 350
     * px down while fading out and shrinking to 20%, all over 250 ms. No fill-after is set and
     * visibility is not changed, so the view reappears at rest unless the caller hides it.
     */
    public static void playExitAnimation(final View view, final int direction) {
        // set animation 1

        Animation animation1 = new AlphaAnimation(1.0f, 0.0f);
        animation1.setInterpolator(new DecelerateInterpolator());
        animation1.setDuration(250);

        // set animation 2
        Animation animation2 = new ScaleAnimation(1.0f, 0.2f, 1.0f, 0.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation2.setFillAfter(false);
        animation2.setDuration(250);

        // set animation 3
        TranslateAnimation animation3 = new TranslateAnimation(0, direction, 0, 350);
        animation3.setDuration(250);
        animation3.setFillAfter(false);

        // create an animation set to animation 1, 2, and 3
        AnimationSet animationSet1 = new AnimationSet(false);
        animationSet1.addAnimation(animation1);
        animationSet1.addAnimation(animation2);
        animationSet1.addAnimation(animation3);

        view.startAnimation(animationSet1);
    }

    public static void applyAlphanumericFilter(final EditText editText) {
        // setFilters replaces every filter already on the field, including a maxLength set in XML.
        editText.setFilters(new InputFilter[]{new AlphanumericLengthFilter()});
    }


    /**
     * Returns the lower-case hex MD5 of s encoded in the platform default charset, two digits per
     * byte: 16 bytes give 32 characters, and a byte 0x0A becomes "0a". An empty string is returned
     * only when MD5 is unavailable.
     */
    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder md5Hash = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);

                while (h.length() < 2)
                    h = "0" + h;
                md5Hash.append(h);
            }
            return md5Hash.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Shared by every showToast call and holds the application context.
     */
    public static Toast mToast         = null;
}
