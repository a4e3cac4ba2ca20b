/*
 * Parses a Sybase interfaces file into per-server SybaseInterfacesEntry objects and can add or
 * delete servers, rewrite the file, or export each server's master host and port as XML. The
 * constructor reads the file line by line: processLine splits each line into a fixed-size token
 * array by keyword, a server-name line starts a new current entry, and the following query,
 * master, hafailover and secmech lines attach to it. Entries live in a map keyed by server name,
 * and a parallel list keeps their output order. Ports of tcp query and master lines whose host
 * resolves to this machine are gathered for containPort.
 */
package com.brivanex.activation.info;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class SybaseInterfaceInfo {
	 
	private File file; 

	//store whole StringBuffer of previous lines of header comments before first SybaseInterfacesEntry
	private StringBuffer pre_comments; 
	/**
	 * Address string of this machine, compared against each resolved tcp host in storeLocalPort.
	 */
	private String localhost = null; //to help localhost check
	private String cur_entryName; //track every SybaseInterfacesEntry name for creating new one
	private SybaseInterfacesEntry cur_entry; //to track current SybaseInterfacesEntry
	
	//information components of the file	
	private HashSet ports; //store ports
	private HashMap entries; //store SybaseInterfacesEntry, indexed by its server name
	/**
	 * Decides the write and export order. A repeated server name in the file replaces the map
	 * value, but the name is added here once for each time it occurs.
	 */
	private Vector entriesOrder; //store SybaseInterfacesEntry names in order for retrieval
	
	//constructor: parses the interface file
	public SybaseInterfaceInfo (String sybIfPath) throws IOException {
		file = new File(sybIfPath);
		ports = new HashSet();
		entries = new HashMap();
		entriesOrder = new Vector();
		cur_entryName = null;
		cur_entry = null;
		
		pre_comments = new StringBuffer();
		localhost = InetAddress.getLocalHost().getHostAddress();
		
		if (file == null || !file.exists() || !file.isFile() || !file.canRead()) {
			System.err.println("Failed to access the specified Sybase interfaces file.");
			throw new IOException("Failed to access the specified Sybase interfaces file: " + sybIfPath);
		}
		FileInputStream in = new FileInputStream(file);
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		
		String line = null;
		while((line=br.readLine()) != null) {
			line = line.trim();
			if (line.length()==0) continue;
			
			String[] tokens = processLine(line);
			if (tokens == null) continue;
			
			if (tokens[0].equals("query")) {
				// A sub-entry line that comes before any server name is dropped, because there is
				// no entry to attach it to.
				if (cur_entry == null) continue;
				cur_entry.setQueryEntry(tokens);
				if (tokens[5]!=null) cur_entry.setQueryEntryComment(tokens[5]);
				// Only query and master lines are checked for a local port; hafailover and secmech
				// carry no host.
				storeLocalPort(tokens); //also store port number
			} 
			else if (tokens[0].equals("master")) {
				if (cur_entry == null) continue;
				cur_entry.setMasterEntry(tokens);
				if (tokens[5]!=null) cur_entry.setMasterEntryComment(tokens[5]);
				storeLocalPort(tokens);
			} 
			else if (tokens[0].equals("hafailover")) {
				if (cur_entry == null) continue;
				cur_entry.setHAFailoverEntry(tokens[1]);
				if (tokens[2]!=null) cur_entry.setHAFailoverEntryComment(tokens[2]);
			} 
			else if (tokens[0].equals("secmech")) {
				if (cur_entry == null) continue;
				cur_entry.setSecurityMechanismEntry(tokens[1]);
				if (tokens[2]!=null) cur_entry.setSecurityMechanismEntryComment(tokens[2]);
			} 
			else if (tokens[0].startsWith("#")) {
				// A comment line is kept whole and belongs to the most recent server entry, or
				// goes to the header when no entry exists yet.
				if (cur_entry == null) pre_comments.append(tokens[0]+"\n");
				else cur_entry.addComments(tokens[0]);
			} 
			else {
				//store previous Entry, if it exists
				if (cur_entry != null) {
					// A new server name closes the previous entry, so an entry is stored only once
					// its next sibling or the end of the file is reached.
					entries.put(cur_entryName, cur_entry);
					entriesOrder.add(cur_entryName);
				}
				 
				//then store the new Entry name
				cur_entryName = tokens[0];
				cur_entry = new SybaseInterfacesEntry(cur_entryName); //initialization
				
				if (tokens[1]!=null) cur_entry.setEntryComment(tokens[1]);
			}
		} //while
		br.close();
		
		//after finished with the last line, update current Entry data
		if (cur_entry != null) {
			entries.put(cur_entryName, cur_entry);
			entriesOrder.add(cur_entryName);
		}
	}
	
	/**
	 * The first token picks the array size: 6 for query/master (keyword, four fields, comment), 3
	 * for hafailover/secmech, 2 for a server name (name, comment), 1 for a comment line. Slots not
	 * filled stay null. The last slot takes the rest of the line, read with only line-break
	 * delimiters so that spaces stay inside it. Example: "query tcp ether dbhost 5000 note" gives
	 * {"query","tcp","ether","dbhost","5000"," note"}.
	 */
	private String[] processLine(String line) {
		StringTokenizer tokenizer = new StringTokenizer(line);
		String[] ret = null;
		
		try {
			String first_token = tokenizer.nextToken();
			
			int expected;
			if (first_token.equals("query") || first_token.equals("master")) {
				expected = 6;
			} else if (first_token.equals("hafailover") || first_token.equals("secmech")) {
				expected = 3;
			} else if (first_token.startsWith("#")) {
				expected = 1;
			} else
				expected = 2;
				
			ret = new String[expected];		
			ret[0] = first_token;
			
			if (expected > 1) {
				ret[expected-1] = null;
			} else 
				ret[0] = line;
			
			for(int i=1; tokenizer.hasMoreTokens() && i<expected; i++) {
				if (i<expected-1) {
					ret[i] = tokenizer.nextToken();
					// A middle field containing '#' makes the whole line ignored, not just that
					// token.
					if (ret[i].indexOf("#")!= -1) return null; //special case: neglect any line with '#'
				}
				else ret[i] = tokenizer.nextToken("\n\r\f"); //the rest part is the comment
			}
		} catch (NoSuchElementException e) {
			// Returning null makes the constructor skip the line.
			return null;
		}
		
		return ret;
	}
	
	//store only ports of local accessing, for 'tcp' entries only
	private void storeLocalPort(String[] tokens) {
		if (tokens == null) return;
		// Uses positions 1, 3 and 4 of a query/master token array: protocol, host and port. A host
		// that cannot be resolved is skipped silently.
		if (tokens[1].equals("tcp")) {
			try {
				InetAddress inet_address = InetAddress.getByName(tokens[3]);
				if (inet_address.getHostAddress().equals(localhost))
					ports.add(tokens[4]);
			} catch (UnknownHostException e) {}	
		}
	}
	
	public boolean containPort(int port) {
		return containPort(""+port);
	}
	
	public boolean containPort(String port) {
		return ports != null && ports.contains(port);
	}
	
	public boolean containServer(String server) {
		return server!=null && entries.containsKey(server);
	}
	
	/**
	 * Builds both master and query lines as "tcp ether Hostname port" with no comments. A new
	 * server goes to the front of the output order, while an existing one keeps its position and
	 * has its entry replaced.
	 */
	public void addServerEntry(String server, String Hostname, String port) {
		//server and port must be initialized
		if (server == null || port == null) return;
		
		SybaseInterfacesEntry new_entry = new SybaseInterfacesEntry(server); //no comments
		
		//based on input, set up query and master entries accordingly
		String[] tokens = {"master", "tcp", "ether", Hostname, port}; //master
		new_entry.setMasterEntry(tokens);	
		// MasterEntry has already copied fields 1 to 4, so reusing the same array for the query
		// line does not change the master data.
		tokens[0] = "query";
		storeLocalPort(tokens);
		new_entry.setQueryEntry(tokens);
		
		if (!(entries.containsKey(server))) 
			entriesOrder.add(0, server);
		entries.put(server, new_entry);
	}
	
	public void deleteServerEntry(String server) {
		// Clears the entry's fields and removes it from entries and entriesOrder.
		if (server == null) return;
		SybaseInterfacesEntry entry = (SybaseInterfacesEntry)entries.get(server);
		if (entry == null) return;
		// Clearing the fields first also empties the entry for any other holder of the same
		// object.
		entry.deleteEntry();
		entries.remove(server);
		entriesOrder.remove(server);
	}
	
	//update file
	public void update() throws IOException {
		// Overwrites the file that was parsed, using the current in-memory entries.
		if (file != null) writeToFile(file.getPath(), false);
	}
	
	public void writeToFile(String out_filename, boolean append) throws IOException {
		if (out_filename == null) return;
		File newfile = new File(out_filename);
		FileOutputStream out = new FileOutputStream(newfile.getPath(), append);
		PrintWriter pw = new PrintWriter(new BufferedOutputStream(out), true);
		// In append mode a blank line separates the new text from the existing content.
		if (append) pw.println("");
		
		// Each header comment already ends in a newline, so println leaves one blank line before
		// the first entry.
		if (pre_comments.length()>0) pw.println(pre_comments.toString());
		SybaseInterfacesEntry tmp_entry = null;
		
		for (int i=0; i<entriesOrder.size(); i++) {
			String key = (String)entriesOrder.get(i);
			tmp_entry = (SybaseInterfacesEntry)entries.get(key);
			pw.print(tmp_entry.toString());
		}
		pw.flush();
		pw.close();	
		// PrintWriter does not throw on write errors, so its error flag is checked once everything
		// has been written and closed.
		if (pw.checkError()) throw new IOException("Failed to write " + newfile.getPath());
		out.flush();
		out.close();
	}
	
	public void exportToFileInXML(String out_filename, boolean append) throws IOException {
		FileOutputStream out = null;
		// A null file name sends the XML to standard output instead of a file.
		if (out_filename == null) out = new FileOutputStream(FileDescriptor.out);
		else {
			File newfile = new File(out_filename);
			out = new FileOutputStream(newfile.getPath(), append);
		}
		
		PrintWriter pw = new PrintWriter(new BufferedOutputStream(out), true);
		if (append) pw.println("");
	
		pw.println("<SYBASE_IF>");
		SybaseInterfacesEntry tmp_entry = null;
		
		for (int i=0; i<entriesOrder.size(); i++) {
			String key = (String)entriesOrder.get(i);
			tmp_entry = (SybaseInterfacesEntry)entries.get(key);
			// An entry without a master line returns null for all three values, and PrintWriter
			// prints those as the text "null".
			String masterHostInfoType = tmp_entry.getMasterHostInfoType(); //the file only provided information like this...
			String masterHost = tmp_entry.getMasterHost(); //if masterHostInfoType equals "hostname", this is 'server'
			String masterPort = tmp_entry.getMasterPort(); //must be numeric string
			
			pw.println("<ENTRY>");
			pw.print("\t<SERVER>"); pw.print(key); pw.print("</SERVER>\n");
			pw.print("\t<HOST_INFO_TYPE>"); pw.print(masterHostInfoType); pw.print("</HOST_INFO_TYPE>\n");
			pw.print("\t<HOST>"); pw.print(masterHost); pw.print("</HOST>\n");
			pw.print("\t<PORT>"); pw.print(masterPort); pw.print("</PORT>\n");
			pw.println("</ENTRY>");
		}
		pw.println("</SYBASE_IF>\n");
		
		pw.flush();
		pw.close();	
		if (pw.checkError()) throw new IOException("Failed to write the XML output");
		out.flush();
		out.close();
	}
	
	public void printPorts() {
		Iterator it = ports.iterator();
		while(it.hasNext()) {
			System.out.println(it.next()+"");
		}
	}
	
	public static void displayHelp() {
		System.out.println("Usage:");
		System.out.println("\tjava com.brivanex.activation.info.SybaseInterfaceInfo SybaseIfFile [outXMLFile].");
		System.out.println("where: ");
		System.out.println("  1. SybaseIfFile is the Sybase's interfaces file path,");
		System.out.println("   which is usually your $SYBASE/interfaces file path");
		System.out.println("  2. Optional outXMLFile is a path of output .xml file,");
		System.out.println("   that lists host and port of all servers defined in");
		System.out.println("   the interfaces file, with a format similar to output");
		System.out.println("   of DumpDB_config.xsl style sheet in export_tool.sh");
		System.out.println("  3. If outXMLFile not designated, stdout is defaulted.");
		System.out.println("");
	}
	
	/**
	 * Exit status is 2 for a missing argument, 1 for any failure while parsing or exporting, and 0
	 * on success.
	 */
	public static void main(String[] args) {
		String outXML = null;
		if (args.length < 1) {
			System.err.println("\nSybaseInterfaceInfo: Incorrect command line format.\n");
			displayHelp();
			System.exit(2);
		}
		if (args.length >= 2) {
			outXML = args[1];
		}
		
		try {
			SybaseInterfaceInfo sybifc = new SybaseInterfaceInfo(args[0]);
			sybifc.exportToFileInXML(outXML, false);
		} catch (Exception e) {
			System.err.println(e);
			e.printStackTrace();
			System.exit(1);
		}		
		
		System.exit(0);
	}

}
