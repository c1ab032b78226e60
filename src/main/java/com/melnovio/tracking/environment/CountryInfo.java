/*
 * Reads the default locale's country on each call and gives "0" when it has none.
 */
package com.melnovio.tracking.environment;

import java.util.Locale;

// Country of the default locale

public class CountryInfo {

  public static String getCountryCode() {
    final String country = Locale.getDefault().getCountry();
    return (country.length() == 0) ? "0" : country;
  }

}
