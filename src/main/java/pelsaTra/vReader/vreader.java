/*
 * Static holders for the current activity and component ID, plus a byte-string reader.
 */
package pelsaTra.vReader;

import android.app.Activity;

public class vreader
{
  public static Activity currentActivity;
  public static String componentUniqueID;
  public static final int SuccessfulNavigationFlag = 7146274;

  /**
   * Turns each byte into one char and stops at a zero byte or at the buffer end.
   */
  public static String getStringFromBuf(byte[] buf, int offset)
  {
    String value = "";
    for (int i = offset; i < buf.length; i++)
    {
      if (buf[i] == 0)
      {
        break;
      }

      value = value + (char)buf[i];
    }

    return value;
  }
}
