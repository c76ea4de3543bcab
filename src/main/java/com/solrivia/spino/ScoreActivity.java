/*
 * Renders every page of the cached score PDF into its own bitmap and stacks them in a scrolling
 * column. If the file is missing or unreadable, a message in the requested language appears
 * instead. Pages are drawn once in onCreate.
 */
package com.solrivia.spino;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

/** Shows the pages of the score that NotebookPlugin.openPDF wrote to the cache, scrolling. */
public class ScoreActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only "es" selects Spanish; any other value, or no value, gives English.
        boolean spanish = "es".equals(getIntent().getStringExtra("language"));
        setTitle(spanish ? "Partitura" : "Score");
        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        pages.setBackgroundColor(Color.DKGRAY);
        File file = new File(getCacheDir(), "scores/partitura.pdf");
        // try-with-resources closes each page and the renderer, and with it the file descriptor,
        // even when rendering fails.
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
            int width = getResources().getDisplayMetrics().widthPixels;
            for (int index = 0; index < renderer.getPageCount(); index++) {
                try (PdfRenderer.Page page = renderer.openPage(index)) {
                    // Each page is rendered at the screen's width, keeping its proportions.
                    Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / page.getWidth()), Bitmap.Config.ARGB_8888);
                    // The bitmap starts transparent, and pages that paint no background would show
                    // the dark grey through.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView view = new ImageView(this);
                    view.setAdjustViewBounds(true);
                    view.setPadding(0, 0, 0, 8);
                    view.setImageBitmap(bitmap);
                    pages.addView(view);
                }
            }
        } catch (Exception error) {
            TextView message = new TextView(this);
            message.setTextColor(Color.WHITE);
            message.setPadding(32, 32, 32, 32);
            message.setText(spanish ? "No se puede abrir la partitura." : "The score can't be opened.");
            pages.addView(message);
        }
        // The column goes inside a ScrollView, which holds a single child, so long scores can be
        // scrolled.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(pages);
        setContentView(scroll);
    }
}
