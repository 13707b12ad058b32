/*
 * Holds two named int constants, 0 and 1.
 */
package com.adventnet.mickey3.np.dao;

public interface NPConst {
  
  
  public static final int CORE_ONLY = 0;
  public static final int NOTIFICATION = 1;
  
  
}
