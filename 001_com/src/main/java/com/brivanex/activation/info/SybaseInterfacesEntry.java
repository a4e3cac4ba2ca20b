/*
 * Holds one server block of a Sybase interfaces file: the server name with its trailing comment,
 * at most one each of master, query, hafailover and secmech lines, and the free comment lines
 * after them. Each sub-entry keeps its raw fields so that toString can write the block back in
 * interfaces-file form. The master line also derives a host, a port and a host type, decoding a
 * tli hex address when the protocol is tli, and these feed the XML export. Calling a setter again
 * replaces the earlier sub-entry.
 */
package com.brivanex.activation.info;

class SybaseInterfacesEntry {

	private String entryName; //Start of every entry body, the server name
	private String entryComment; //Entry's comment string following the name
	private QueryEntry query;
	private MasterEntry master;
	private HAFailoverEntry ha;
	private SecurityMechanismEntry security; 
	private StringBuffer comments; //all other comments stored here globally
	
	public SybaseInterfacesEntry (String name) { 
		entryName = name;
		entryComment = null;
		
		query = null;
		master = null;
		ha = null;
		security = null;
		comments = null;
	}	
	
	public void setEntryComment(String s) {
		entryComment = s;
	}
	
	public void setQueryEntry(String[] strings) {
		query = new QueryEntry(strings);
	}
	public void setMasterEntry(String[] strings) {
		master = new MasterEntry(strings);
	}
	
	public void setHAFailoverEntry(String s) {
		ha = new HAFailoverEntry(s);
	}
	public void setSecurityMechanismEntry(String s) {
		security = new SecurityMechanismEntry(s);
	}
	
	/**
	 * Comment setters have no effect unless the matching sub-entry was set first; the parser
	 * always calls them in that order.
	 */
	public void setQueryEntryComment(String s) {
		if (query != null) query.addComment(s);
	}
	public void setMasterEntryComment(String s) {
		if (master != null) master.addComment(s);
	}
	
	public void setHAFailoverEntryComment(String s) {
		if (ha != null) ha.addComment(s);
	}
	public void setSecurityMechanismEntryComment(String s) {
		if (security != null) security.addComment(s);
	}
	
	/**
	 * Every comment line ends with a newline so toString can append the buffer as it is.
	 */
	public void addComments(String s) {
		if (comments == null) comments = new StringBuffer(s+"\n");
		else comments.append(s+"\n");
	}
	
	//clear all entry data
	public void deleteEntry() {
		entryName = null;
		entryComment = null;
		
		query = null;
		master = null;
		ha = null;
		security = null;
		comments = null;
	}
	
	public String getMasterHostInfoType() {
		if (master != null) //could be "IPaddress" or "hostname"
			return master.getHostInfoType();
		return null;
	}
	
	public String getMasterHost() {
		if (master != null) //could be 'hostname' or 'IPaddress'
			return master.getHost();
		return null;
	}
	
	public String getMasterPort() {
		if (master != null)
			return master.getPort();
		return null;
	}
	
