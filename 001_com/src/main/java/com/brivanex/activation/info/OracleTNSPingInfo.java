/*
 * Reads a tnsping output file, keeps the first non-blank line that mentions "host" in any letter
 * case, and pulls the host and port values out of that one line. The constructor does the reading
 * and both extractions, so displayHostPort only prints the stored results, and main ties them
 * together for a single file named on the command line.
 */
package com.brivanex.activation.info;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class OracleTNSPingInfo {

	private String _line = null;
	private String _host = null;
	private String _port = null;
        		
	/*
	a line example: 
	Attempting to contact (description=(address=(host=dbhost.example)
	(protocol=tcp)(port=1525)))
	*/
	
	public OracleTNSPingInfo(String file) throws IOException {
		File _file = new File(file);
		// A missing or unreadable path ends the whole process with status 1 rather than throwing
		// to the caller.
		if (_file == null || !_file.exists() || !_file.isFile() || !_file.canRead()) {
			System.err.println("Failed to access the specified file.");
			System.exit(1);
		}
		FileInputStream in = new FileInputStream(_file);
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		//until "host" is found in the line string or error occurs
		String line = null;
		int index = -1;
		while( (line = br.readLine() ) != null) {
			line = line.trim();
			if (line.length()==0) continue;
			String lowerLine = line.toLowerCase();
			index = lowerLine.indexOf("host");
			if (index != -1) { //getting it
				break;
			}
		}
		// When no line matched, the loop ends with line null, so _line stays null and both values
		// later come back as "(none)".
		_line = line;
		br.close();	
		in.close();
		_host = captureInfo("host");
		_port = captureInfo("port");
	}
	
	/**
	 * Matching uses a lowercased copy of the line, so infoName must be lowercase. Only the one
	 * stored line is searched, so a port printed on a later line yields "(none)". Example:
	 * "(address=(host=dbhost.example)" gives "=dbhost.example" up to the first ")", and stripping
	 * the leading '=' leaves "dbhost.example".
	 */
	public String captureInfo(String infoName) {
		if (_line == null) {
			return "(none)"; //no line with "host" was found
		}
		int index = -1;
		String lowerLine = _line.toLowerCase();
		index = lowerLine.indexOf(infoName);
		if (index == -1) {
			return "(none)"; //capture nothing
		}
		//capture host/port info: strings after "=" and before ")"
		String substr = _line.substring(index+infoName.length());
		index = substr.indexOf(")");
		if (index != -1) {
			substr = substr.substring(0, index);
		}
		boolean done = false;
		// Leading spaces, tabs, '=' and '(' are dropped one character at a time until some other
		// character comes first.
		while (!done) {
			if (substr.charAt(0) == ' ') { //' '
				substr = substr.substring(1);
				continue;
			} else if (substr.charAt(0) == '=') { //'='
				substr = substr.substring(1);
				continue;
			} else if (substr.charAt(0) == '(') { //'('
				substr = substr.substring(1);
				continue;
			} else if (substr.charAt(0) == '\t') { //'\t'
				substr = substr.substring(1);
				continue;
			}
			done = true;
		}
		return substr;
	}
	
	public void displayHostPort() {
		System.out.println(_host+" "+_port);
	}
	
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("\nOracleTNSPingInfo: Incorrect command line format.\n");
			System.err.println("A tnsping message file required in command line.\n");
			System.exit(1);
		}
		
		OracleTNSPingInfo info = new OracleTNSPingInfo(args[0]);
		info.displayHostPort();
		System.exit(0);
	}

}
