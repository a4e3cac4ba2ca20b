package com.brivanex.activation.util;

public class CSF {
	private static final String KEY = "ASAP";

	static {
		try {
			System.loadLibrary("CSF");
			System.out.println("CSF Library loaded successfully !!\n");
		} catch (Exception | UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}

	private native String GetPassword(String UserName);

	/**
	 * Returns the password the native library reports for UserName, or null if the call throws an
	 * Exception or the native library is not linked.
	 */
	public static String GetCredentials(String UserName) {
		try {
			CSF csf = new CSF();
			String pwd = csf.GetPassword(UserName);
			return pwd;
		} catch (Exception | UnsatisfiedLinkError ex) {
			return null;
		}
	}
}