	/**
	 * The name line is followed by sub-entries indented with a tab, always in the order master,
	 * query, hafailover, secmech, whatever order the file used. Stored comment lines follow after
	 * a blank line.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer(entryName); //entry name as beginning of entry
		if (entryComment != null) buf.append(" "+entryComment); //self comment, entry's suffix string
		buf.append("\n");
		
		//add each sub-entry when available
		if (master != null) buf.append("\t"+master.toString()+"\n");
		if (query != null) buf.append("\t"+query.toString()+"\n");
		if (ha != null) buf.append("\t"+ha.toString()+"\n");
		if (security != null) buf.append("\t"+security.toString()+"\n");
		
		if (comments != null) buf.append("\n"+comments.toString()); //after one entry's sub-entries list
		
		return buf.toString();
	}
	
	private class QueryEntry {
		private String proto1;
		private String proto2;
		private String value1;
		private String value2;
		private String comment;
		
		public QueryEntry(String[] args) {
			// An array shorter than 5 leaves every field null, so toString then prints "null" in
			// their place.
			if (args.length < 5) return;
			proto1 = args[1];
			proto2 = args[2];
			value1 = args[3];
			value2 = args[4];
			comment = null;
		}
		
		public void addComment(String s) {
			comment = s;
		}
		
		//simply store all file entries, as long as they have been in the related data structure in SybaseInterfaceInfo.java
		public String toString() {
			if (comment != null) return "query " + proto1 + " " + proto2 + " " + value1 + " " + value2 + " " + comment;
			else return "query "+proto1+" "+proto2+" "+value1+" "+value2;
		}
	}

	private class MasterEntry {
		private String proto1;
		private String proto2;
		private String value1; //could be 'host'
		private String value2; //could be 'port'
		private String comment;
		//---store converted information---
		private String hostInfoType;
		private String host; //could be 'host' or 'IP'
		private String port;
		
		public MasterEntry(String[] args) {
			if (args.length < 5) return;
			proto1 = args[1];
			proto2 = args[2];
			value1 = args[3];
			value2 = args[4]; //could be a hex-encoded tli address
			comment = null;
			
			//convert a tli address to IP address and port;
			//otherwise keep host and port as given and detect the host type
			
			if (proto1.equalsIgnoreCase("tli"))
				tliInfoConvert();
			else { 
				host = value1;
				port = value2;
				hostInfoType = analyseHostInfo();
			}
		}
		
		public void addComment(String s) {
			comment = s;
		}
		
		public String getHost() {
			return host;
		}
		
		public String getPort() {
			return port;
		}
		
		//--------------------test hostname(h) or IPaddress(I)
		public String getHostInfoType() {
			return hostInfoType;
		}
		
		public String analyseHostInfo() {
			if (host == null) return null;
			
			for (int i=0; i < host.length(); i++) {
				char ch = host.charAt(i);
				if (ch != '.' && (ch < '0' || ch > '9'))
					return "hostname";
			}
			return "IPaddress";
		}
		//--------------------------------
		
		//hex-to-dec transformation and ip address conversion
		public void tliInfoConvert() {
			String hexAddress = value2.substring(6, 18);
			String hex_port = hexAddress.substring(0, 4);
			String hex_ip1 = hexAddress.substring(4, 6);
			String hex_ip2 = hexAddress.substring(6, 8);
			String hex_ip3 = hexAddress.substring(8, 10);
			String hex_ip4 = hexAddress.substring(10); //use implicit length
			
			port = convertHexString(hex_port);
			
			String ip1 = convertHexString(hex_ip1);
			String ip2 = convertHexString(hex_ip2);
			String ip3 = convertHexString(hex_ip3);
			String ip4 = convertHexString(hex_ip4);
			
			host = ip1+"."+ip2+"."+ip3+"."+ip4;
			
			hostInfoType = "IPaddress";
		}
		
		/**
		 * Sums each hex digit times 16 raised to its distance from the right end. Example: "05dd"
		 * gives 13 + 13*16 + 5*256 + 0 = 1501. The int total can overflow only for strings longer
		 * than 7 digits, and tliInfoConvert passes at most 4.
		 */
		public String convertHexString(String hexString) {
			int decInt=0;
			int len = hexString.length();
			
			for(int i=len-1; i>=0; i--) {
				char ch = hexString.charAt(i);
				int digit = HexCharToInt(ch);
				
				int hPwr = 1;
				for (int j=0; j<len-i-1; j++)
					hPwr *= 16;
				
				int decDigit = digit * hPwr;
				decInt += decDigit;
			}
			
			return String.valueOf(decInt);
		}
		
		public int HexCharToInt(char hex) {
			switch(hex) {
			case '0': return 0;
			case '1': return 1;
			case '2': return 2;
			case '3': return 3;
			case '4': return 4;
			case '5': return 5;
			case '6': return 6;
			case '7': return 7;
			case '8': return 8;
			case '9': return 9;
			case 'a': return 10;
			case 'b': return 11;
			case 'c': return 12;
			case 'd': return 13;
			case 'e': return 14;
			case 'f': return 15;
			case 'A': return 10;
			case 'B': return 11;
			case 'C': return 12;
			case 'D': return 13;
			case 'E': return 14;
			case 'F': return 15;
			}
			// Any character that is not a hex digit counts as 0 instead of raising an error.
			return 0;
		}
		
		public String toString() {
			if (comment != null) return "master "+proto1+" "+proto2+" "+value1+" "+value2+" "+comment;
			else return "master "+proto1+" "+proto2+" "+value1+" "+value2;
		}	
	}
	
	private class HAFailoverEntry {
		private String value;
		private String comment;
		
		public HAFailoverEntry(String str) {
			value = str;
			comment = null;
		}
		
		public void addComment(String s) {
			comment = s;
		}
		
		public String toString() {
			if (comment != null) return "hafailover "+value+" "+comment;
			else return "hafailover "+value;
		}
	}
	
	private class SecurityMechanismEntry {
		private String value;
		private String comment;
		
		public SecurityMechanismEntry(String str) {
			value = str;
			comment = null;
		}
		
		public void addComment(String s) {
			comment = s;
		}
		
		public String toString() {
			if (comment != null) return "secmech "+value+" "+comment;
			else return "secmech "+value;
		}
	}
	
}
