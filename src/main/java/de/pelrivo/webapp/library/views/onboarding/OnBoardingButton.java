/*
 * Bundles one onboarding button: where it sits, what it shows and what a click does.
 * OnBoardingPage.initButtons reads these fields directly. It picks the slot from the vertical and
 * horizontal positions, and skips the button entirely when buttonImage is null.
 */
package de.pelrivo.webapp.library.views.onboarding;

import android.view.View;

public class OnBoardingButton {
    public OnBoardingButtonImage buttonImage;
    public OnBoardingHorizontalButtonPosition horizontalPosition;
    /**
     * Read only when initButtons runs during view creation, so changing it later shows nothing
     * until the page's view is created again.
     */
    public View.OnClickListener onClickListener;
    public OnBoardingVerticalButtonPosition verticalPosition;

    /**
     * Both positions must be non-null for a button that has an image, since initButtons switches
     * on them. A null listener is simply not attached.
     */
    public OnBoardingButton(OnBoardingHorizontalButtonPosition horizontalPosition, OnBoardingVerticalButtonPosition verticalPosition, OnBoardingButtonImage buttonImage, View.OnClickListener onClickListener) {
        this.horizontalPosition = horizontalPosition;
        this.verticalPosition = verticalPosition;
        this.buttonImage = buttonImage;
        this.onClickListener = onClickListener;
    }

    public OnBoardingButtonImage getButtonImage() {
        return buttonImage;
    }

    public OnBoardingHorizontalButtonPosition getHorizontalPosition() {
        return horizontalPosition;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public OnBoardingVerticalButtonPosition getVerticalPosition() {
        return verticalPosition;
    }

    public void setButtonImage(OnBoardingButtonImage buttonImage) {
        this.buttonImage = buttonImage;
    }

    public void setHorizontalPosition(OnBoardingHorizontalButtonPosition horizontalPosition) {
        this.horizontalPosition = horizontalPosition;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setVerticalPosition(OnBoardingVerticalButtonPosition verticalPosition) {
        this.verticalPosition = verticalPosition;
    }
}
