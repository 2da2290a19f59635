/*
 * Replaces WebView in Robolectric tests with a version that fetches http pages over the network
 * and keeps their text lines. Loading an http URL strips the tags line by line and stores each
 * non-empty line. A javascript: URL that calls HTMLOUT.getContentWidth is answered by calling that
 * method on the registered HTMLOUT interface with WIDTH. getContentHeight and onDraw both work
 * from the stored lines, so a page must be loaded before the height or the drawing reflect any
 * content.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The host has no web engine: this WebView fetches an http page for real and lays its text out as
 * lines, answers the page-width script through the page's JavaScript interface, and draws the
 * lines when the view is drawn.
 */
@Implements(WebView.class)
public class PageWebViewShadow extends ShadowWebView {

    /**
     * WIDTH is sent to the page as its content width. LINE is the pixel height of one text line
     * and is used both for the content height and for the baseline of each drawn line.
     */
    static final int WIDTH = 400;
    static final int LINE = 24;

    /**
     * Text of the last http page loaded, one entry per non-empty line.
     */
    private final List<String> lines = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        try {
            // Other javascript: URLs are dropped without reaching super.loadUrl, so
            // getLastLoadedUrl never reports them.
            if (url.startsWith("javascript:")) {
                if (!url.contains("HTMLOUT.getContentWidth")) {
                    return;
                }
                // The interface object is looked up by the name it was registered under. Its
                // getContentWidth(String) method is then found by reflection and called with
                // "400".
                Object js = getJavascriptInterface("HTMLOUT");
                Method m = js.getClass().getMethod("getContentWidth", String.class);
                m.setAccessible(true);
                m.invoke(js, String.valueOf(WIDTH));
                return;
            }
            // Passing the URL to the base shadow records it, so getLastLoadedUrl returns it; the
            // tests wait on that value.
            super.loadUrl(url);
            if (url.startsWith("http")) {
                // Lines are only replaced for http and https URLs; any other scheme leaves the
                // previous page's lines in place.
                lines.clear();
                try (InputStream in = new URL(url).openStream()) {
                    String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    for (String l : html.split("\n")) {
                        // For example, "<p>Hello</p>" becomes "Hello", while a line that holds
                        // nothing but tags becomes empty and is skipped.
                        String text = l.replaceAll("<[^>]*>", "").trim();
                        if (!text.isEmpty()) {
                            lines.add(text);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Network and reflection failures both leave loadUrl as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    @Implementation
    protected int getContentHeight() {
        // For example, a page with 10 text lines reports a height of 240.
        return lines.size() * LINE;
    }

    @Implementation
    protected float getScale() {
        // A fixed scale of 1 makes content height and drawn pixels line up directly.
        return 1f;
    }

    @Implementation
    protected boolean zoomOut() {
        return false;
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(16);
        for (int i = 0; i < lines.size(); i++) {
            // Line i has its baseline at (i+1)*24-6, so the first line sits at y=18, each later
            // line is 24 pixels lower, and every line starts 8 pixels from the left.
            canvas.drawText(lines.get(i), 8, (i + 1) * LINE - 6, paint);
        }
    }
}
