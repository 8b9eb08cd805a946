/*
 * Wraps the library's email sending: EmailAttachments collects attachment URIs and skips nulls,
 * createJsonAttachmentFile turns JSON text into a file to attach, and sendAnyEmail passes its
 * arguments on to ZTSPacket.
 */
package com.tellevan.strategylibrary.core;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.library.zts.ZTSPacket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ZTS {
    public static class ZTSEmail {
        public static class EmailAttachments extends ZTSPacket.EmailAttachments {
            public EmailAttachments(Uri first) {
                addUri(first);
            }

            public void addUri(Uri uri) {
                if (uri != null) uris.add(uri);
            }
        }

        /** writes the text into the app's cache folder under this name */
        public static Uri createJsonAttachmentFile(Context context, String json, String fileName) {
            // fileName is resolved inside the cache folder, and a file there with the same name is
            // overwritten.
            File file = new File(context.getCacheDir(), fileName);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // A write failure becomes an unchecked exception, so callers get no URI for a
                // partial file.
                throw new RuntimeException("attachment not written: " + file, e);
            }
            return Uri.fromFile(file);
        }

        public static void sendAnyEmail(Activity activity, String[] to, String subject, String body, EmailAttachments attachments, ZTSPacket.ESendAnyEmailTypes type) {
            ZTSPacket.sendAnyEmail(activity, to, subject, body, attachments, type);
        }
    }
}
