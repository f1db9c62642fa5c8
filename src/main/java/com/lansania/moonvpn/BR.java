package com.lansania.moonvpn;

/**
 * A convenience class to access generated constants.
 * <p>
 * This class is an implementation detail. The user should never directly reference it.
 */
public class BR {
  /**
   * Generated data binding ids; zero is the id meaning every bound property.
   */
  public static final int _all = 0;
}
