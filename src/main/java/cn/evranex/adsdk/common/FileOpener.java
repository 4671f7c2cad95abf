package cn.evranex.adsdk.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Opens a downloaded file with an installed app that views its type.
 */
public final class FileOpener {

  /**
   * Returns null when the file's type is unknown or no installed app views it.
   */
  public static Intent getOpenIntent(Context context, File file) {
    String name = file.getName();
    // A name with no dot gives lastIndexOf -1, so the whole name is used as the extension.
    // Locale.US keeps lower-casing independent of the device locale.
    String ext = name.substring(name.lastIndexOf(".") + 1).toLowerCase(Locale.US);
    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    if (mimeType == null) {
      return null;
    }
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // NEW_TASK lets this start from a non-Activity context.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setDataAndType(Uri.fromFile(file), mimeType);
    // Checking for a handler first lets callers get null instead of an exception.
    if (context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
      return null;
    }
    return intent;
  }

  public static boolean openFile(Context context, File file) {
    Intent intent = getOpenIntent(context, file);
    if (intent == null) {
      return false;
    }
    try {
      context.startActivity(intent);
      return true;
    } catch (ActivityNotFoundException e) {
      return false;
    }
  }
}
