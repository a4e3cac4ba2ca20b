package com.brivanex.activation.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Reads the output of the Windows "set" command: one NAME=VALUE line each, split at the first '='.
 * Unlike Properties.load, backslashes are kept as they are, so Windows paths survive.
 */
public class asapProperties {

	private Properties _prop = new Properties();

	public asapProperties() {
	}

	/**
	 * Lines without '=' or with an empty name are skipped.
	 */
	public void load(InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line;
		while ((line = br.readLine()) != null) {
			int idx = line.indexOf('=');
			if (idx <= 0) continue;
			_prop.setProperty(line.substring(0, idx), line.substring(idx + 1));
		}
	}

	public Properties toProperties() {
		return _prop;
	}
}
