package com.qualaro.widget.other;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRatingBar;

/**
 * Small five-star bar that shows a rating; it takes no input.
 */
public class CustomRatingBar extends AppCompatRatingBar {

    public CustomRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.ratingBarStyleSmall);
        setNumStars(5);
        setStepSize(0.1f);
        setIsIndicator(true);
    }

    /** Shows the score, kept between 0 and the number of stars. */
    public void setScore(float score) {
        setRating(Math.max(0f, Math.min(getNumStars(), score)));
    }
}
