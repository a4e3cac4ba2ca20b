/*
 * Holds a named string value with a reference hint and writes it into a CDU. Subclasses supply the
 * type code and may append further fields by overriding addExtraInfo. addTo builds a nested CDU of
 * type, name, value and hint in that order, calls addExtraInfo on that nested CDU so extras come
 * after the hint, then adds it to the caller's CDU.
 */
package com.brivanex.activation.jinterpreter;

import com.brivanex.activation.protocol.du.CDU;

/**
 * Holds a return parameter value.
 */
public abstract class ReturnParam
{
  /** Name of the parameter. */
  private String paramName;
  /** Value of the parameter. */
  private String paramValue;
  /** Reference hint of the parameter value. */
  private String paramValueHint;
  // Possible return value reference hints.
  public static final String XML_REFERENCE   = "X";
  public static final String XPATH_REFERENCE = "P";
  public static final String LARGE_DATA_REFERENCE = "T";
  public static final String NO_REFERENCE    = "N";

  protected ReturnParam(String name, String val)
  {
    this.paramName = name;
    this.paramValue = val;
    // The three-argument constructor stores its hint as given, but this one always defaults it to
    // NO_REFERENCE.
    this.paramValueHint = NO_REFERENCE;
  }

  protected ReturnParam(String name, String val, String hint)
  {
    this.paramName = name;
    this.paramValue = val;
    this.paramValueHint = hint;
  }

  public String getParamName() { return paramName; }
  public String getParamValue() { return paramValue; }
  public String getParamValueHint() { return paramValueHint; }
  /**
   * Package-private, so only classes in this package can replace the value after construction.
   */
  void setParamValue(String val) { paramValue = val; }
  public abstract String getParamType();

  protected void addExtraInfo(CDU cdu)
  {
    // default implementation does nothing
  }

  public void addTo(CDU cdu)
  {
    CDU parCDU = new CDU();
    parCDU.addADU(getParamType());
    parCDU.addADU(getParamName());
    parCDU.addADU(getParamValue());
    parCDU.addADU(getParamValueHint());
    addExtraInfo(parCDU);
    cdu.add(parCDU);
  }
}
