/*
 * Describes what a button slot shows, from one of six sources, each set by its own constructor:
 * resource id, drawable, bitmap, URL, plain text or an OnBoardingText.
 * OnBoardingPage.setButtonImage uses the first present in the order URL, bitmap, drawable,
 * resource, text, OnBoardingText. It turns either text form into a drawable, so every slot stays
 * an ImageView.
 */
package de.pelrivo.webapp.library.views.onboarding;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.Nullable;

public class OnBoardingButtonImage {
    /**
     * Placeholder and error ids apply only to URL loading and only when positive; an imageResource
     * of 0 counts as unset.
     */
    public int errorImage, imageResource, placeholderImage;
    public Bitmap imageBitMap;
    public Drawable imageDrawable;
    public Uri imageURL;
    /**
     * Null or empty text is skipped, which lets onBoardingText be used instead.
     */
    public String text;
    public OnBoardingText onBoardingText;

    public int getErrorImage() {
        return errorImage;
    }

    @Nullable
    public Bitmap getImageBitMap() {
        return imageBitMap;
    }

    @Nullable
    public Drawable getImageDrawable() {
        return imageDrawable;
    }

    public int getImageResource() {
        return imageResource;
    }

    @Nullable
    public Uri getImageURL() {
        return imageURL;
    }

    public OnBoardingText getOnBoardingText() {
        return onBoardingText;
    }

    public int getPlaceholderImage() {
        return placeholderImage;
    }

    @Nullable
    public String getText() {
        return text;
    }

    public void setErrorImage(int errorImage) {
        this.errorImage = errorImage;
    }

    public void setPlaceholderImage(int placeholderImage) {
        this.placeholderImage = placeholderImage;
    }

    public OnBoardingButtonImage(int imageResource) {
        this.imageResource = imageResource;

    }
    public OnBoardingButtonImage(Drawable imageDrawable) {
        this.imageDrawable = imageDrawable;
    }
    public OnBoardingButtonImage(Bitmap imageBitMap) {
        this.imageBitMap = imageBitMap;
    }
    public OnBoardingButtonImage(Uri imageURL) {
        this.imageURL = imageURL;
    }
    public OnBoardingButtonImage(String text) {
        this.text = text;
    }

    public OnBoardingButtonImage(OnBoardingText onBoardingText) {
        this.onBoardingText = onBoardingText;
    }
}
