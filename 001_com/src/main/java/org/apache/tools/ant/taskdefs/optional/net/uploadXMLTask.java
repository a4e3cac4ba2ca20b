package org.apache.tools.ant.taskdefs.optional.net;

import com.brivanex.activation.info.EnvProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

import java.util.Base64;

public class uploadXMLTask extends Task {

	private String url;

	private String xmlFileName;

	private String user;

	private String password;

	public static final int TRANSFER_BUF = 50 * 1024;

	private boolean failOnError;

	public void execute() throws BuildException {
		try {
			File theXMLFile = new File(getXmlFileName());

			uploadXML(theXMLFile);
		} catch (Exception e) {
			if (getFailOnError()) {
				e.printStackTrace();
				throw new BuildException("Error! " + e.getMessage(), e);
			} else
				log("Warning! " + e, Project.MSG_WARN);
		}
	}

	private void uploadXML(File xmlfile) throws IOException {
		
		// Check if xml file exists
		if (!xmlfile.exists())
			throw new IOException("XML file " + xmlfile.getName()
					+ " does not exist");

		// Check if xml file is readable
		if (!xmlfile.canRead())
			throw new IOException("XML file " + xmlfile.getName()
					+ " does not have read permission");

		FileInputStream fis = new FileInputStream(xmlfile);

		byte[] bis;
		try {
			bis = getContent(fis);
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
			}
		}
		
		// This should exist if this method finishes successfully.
		URL uploadURL = null;

		// Upload the file

		try {
			URL servlet_url = null;
			// Get the file upload servlet from this URL
			// check that the URL is not null
			if (url == null) {
				throw new IOException(
						"Cannot upload XML file due to a null URL.");
			}
			String tmpUrl = null;
			int indx = url.indexOf(",");
			// Because this task may be run in a cluster, we just
			// need to choose one machine to which the XML file
			// will be uploaded. We dont need to upload the same
			// XML file to all the machines in the cluster
			if (indx != -1)
				tmpUrl = url.substring(0, indx);

			else
				tmpUrl = url;

			servlet_url = new URL("https://" + tmpUrl + "/"
					+ EnvProperties.getProperty("ENV_ID") + "/sadtConsole"
					+ "/ApplUploadServlet?" + "application=" + "SADT" + // application
					"&filename=" + xmlfile.getName());

			// Get the encoded username:password as httpheader
			String userPassword = user + ":" + password;

			String encoding = Base64.getEncoder()
					.encodeToString(userPassword.getBytes());

			HttpURLConnection uc = (HttpURLConnection) servlet_url
					.openConnection();

			// Set options
			uc.setDoInput(true);
			uc.setDoOutput(true);
			uc.setUseCaches(false);
			uc.setDefaultUseCaches(false);
			uc.setAllowUserInteraction(false);

			// Configure request
			uc.setRequestProperty("Content-Type", "application/octet-stream");
			uc.setRequestProperty("Content-Length", bis.length + "");
			// Send user/password
			uc.setRequestProperty("Authorization", "Basic " + encoding);

			uc.setRequestMethod("PUT");

			// Send data
			OutputStream os = uc.getOutputStream();

			try {
				os.write(bis);

				os.flush();
			} finally {
				os.close();
			}

			// Read the URL link for the uploaded XML file
			InputStream is = uc.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(is));

			try {
				String file_url = br.readLine();
				uploadURL = new URL(file_url);
			} catch (MalformedURLException e) {
				throw new IOException(
						"Failed to create a URL for the uploaded XML file.");
			} finally {
				is.close();
			}
		} catch (Exception e) {
			throw new IOException(e.toString());
		}

		// Check if we were successful.
		if (uploadURL == null) {
			throw new IOException(
					"Just created a null URL for the uploaded XML file.");
		}

	}

	private static byte[] getContent(InputStream is) throws IOException {
		byte[] b = null;

		if (is == null)
			return null;
		try {
			b = new byte[TRANSFER_BUF];
			int total = 0;
			int len = 0;
			while ((len = is.read(b, total, b.length - total)) != -1) {
				total += len;
				if (total >= b.length) {
					byte[] tmp = new byte[total * 2];
					System.arraycopy(b, 0, tmp, 0, total);
					b = tmp;
				}
			}
			if (total != b.length) {
				byte[] tmp = new byte[total];
				System.arraycopy(b, 0, tmp, 0, total);
				b = tmp;
			}
		} catch (IOException e) {
			throw e;
		}

		return b;
	}

	public String getXmlFileName() {
		return this.xmlFileName;
	}

	public void setXmlFileName(String s) {
		this.xmlFileName = s;
	}

	public String getUser() {
		return this.user;
	}

	public void setUser(String s) {
		this.user = s;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String s) {
		this.password = s;
	}

	public String getURL() {
		return this.url;
	}

	public void setURL(String s) {
		this.url = s;
	}

	public void setFailOnError(boolean failOnError) {
		this.failOnError = failOnError;
	}

	protected boolean getFailOnError() {
		return failOnError;
	}
}
