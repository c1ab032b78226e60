package com.melnovio.tracking.core.util;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.Locale;

//Hashing class. Wraps the complexity of Android's Hash algorithms. Can generate any MessageDigest hash.

public class HashUtil {

  // Hashes a string according to the MessageDigest protocol. Handles exceptions and malformed input.
  public static String hashString(final String aString, final String aAlgorithm) {
    // Empty input, an empty algorithm name and the literal "0" all map to the "0" placeholder, so
    // a missing value is passed through rather than hashed.
    if ((TextUtils.isEmpty(aString)) || (TextUtils.isEmpty(aAlgorithm)) || aString.equalsIgnoreCase("0")) {
      return "0";
    }

    String ret = "0";
    try {
      MessageDigest digest = MessageDigest.getInstance(aAlgorithm);
      if (digest != null) {
        digest.update(aString.getBytes());

        final byte[] messageDigest = digest.digest();
        final int count = messageDigest.length;
        
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < count; ++i) {
          hexString.append(toHexByte(messageDigest[i]));
        }
        // Hex digits are uppercased, so a byte of -1 gives "ff" and ends up as "FF".
        ret = hexString.toString().toUpperCase(new Locale("de"));
      }
    }
    // Don't want exceptions here. If hashing has problems just return the special case placeholder.
    catch (Exception ignore) {}

    return ret;
  }
  
  /**
   * Shifts negative signed bytes into 0..255, so -16 becomes 240 and formats as "f0".
   */
  private static String toHexByte(final int aInteger) {
    return String.format("%02x", (aInteger < 0) ? (aInteger + 256) : aInteger);
  }

}
