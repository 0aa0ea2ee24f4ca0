/*
 * Launches the Audio screen through Host, lays out its window at 1080 by 1920 pixels, and prints
 * the toolbar title, the text of each row the list has laid out and the visible controls. It then
 * draws the window into a bitmap and saves it as a PNG; GraphicsMode NATIVE is what makes
 * Robolectric's Canvas paint real pixels.
 */
package com.bradetec.azzalzalah;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): opens the app in Robolectric as a tap on its icon would, prints
 * what the Audio screen shows and saves a screenshot to target/audio-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio193265 screen = host.launch();
        View root = screen.getWindow().getDecorView();
        // The decor view must be measured and laid out before anything is read, because a
        // RecyclerView adds its row views during layout; without this, getChildCount() would be 0
        // and no rows would print.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        System.out.println("Screen: " + toolbar.getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Only rows laid out within 1920 pixels are attached children, so rows further down the
        // list are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  row " + (i + 1) + ": " + rowText(list.getChildAt(i)));
        }
        System.out.println("Controls: " + controls(screen.findViewById(R.id.music_controls)));

        // The bitmap has the same size as the layout, so the whole window fits in it.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws
        // FileNotFoundException if the target folder does not exist.
        File png = new File("target/audio-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Joins the visible, non-empty texts with " - "; for example, texts "A", "" and "B" give "A -
     * B".
     */
    private static String rowText(View row) {
        StringBuilder text = new StringBuilder();
        for (View view : textViews(row)) {
            CharSequence shown = ((TextView) view).getText();
            if (view.getVisibility() == View.VISIBLE && shown.length() > 0) {
                text.append(text.length() > 0 ? " - " : "").append(shown);
            }
        }
        return text.toString();
    }

    /**
     * Writes each visible view as "[entryName text]", or just "[entryName]" for a view that is not
     * a TextView. getResourceEntryName throws Resources.NotFoundException for a view with no id.
     */
    private static String controls(View controls) {
        StringBuilder text = new StringBuilder();
        for (View view : textViews(controls)) {
            if (view.getVisibility() == View.VISIBLE) {
                String name = view.getResources().getResourceEntryName(view.getId());
                text.append(" [").append(name).append(view instanceof TextView
                        ? " " + ((TextView) view).getText() : "").append("]");
            }
        }
        // trim() removes the leading space left by the first " [".
        return text.toString().trim();
    }

    /** The text views and buttons below a view, in order. */
    private static java.util.List<View> textViews(View view) {
        java.util.List<View> found = new java.util.ArrayList<>();
        // Buttons are TextViews, so they match the first test. Matching views are added without
        // looking inside them, and other ViewGroups are searched depth-first in child order.
        if (view instanceof TextView || view instanceof ImageButton || view instanceof android.widget.SeekBar) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(textViews(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
