/*
 * A concrete return parameter that differs from its base only in its type code "G", which addTo
 * writes as the first element.
 */
package com.brivanex.activation.jinterpreter;

public class ReturnGlobalParam
  extends ReturnParam
{
  private static String fileID = "@(#) $Id: ReturnGlobalParam.java,v 1.2 2000/02/14 23:47:55 devuser Exp $";

  public static final String TYPE = "G";

  /**
   * Without a hint argument, the base class sets the hint to NO_REFERENCE.
   */
  public ReturnGlobalParam(String name, String val)
  {
    super(name, val);
  }

  public ReturnGlobalParam(String name, String val, String hint)
  {
    super(name, val, hint);
  }

  @Override
  public String getParamType() { return TYPE; }
}
