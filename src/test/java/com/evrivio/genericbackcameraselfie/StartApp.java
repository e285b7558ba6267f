package com.evrivio.genericbackcameraselfie;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here (README): runs the real main screen in Robolectric, its host, on a phone
 * with a back and a front camera and mounted storage, and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Phone.setUp();
        MainActivity activity = Phone.start();
        System.out.println("== " + activity.getTitle() + ": camera screen ==");
        print(activity.getWindow().getDecorView(), activity);
    }

    private static void print(View view, MainActivity activity) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only views with an id that can be clicked or that show text or an image are printed.
        // Containers are still walked.
        if (view.getId() != View.NO_ID && (view.isClickable() || view instanceof TextView || view instanceof ImageView)) {
            String name = activity.getResources().getResourceEntryName(view.getId());
            CharSequence word = view instanceof Button || view instanceof TextView
                    ? ((TextView) view).getText() : view.getContentDescription();
            System.out.println(view.getClass().getSimpleName() + " " + name + ": "
                    + String.valueOf(word).replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), activity);
            }
        }
    }
}
