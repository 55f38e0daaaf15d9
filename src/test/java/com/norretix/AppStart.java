package com.norretix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command of the README (not one of the tests): starts the server stand-in, launches
 * IntroActivity as a phone's launcher would, follows each screen the app opens by itself and
 * prints its name and the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost.startServer();
        // The returned service is not kept; the call is made only for its effect, before the first
        // screen is built.
        AppHost.service();
        Activity screen = Robolectric.buildActivity(IntroActivity.class).setup().get();
        while (true) {
            System.out.println("== " + screen.getClass().getSimpleName());
            printTexts(screen.getWindow().getDecorView());
            // The latest alert may belong to an earlier screen, so it is printed only while it is
            // still showing.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("   [dialog] " + org.robolectric.Shadows.shadowOf(dialog).getMessage());
            }
            Intent next = AppHost.nextScreen(10000);
            // A null from AppHost ends the walk: no screen was started by itself.
            if (next == null) break;
            // The intent is passed on, so the new screen gets its extras; asSubclass throws if the
            // named class is not an Activity.
            screen = (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("== (the app waits for the user)");
    }

    private static void printTexts(View view) {
        // Returning here also skips every child of a hidden group, because the recursion below is
        // never reached.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Each newline gets the indent too, so "a\nb" prints as "   a" and "   b"; an empty
            // text falls back to the hint in parentheses, and with neither nothing prints.
            if (text.length() > 0) System.out.println("   " + text.toString().replace("\n", "\n   "));
            else if (hint != null) System.out.println("   (" + hint + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
