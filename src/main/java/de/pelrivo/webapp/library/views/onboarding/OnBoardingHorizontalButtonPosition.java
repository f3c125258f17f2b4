/*
 * Column of a button slot on an onboarding page: left, center or right.
 */
package de.pelrivo.webapp.library.views.onboarding;

public enum OnBoardingHorizontalButtonPosition {
    LEFT,
    CENTER,
    RIGHT
}
