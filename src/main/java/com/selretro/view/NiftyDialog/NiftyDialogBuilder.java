package com.selretro.view.NiftyDialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selretro.haohuashoubiao.R;

/**
 * A dialog on R.layout.dialog_layout with a title, a message, a custom panel and two buttons,
 * set up through chained calls. One instance is shared per context; callers reset it with
 * resetLayout before each use.
 */
public class NiftyDialogBuilder extends Dialog {
    /**
     * Holds the context it was made for until clear() runs or a call with another context replaces
     * it.
     */
    private static NiftyDialogBuilder sInstance;

    private final Context mMadeFor;
    private final View mParentPanel;
    private final TextView mTitle;
    private final TextView mMessage;
    private final ViewGroup mCustomPanel;
    private final Button mButton1;
    private final Button mButton2;
    private Effectstype mEffect;

    private NiftyDialogBuilder(Context context) {
        super(context, R.style.dialog_untran);
        // Kept for the identity check in getInstance, because a themed Dialog's getContext() wraps
        // the context passed in.
        mMadeFor = context;
        // Inflated with the dialog's themed context, so the views pick up the dialog_untran style.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_layout, null);
        setContentView(view);
        mParentPanel = view.findViewById(R.id.parentPanel);
        mTitle = (TextView) view.findViewById(R.id.alertTitle);
        mMessage = (TextView) view.findViewById(R.id.message);
        mCustomPanel = (ViewGroup) view.findViewById(R.id.customPanel);
        mButton1 = (Button) view.findViewById(R.id.button1);
        mButton2 = (Button) view.findViewById(R.id.button2);
    }

    /**
     * Returns the shared instance, made anew when there is none or it was made for another
     * context.
     */
    public static NiftyDialogBuilder getInstance(Context context) {
        // Compared by identity, so a new Activity instance gets a new dialog even when its class
        // is the same.
        if (sInstance == null || sInstance.mMadeFor != context) {
            sInstance = new NiftyDialogBuilder(context);
        }
        return sInstance;
    }

    /**
     * Back to a blank dialog: no title, message, custom view, buttons or effect.
     */
    public NiftyDialogBuilder resetLayout() {
        mTitle.setText("");
        mTitle.setVisibility(View.GONE);
        mMessage.setText("");
        mMessage.setVisibility(View.GONE);
        // Removes the previous caller's views, so they do not stack with the next setCustomView.
        mCustomPanel.removeAllViews();
        mCustomPanel.setVisibility(View.GONE);
        resetButton(mButton1);
        resetButton(mButton2);
        // Without this, the previous caller's effect would play on the next show.
        mEffect = null;
        return this;
    }

    private static void resetButton(Button button) {
        button.setText("");
        button.setVisibility(View.GONE);
        // Drops the listener, so a click cannot reach the previous caller's handler.
        button.setOnClickListener(null);
    }

    /**
     * Dismisses the dialog if it is showing and drops the shared instance.
     */
    public void clear() {
        if (isShowing()) {
            dismiss();
        }
        // Only the current shared instance is dropped; clearing an older dialog later leaves the
        // newer one in place.
        if (sInstance == this) {
            sInstance = null;
        }
    }

    /** A null title hides the title. */
    public NiftyDialogBuilder withTitle(CharSequence title) {
        // An empty string shows an empty title; only null hides it.
        setTextOrHide(mTitle, title);
        return this;
    }

    public NiftyDialogBuilder withMessage(int textResId) {
        mMessage.setText(textResId);
        mMessage.setVisibility(View.VISIBLE);
        return this;
    }

    /** A null message hides the message. */
    public NiftyDialogBuilder withMessage(CharSequence msg) {
        setTextOrHide(mMessage, msg);
        return this;
    }

    /** Takes a color string for Color.parseColor, such as "#000000". */
    public NiftyDialogBuilder withMessageColor(String colorString) {
        // parseColor throws IllegalArgumentException for a string it cannot parse.
        mMessage.setTextColor(Color.parseColor(colorString));
        return this;
    }

    /** Sets both whether the dialog can be cancelled and whether an outside touch cancels it. */
    public NiftyDialogBuilder isCancelableOnTouchOutside(boolean cancelable) {
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        return this;
    }

    /** The effect played on the panel by show(); null plays none. */
    public NiftyDialogBuilder withEffect(Effectstype type) {
        mEffect = type;
        return this;
    }

    /** A button shows only while it has text. */
    public NiftyDialogBuilder withButton1Text(CharSequence text) {
        // Unlike the title and message, the button is hidden for an empty string as well as for
        // null.
        setButtonText(mButton1, text);
        return this;
    }

    public NiftyDialogBuilder withButton2Text(CharSequence text) {
        setButtonText(mButton2, text);
        return this;
    }

    public NiftyDialogBuilder setButton1Click(View.OnClickListener click) {
        mButton1.setOnClickListener(click);
        return this;
    }

    public NiftyDialogBuilder setButton2Click(View.OnClickListener click) {
        mButton2.setOnClickListener(click);
        return this;
    }

    /**
     * The custom panel holds just this view and shows. The view is taken off any parent it has.
     * The context is not needed for a view that already exists.
     */
    public NiftyDialogBuilder setCustomView(View view, Context context) {
        // The panel is emptied first, so it never holds more than one custom view.
        mCustomPanel.removeAllViews();
        ViewGroup oldParent = (ViewGroup) view.getParent();
        if (oldParent != null) {
            // A view that still has a parent cannot be added; addView would throw.
            oldParent.removeView(view);
        }
        mCustomPanel.addView(view);
        mCustomPanel.setVisibility(View.VISIBLE);
        return this;
    }

    /** Inflates the layout with the given context into the custom panel. */
    public NiftyDialogBuilder setCustomView(int resId, Context context) {
        // attachToRoot is false so the panel supplies layout params, while the adding happens
        // after the panel is cleared.
        View view = LayoutInflater.from(context).inflate(resId, mCustomPanel, false);
        return setCustomView(view, context);
    }

    /**
     * Shows the dialog, then plays the effect on its panel if one is set.
     */
    @Override
    public void show() {
        // Shown first, so the panel is in a window before the effect reads its height.
        super.show();
        if (mEffect != null) {
            mEffect.start(mParentPanel);
        }
    }

    private static void setTextOrHide(TextView textView, CharSequence text) {
        if (text == null) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    private static void setButtonText(Button button, CharSequence text) {
        button.setText(text);
        button.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
