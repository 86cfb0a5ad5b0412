/*
 * Builds a share chooser from a list of content URIs plus a localized message, and shows an alert
 * dialog for share failures. Both static helpers read all their text from string resources;
 * shareContent takes an Activity because the intent builder starts from it.
 */
package com.evtatec.calculator.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;

import com.evtatec.calculator.R;
import com.evtatec.iink.MimeType;

import java.util.List;

public final class ShareUtils {

  private ShareUtils() {
    // utility class, not instantiable
  }

  public static void shareContent(Activity activity, List<Uri> shareableItems, MimeType mimeType) {
    String applicationName = activity.getString(R.string.app_name);
    String platform = activity.getString(R.string.share_platform);
    String link = activity.getString(R.string.share_url);
    String callToAction = activity.getString(R.string.share_hashtag);
    // The four strings fill share_text's format arguments in this order: app name, platform, link,
    // hashtag.
    String shareMessage = activity.getString(R.string.share_text, applicationName, platform, link, callToAction);
    ShareCompat.IntentBuilder shareImageIntentBuilder = ShareCompat.IntentBuilder.from(activity)
        .setType(mimeType.getTypeName())
        .setText(shareMessage)
        .setChooserTitle(R.string.share_chooser_title);
    // Each URI is attached as a stream under the one MIME type given; an empty list attaches
    // nothing, leaving only the text.
    for (Uri shareableItem : shareableItems) {
      shareImageIntentBuilder.addStream(shareableItem);
    }
    shareImageIntentBuilder.startChooser();
  }

  public static void showShareError(Context context) {
    String title = context.getString(R.string.share_error_title);
    String body = context.getString(R.string.share_error_body);
    String neutralButtonText = context.getString(R.string.share_error_action);
    AlertDialog dialog = new AlertDialog.Builder(context).create();
    dialog.setTitle(title);
    dialog.setMessage(body);
    // The neutral button just dismisses the dialog, with no further action.
    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralButtonText, (d, which) -> d.dismiss());
    dialog.show();
  }
}
