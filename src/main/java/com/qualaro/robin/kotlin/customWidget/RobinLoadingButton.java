package com.qualaro.robin.kotlin.customWidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A button that runs its action with a spinner in place of its text, then shows the success or
 * failure icon until it is reset to its text. Written in Java so Kotlin callers can use both
 * setAnimationDuration(800) and animationDuration = 800. The screens call the same steps under
 * several names: startLoading / showLoading; stopLoading, hideLoading, resetState, resetToIdle,
 * resetAnimation, restoreInteraction, hideErrorAnimation; showSuccess / showSuccessAnimation;
 * showFailure / showErrorAnimation.
 */
public class RobinLoadingButton extends AppCompatButton {

    private final CircularProgressDrawable progress;
    private Drawable successIcon, failureIcon;
    /** What is drawn over the button in place of its text: the spinner or an icon. */
    private Drawable shown;
    /** The button's text while it is not idle; null while idle. */
    private CharSequence idleText;
    private int animationDuration = 300;
    private final Paint finishedFill = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RobinLoadingButton(Context context) {
        this(context, null);
    }

    public RobinLoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        progress = new CircularProgressDrawable(context);
        progress.setStyle(CircularProgressDrawable.DEFAULT);
        progress.setCallback(this);
    }

    /** A tap shows the spinner, then runs the action. */
    public void setRobinLoadingButtonClick(final Function0<Unit> action) {
        setOnClickListener(v -> {
            startLoading();
            action.invoke();
        });
    }

    public void startLoading() {
        if (shown != progress) {
            if (idleText == null) idleText = getText();
            setText("");
            setEnabled(false);
            show(progress);
            progress.start();
        }
    }

    public void showLoading() {
        startLoading();
    }

    /** Back to the button's text, enabled. */
    public void resetState() {
        progress.stop();
        show(null);
        if (idleText != null) setText(idleText);
        idleText = null;
        setEnabled(true);
    }

    public void stopLoading() {
        resetState();
    }

    public void hideLoading() {
        resetState();
    }

    public void resetToIdle() {
        resetState();
    }

    public void resetAnimation() {
        resetState();
    }

    public void restoreInteraction() {
        resetState();
    }

    public void hideErrorAnimation() {
        resetState();
    }

    public void showSuccess() {
        showResult(successIcon);
    }

    public void showSuccessAnimation() {
        showSuccess();
    }

    /** The failure icon, with the button usable again. */
    public void showFailure() {
        showResult(failureIcon);
        setEnabled(true);
    }

    public void showErrorAnimation() {
        showFailure();
    }

    private void showResult(Drawable icon) {
        progress.stop();
        if (idleText == null) idleText = getText();
        setText("");
        show(icon);
        setAlpha(0.4f);
        animate().alpha(1f).setDuration(animationDuration);
    }

    private void show(Drawable drawable) {
        shown = drawable;
        invalidate();
    }

    public void setSuccessIcon(Drawable icon) {
        boolean showingSuccess = shown != null && shown == successIcon;
        successIcon = icon;
        if (showingSuccess) show(icon);
    }

    public void setStartIcon(Drawable icon) {
        setSuccessIcon(icon);
    }

    public void setFailureIcon(Drawable icon) {
        failureIcon = icon;
        if (shown != null && shown != progress && shown != successIcon) show(icon);
    }

    public void setErrorIcon(Drawable icon) {
        setFailureIcon(icon);
    }

    public void setEndIcon(Drawable icon) {
        setFailureIcon(icon);
    }

    /** The text shown while idle, also when set during loading. */
    public void setButtonText(String text) {
        if (idleText == null) setText(text);
        else idleText = text;
    }

    public void setButtonTextColor(String hexColor) {
        try {
            setTextColor(Color.parseColor(hexColor));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void setTextColorHex(String hexColor) {
        setButtonTextColor(hexColor);
    }

    public void setButtonTextColorRes(int colorRes) {
        setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    /** The colour of the round fill drawn behind the success or failure icon. */
    public void setFinishedFillColor(int color) {
        finishedFill.setColor(color);
    }

    public void setProgressColor(int color) {
        progress.setColorSchemeColors(color);
    }

    public int getAnimationDuration() {
        return animationDuration;
    }

    public void setAnimationDuration(int duration) {
        animationDuration = duration;
    }

    @Override
    protected boolean verifyDrawable(@NonNull Drawable who) {
        return who == progress || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shown == null) return;
        int size = (int) (Math.min(getWidth(), getHeight()) * 0.6f);
        int left = (getWidth() - size) / 2;
        int top = (getHeight() - size) / 2;
        if (shown == progress) {
            progress.setStrokeWidth(size / 10f);
            progress.setCenterRadius(size / 2.5f);
        } else if (finishedFill.getColor() != 0) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 2f, finishedFill);
        }
        shown.setBounds(left, top, left + size, top + size);
        shown.draw(canvas);
    }
}
