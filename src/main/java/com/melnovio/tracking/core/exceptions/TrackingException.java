/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package com.melnovio.tracking.core.exceptions;

public class TrackingException extends RuntimeException {

  public TrackingException(final String aMessage) {
    super(aMessage);
  }

}
