package com.brivanex.activation.jinterpreter;

import com.brivanex.activation.protocol.du.CDU;

/**
 * A return parameter tagged with type "I": an information parameter kept in SARM, with the
 * group it belongs to.
 */
public class ReturnInfoParam
  extends ReturnParam
{
  /**
   * Written as the first element of the parameter entry by ReturnParam.addTo.
   */
  public static final String TYPE = "I";

  private String paramGroup;

  public ReturnInfoParam(String name, String val, String group)
  {
    super(name, val);
    paramGroup = group;
  }

  public ReturnInfoParam(String name, String val, String group, String hint)
  {
    super(name, val, hint);
    paramGroup = group;
  }

  public String getParamGroup()
  {
    return paramGroup;
  }

  @Override
  public String getParamType() { return TYPE; }

  /**
   * The group follows the four fixed elements.
   */
  @Override
  protected void addExtraInfo(CDU cdu)
  {
    cdu.addADU(paramGroup);
  }
}
