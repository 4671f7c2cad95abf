/*
 * Reversibly scrambles strings for storage. encode reverses the text and surrounds each character
 * with two random padding characters, and decode takes the middle of each triple, working back
 * from the end. isValidApk separately checks that an archive path parses as a package with a
 * non-blank package name.
 */
package cn.evranex.adsdk.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Random;

public class CodecUtils {

  /**
   * False when the archive cannot be parsed, which getPackageArchiveInfo signals with null.
   */
  public static boolean isValidApk(Context context, String apkPath){
    PackageInfo packInfo = context.getPackageManager().getPackageArchiveInfo(
                             apkPath, PackageManager.GET_ACTIVITIES);
    if(packInfo != null){
      ApplicationInfo info = packInfo.applicationInfo;
      String pkgName = info.packageName;
      if (pkgName != null && ! pkgName.trim().equals("")) {
        return true;
      }
    }
    return false;
  }
	
  /**
   * The output length is the input length divided by three, rounded down. E.g. for encoded
   * "xbyzaw" (6 chars), srcPos starts at 5, steps to 4 and takes 'a', then steps to 1 and takes
   * 'b', giving "ab".
   */
  public static String decode(String source) {
    if (source == null)
      return null;
    if (source.trim().equals(""))
      return "";

    char[] sourcearray = source.toCharArray();
    char[] chars = new char[sourcearray.length / 3];

    int headpos = 1;

    int srcPos = sourcearray.length - headpos;
    int resPos = 0;

    int srcEndPos = headpos;
    int resEndPos = chars.length;

    // every encoded character sits in the middle of a triple, read from the end
    while (srcPos >= srcEndPos && resPos < resEndPos) {
      srcPos--;
      chars[resPos] = sourcearray[srcPos];
      srcPos -= 2;
      resPos++;
    }

    String result = new String(chars);

    Debug.logInfo(result);

    return result;
  }

  /**
   * The output is three times the input length, with the characters in reverse order; e.g. "ab"
   * becomes pad,'b',pad,pad,'a',pad. The padding is random, so encoding the same value twice gives
   * different strings.
   */
  public static String encode(String source) {
    if (source == null) {
      return null;
    }
    if (source.trim().equals("")) {
      return "";
    }

    String noCrc = source;

    char[] foreArray = "abcdefghijklmnopqrstuyzabcdefghijklmnopqrstuyzABCDEFGHIJKLMNOPQRSTUVWXYZ123456789_+-=|~`vwx?./:()^&%$#@!&[]{}"
        .toCharArray();
    // purely numeric values are padded with numeric characters only
    char[] marks = "1234567890.,".toCharArray();
    
    for(int i=0; i<source.length(); i++){
      char ic = source.charAt(i);
      if(!((ic>='0'&&ic<='9') ||
          ic=='.' || ic == ',')){
        // Any character other than a digit, '.' or ',' switches the padding to the mixed pool for
        // the whole string.
        marks = foreArray;
        break;
      }
    }

    char[] sourcearray = noCrc.toCharArray();
    char[] chars = new char[sourcearray.length * 3];

    int p = 0;
    Random rand = new Random();
    int range = marks.length;
    for (int i = sourcearray.length - 1; i >= 0; i--) {
      chars[ p++ ] = marks[rand.nextInt(range)];
      chars[ p++ ] = sourcearray[i];
      chars[ p++ ] = marks[rand.nextInt(range)];
    }

    String result = new String(chars);
    Debug.logInfo(result);
    return result;
  }
}
