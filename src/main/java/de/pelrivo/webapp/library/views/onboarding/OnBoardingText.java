/*
 * Styled text for a button slot; OnBoardingPage.setButtonImage passes its text, size, colour and
 * typeface to TextDrawableAdvanced.
 */
package de.pelrivo.webapp.library.views.onboarding;

import android.graphics.Typeface;

import androidx.annotation.ColorInt;

public class OnBoardingText {
    /**
     * Size, colour and typeface start at 0, 0 and null, and are passed on unchanged when not set.
     */
    public @ColorInt int color;
    public String text;
    public int textSize;
    public Typeface typeFace;

    public OnBoardingText(String text) {
        this.text = text;
    }

    @ColorInt
    public int getColor() {
        return color;
    }

    public String getText() {
        return text;
    }

    public int getTextSize() {
        return textSize;
    }

    public Typeface getTypeFace() {
        return typeFace;
    }

    public void setColor(@ColorInt int color) {
        this.color = color;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setTypeFace(Typeface typeFace) {
        this.typeFace = typeFace;
    }

}
