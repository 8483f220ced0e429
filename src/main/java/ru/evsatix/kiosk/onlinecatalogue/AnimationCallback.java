/*
 * Two hooks an animation calls back: one midway, one at its end.
 */
package ru.evsatix.kiosk.onlinecatalogue;

public interface AnimationCallback {
    void onAnimationMid();
    void onAnimationEnd();
}
