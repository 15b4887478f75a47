/*
 * Builds the launcher activity through its full start, draws its window's decor view into an ARGB
 * bitmap and saves it as PNG, then walks the view tree depth first, printing each visible text or,
 * for an empty one, its hint.
 */
package com.galsalin.driverapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsalin.driverapp.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: launches the launcher screen under Robolectric, which plays the device, writes
 * a picture of it to target/start/screen.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void start() throws Exception
    {
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // has been measured and laid out before it is drawn.
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so this relies on the layout done by
        // setup under native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/start/screen.png");
        // Creates target/start when absent.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " -> " + file);
        printTexts(screen);
    }

    private static void printTexts(View view)
    {
        // A hidden or gone view ends the walk for its whole subtree, since nothing under it is on
        // screen.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
        {
            TextView text = (TextView) view;
            // An empty field prints its hint in parentheses, and "(null)" when it has no hint.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
