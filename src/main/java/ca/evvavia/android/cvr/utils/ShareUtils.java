/*
 * Opens a chooser that sends a recording through ACTION_SEND with a fixed subject and body text
 * and the file attached as a file-scheme stream. A null MIME type falls back to text/plain.
 */
package ca.evvavia.android.cvr.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class ShareUtils {

    public static void shareFile(File f, String type, Context context) {
        Intent share = new Intent(Intent.ACTION_SEND);

        if (type != null) {
            share.setType(type);
        } else {
            share.setType("text/plain");
        }
        share.putExtra(Intent.EXTRA_SUBJECT, "Voice recording from Call + Voice Recorder");
        share.putExtra(Intent.EXTRA_TEXT, "Listen to this recording I made on my Android phone with the \"Call + Voice Recorder\" app.");
        Uri uri = Uri.fromFile(f);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(share, "Share this recording"));
    }
}
