package com.qualaro.widget.view;

/**
 * A part of the home screen that shows the signed-in customer and is refreshed after signing in
 * or out (HomeActivity.homeWidget).
 */
public interface HomeWidget {
    void refresh();
}
