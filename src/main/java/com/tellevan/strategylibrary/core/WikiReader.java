/*
 * Downloads one HTML page on the calling thread and pulls out three fields with regular
 * expressions: the title, from the first heading or else the page title without a Wikipedia
 * suffix; the first paragraph with text; and an image URL, from the og:image meta tag or else the
 * first img src. Android forbids network calls on the main thread, so callers run this elsewhere.
 * On failure only the toast is posted to the main looper.
 */
package com.tellevan.strategylibrary.core;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.Toast;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Defines;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** reads a unit's name, description and image from a wiki page */
public class WikiReader {
    static Pattern TITLE = Pattern.compile("<h1[^>]*id=\"firstHeading\"[^>]*>(.*?)</h1>|<title>(.*?)( - Wikipedia)?</title>", Pattern.DOTALL);
    static Pattern PARAGRAPH = Pattern.compile("<p(\\s[^>]*)?>(.*?)</p>", Pattern.DOTALL);
    static Pattern IMAGE = Pattern.compile("<meta property=\"og:image\" content=\"([^\"]+)\"|<img [^>]*src=\"([^\"]+)\"");

    /**
     * TMPL_NAME (page title), TMPL_DESC_KNOWN_OF (first paragraph with text, without references)
     * and TMPL_IMG (the page's image); a page that can't be read gives an empty map and a toast.
     */
    public static Map<String, String> readWikiUnit(String url) {
        Map<String, String> fields = new HashMap<>();
        try {
            // Waits up to 10 s to connect and 15 s per read; any status other than 200 becomes an
            // exception and goes to the toast.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setRequestProperty("User-Agent", Defines.APP_PREFIX);
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new RuntimeException("HTTP " + c.getResponseCode());
            String html;
            try (InputStream in = c.getInputStream()) {
                // The body is decoded as UTF-8 whatever charset the page declares.
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher m = TITLE.matcher(html);
            // Group 1 comes from the heading and group 2 from the title tag, whichever the page
            // shows first.
            if (m.find()) fields.put("TMPL_NAME", text(m.group(1) != null ? m.group(1) : m.group(2)));
            m = PARAGRAPH.matcher(html);
            while (m.find()) {
                // Bracketed text such as reference marks is removed after conversion to plain
                // text, and paragraphs that end up empty are skipped.
                String p = text(m.group(2)).replaceAll("\\[[^\\]]*\\]", "").trim();
                if (!p.isEmpty()) {
                    fields.put("TMPL_DESC_KNOWN_OF", p);
                    break;
                }
            }
            m = IMAGE.matcher(html);
            if (m.find()) {
                // Attribute values can still hold HTML entities such as &amp;, which fromHtml
                // decodes.
                String img = Html.fromHtml(m.group(1) != null ? m.group(1) : m.group(2), Html.FROM_HTML_MODE_LEGACY).toString();
                // A protocol-relative "//" URL gets https:, and any other is resolved against the
                // page URL, so a relative path becomes absolute.
                fields.put("TMPL_IMG", img.startsWith("//") ? "https:" + img : new URL(new URL(url), img).toString());
            }
        } catch (Exception e) {
            // Fields found before the failure stay in the returned map.
            Defines.loge("WIKI", "read failed: " + url + " " + e);
            String msg = "Wikipedia page could not be read: " + e.getMessage();
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(ZTSApplication.getContext(), msg, Toast.LENGTH_LONG).show());
        }
        return fields;
    }

    static String text(String html) {
        // Non-breaking spaces become plain spaces before trimming so that trim removes them too.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().replace('\u00a0', ' ').trim();
    }
}
