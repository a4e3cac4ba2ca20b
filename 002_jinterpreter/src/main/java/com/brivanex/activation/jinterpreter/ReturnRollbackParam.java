/*
 * A return parameter identical to its base except that addTo writes type code "R" first, which
 * sets it apart from the "G" kind.
 */
package com.brivanex.activation.jinterpreter;

public class ReturnRollbackParam extends ReturnParam {

    public static final String TYPE = "R";

    public ReturnRollbackParam(String name, String val) {
        super(name, val);
    }

    public ReturnRollbackParam(String name, String val, String hint) {
        super(name, val, hint);
    }

    @Override
    public String getParamType() {
        return TYPE;
    }

}
