/*
 * Resolves the absolute path of the app's internal files directory from a Context.
 */
package cn.fennoza.ads.android;

import android.content.Context;

final class AppFilesPaths extends BaseStorage
{
  protected static String getFilesDirPath(Context context)
  {
    return context.getFilesDir().getAbsolutePath();
  }
}
