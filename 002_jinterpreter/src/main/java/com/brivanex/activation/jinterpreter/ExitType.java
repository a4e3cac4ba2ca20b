package com.brivanex.activation.jinterpreter;

import java.util.regex.Pattern;

/**
 * Defines types of exit codes used in communication between the module controller and
 * the Order Distributor.
 *
 */

public interface ExitType {
	public final static String SUCCEED = "SUCCEED";
	public final static String FAIL = "FAIL";
	public final static String RETRY = "RETRY";
	public final static String MAINTENANCE = "MAINTENANCE";
	public final static String SOFT_FAIL = "SOFT_FAIL";
	public final static String DELAYED_FAIL = "DELAYED_FAIL";
	public final static String RETRY_DIS = "RETRY_DIS";
	public final static String STOP = "STOP";

	public String getASDLExitType();
	public String getErrorText();
	public void setASDLExitType(String asdlExitType,String errorText);

	/**
	 * Tries to match a response from the NE against the possibly matched exit type.
	 * @param response
	 */
	public String matchNEResponse(String response);

	public String getBaseType();

	/**
	 * @return the description attribute of the exit type.
	 */
	public String getDescription();

	/**
	 * @return the search pattern for the exit type.
	 */
	public Pattern getSearchPattern();
}
