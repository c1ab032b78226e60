/*
 * Reads the "aid" column from a content provider and caches it in a static field, returning "0"
 * when there is no context, no row or an empty id.
 */
package com.melnovio.tracking.environment;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

// Facebook app attribution id

public class FacebookAttribution {
  
  private static final Uri attributionUri = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
  private static String attributionId;
  
  public static String getAttributionId(final Context aContext) {
    if (aContext == null) {
      return "0";
    }
    // Only a null id triggers a new query, so a failed lookup is retried on the next call while an
    // empty string stays cached.
    if (attributionId == null) {
      final String[] projection = {"aid"};
      Cursor c = null;
      try {
        c = aContext.getContentResolver().query(attributionUri, projection, null, null, null);
        if (c != null) {
          if (c.moveToFirst()) {
            attributionId = c.getString(c.getColumnIndex("aid"));
          }
        }
      }
      catch (Exception ignore) {}
      finally {
        // Closed in finally so the cursor is released on both success and exception.
        if (c != null) {
          c.close();
        }
      }
    }
    return (TextUtils.isEmpty(attributionId)) ? "0" : attributionId;
  }
  
}
