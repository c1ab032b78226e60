/*
 * Creates or reloads a persistent install id and tracks whether it has been reported as new, using
 * the "TMInstallId" and "TMInstallIdNew" preferences.
 */
package com.melnovio.tracking.environment;

import com.melnovio.tracking.core.util.TrackingUtility;

import java.security.SecureRandom;

public class InstallId {

  private TrackingUtility utility;
  private String installId;
  private String installIdStatus;

  public InstallId(final TrackingUtility aTrackingUtility) {
    utility = aTrackingUtility;
    if (utility.hasPref("TMInstallId")) {
      installId = utility.getPref("TMInstallId");
      // A stored id without a status key counts as "old".
      if (utility.hasPref("TMInstallIdNew")) {
        installIdStatus = utility.getPref("TMInstallIdNew");
      }
      else {
        installIdStatus = "old";
      }
    }
    else {
      final StringBuilder result = new StringBuilder();
      // The id is the millisecond clock followed by 16 random digits, so a 13-digit time gives a
      // 29-digit id.
      result.append(System.currentTimeMillis());
      result.append(generateRandomDigits(16));
      installId = result.toString();
      installIdStatus = "new";
      utility.setPref("TMInstallId", installId);
      utility.setPref("TMInstallIdNew", "new");
    }
  }

  public final String rotateInstallIdStatus() {
    // Any status other than "old" is reported "new" once and then persisted as "old".
    if (installIdStatus.equals("old")) {
      return installIdStatus;
    }
    else {
      installIdStatus = "old"; 
      utility.setPref("TMInstallIdNew", "old");
      return "new";
    }
  }

  public final String getInstallId() {
    return installId;
  }

  private final String generateRandomDigits(final int aLen) {
    final StringBuilder result = new StringBuilder();
    final SecureRandom rand = new SecureRandom();
    for (int i = 0; i < aLen; i++) {
      result.append(rand.nextInt(10));
    }
    return result.toString();
  }

}
