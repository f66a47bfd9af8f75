package com.dorviza.cloud.core.utiljava.service.api;

/**
 * generic RuntimeException for API
 *
 * <ul>
 *   <li>use as generic RuntimeException when you intent no one will catch it.
 * </ul>
 */
public class APIBubble extends RuntimeException {

  /**
   * A fixed value keeps serialized instances readable after this class is recompiled.
   */
  private static final long serialVersionUID = -6520779925775401364L;

  public APIBubble() {
    super();
  }

  public APIBubble(String message, Throwable cause) {
    super(message, cause);
  }

  public APIBubble(String message) {
    super(message);
  }

  public APIBubble(Throwable cause) {
    super(cause);
  }
}
