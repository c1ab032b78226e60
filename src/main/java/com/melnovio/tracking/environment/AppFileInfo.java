/*
 * Locates this app's data directory and apk file through PackageManager and derives file-system
 * fallbacks for install time, update time and apk size. A failed lookup yields an empty path,
 * which the File calls then turn into 0.
 */
package com.melnovio.tracking.environment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.melnovio.tracking.core.util.Logger;

import java.io.File;

class AppFileInfo {

  // private -------------------------------------------------------------------------------------

  private static String getAppPath(final Context aContext, final int aTarget) { // int 0 = data directory path, int 1 = apk file path
    final PackageManager pkgManager = aContext.getPackageManager();
    final String packageName = aContext.getPackageName();
    try {
      final PackageInfo packageInfo = pkgManager.getPackageInfo(packageName, 0);
      switch (aTarget) {
        case 0: return packageInfo.applicationInfo.dataDir;
        case 1: return packageInfo.applicationInfo.publicSourceDir;
        default: return "";
      }
    }
    catch (final PackageManager.NameNotFoundException e) {
      // The failure is returned as "" so the date and length methods return 0 instead of throwing.
      e.printStackTrace();
      return "";
    }
  }
  
  // public --------------------------------------------------------------------------------------

  public static long getLibFolderDate(final Context aContext) { // Earliest timestamp inside this app's lib directory, usually installDate. Fallback when PackageInfo times are unavailable
    final String dir = getAppPath(aContext, 0);
    long earliestTimeStamp = 0;
    
    Logger.debug("Reading " + dir + "/lib" + " Folder Date.");
    
    File libFolder = new File(dir + "/lib");
    String[] folderContent = libFolder.list();
    // Starts from the folder's own timestamp; a missing folder gives a null list and lastModified
    // 0, so the result is 0.
    earliestTimeStamp = libFolder.lastModified();
    
    if (folderContent != null) {
      for (final String aFile : folderContent) {
        File file = new File(libFolder, aFile);
        // Keeps the minimum: a folder at 500 with entries at 300 and 400 gives 300.
        earliestTimeStamp = (earliestTimeStamp > file.lastModified()) ? file.lastModified() : earliestTimeStamp;
      }
    }

    Logger.debug("Lib Folder Date = " + earliestTimeStamp);
    return earliestTimeStamp;
  }
  
  public static long getApkFileDate(final Context aContext) { // Filesystem modified date of the apk file. Fallback when PackageInfo times are unavailable
    final String apkFileName = getAppPath(aContext, 1);

    Logger.debug("Apk file name: " + apkFileName);
    
    final File file = new File(apkFileName);
    // File.lastModified returns 0 when the file does not exist or the path is "".
    final long modificationTime = file.lastModified();

    Logger.debug("APK file date = " + modificationTime);
    return modificationTime;
  }
  
  public static long getApkFileLength(final Context aContext) {
    final String apkFileName = getAppPath(aContext, 1);
    final File file = new File(apkFileName);
    // isFile rules out directories and missing paths, which return 0.
    return (file.isFile()) ? file.length() : 0;
  }

}
