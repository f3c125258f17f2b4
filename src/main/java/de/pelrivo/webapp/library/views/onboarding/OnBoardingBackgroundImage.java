/*
 * Describes the background of one onboarding page as one of five sources: a resource id, a
 * drawable, a colour, a bitmap or a URL, each set by its own constructor.
 * OnBoardingPage.setBackgroundImage reads the getters and applies only the first source present,
 * in the order URL, bitmap, drawable, colour, resource id. A spec with several sources set
 * therefore shows only the earliest one in that order.
 */
package de.pelrivo.webapp.library.views.onboarding;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.Nullable;

public class OnBoardingBackgroundImage {

    /**
     * Placeholder and error ids are used only when loading from a URL, and only when positive; the
     * default 0 means none.
     */
    public int errorImage, imageResource, placeholderImage;
    public Bitmap imageBitMap;
    public Color backgroundColor;
    public Drawable imageDrawable;
    public Uri imageURL;

    /**
     * The resource id is applied only when no other source is set, and 0 counts as unset.
     */
    public OnBoardingBackgroundImage(int imageResource) {
        this.imageResource = imageResource;
    }

    @Nullable
    public Color getBackgroundColor() {
        return backgroundColor;
    }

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

    public int getPlaceholderImage() {
        return placeholderImage;
    }

    public void setErrorImage(int errorImage) {
        this.errorImage = errorImage;
    }

    public void setPlaceholderImage(int placeholderImage) {
        this.placeholderImage = placeholderImage;
    }

    public OnBoardingBackgroundImage(Drawable imageDrawable) {
        this.imageDrawable = imageDrawable;

    }
    /**
     * The page paints this colour behind its background image view.
     */
    public OnBoardingBackgroundImage(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
    public OnBoardingBackgroundImage(Bitmap imageBitMap) {
        this.imageBitMap = imageBitMap;
    }
    public OnBoardingBackgroundImage(Uri imageURL) {
        this.imageURL = imageURL;
    }


}
