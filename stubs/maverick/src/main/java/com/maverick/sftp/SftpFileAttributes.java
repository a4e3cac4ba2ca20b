package com.maverick.sftp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.sshd.sftp.client.SftpClient.Attributes;

/**
 * Stand-in for the Maverick SFTP API's file attributes, over the attributes of Apache MINA
 * sshd's SFTP client. Times are seconds since the epoch.
 */
public class SftpFileAttributes {
	private static final int S_IFMT = 0170000;

	private final Attributes attrs;

	public SftpFileAttributes(Attributes attrs) {
		this.attrs = attrs;
	}

	public Long getModifiedTime() {
		return attrs.getModifyTime() == null ? 0L : attrs.getModifyTime().toMillis() / 1000;
	}

	public Long getAccessedTime() {
		return attrs.getAccessTime() == null ? 0L : attrs.getAccessTime().toMillis() / 1000;
	}

	public Long getPermissions() {
		return (long) attrs.getPermissions();
	}

	public Long getSize() {
		return attrs.getSize();
	}

	public Long getGID() {
		return (long) attrs.getGroupId();
	}

	public Long getUID() {
		return (long) attrs.getUserId();
	}

	/** The permissions as "ls -l" shows them, e.g. "-rw-r--r--". */
	public String getPermissionsString() {
		StringBuffer s = new StringBuffer(isDirectory() ? "d" : isLink() ? "l" : "-");
		for (int shift = 6; shift >= 0; shift -= 3) {
			int p = attrs.getPermissions() >> shift;
			s.append((p & 4) != 0 ? 'r' : '-').append((p & 2) != 0 ? 'w' : '-').append((p & 1) != 0 ? 'x' : '-');
		}
		return s.toString();
	}

	/** The permission bits as four octal digits, e.g. "0644". */
	public String getMaskString() {
		return String.format("%04o", attrs.getPermissions() & 07777);
	}

	private boolean isType(int type) {
		return (attrs.getPermissions() & S_IFMT) == type;
	}

	public boolean isBlock() { return isType(0060000); }
	public boolean isCharacter() { return isType(0020000); }
	public boolean isDirectory() { return isType(0040000); }
	public boolean isFifo() { return isType(0010000); }
	public boolean isFile() { return isType(0100000); }
	public boolean isLink() { return isType(0120000); }
	public boolean isSocket() { return isType(0140000); }

	/** The attributes in the SFTP version 3 wire form: flags, size, uid/gid, permissions, times. */
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0x1 | 0x2 | 0x4 | 0x8);
		out.writeLong(getSize());
		out.writeInt(getUID().intValue());
		out.writeInt(getGID().intValue());
		out.writeInt(getPermissions().intValue());
		out.writeInt(getAccessedTime().intValue());
		out.writeInt(getModifiedTime().intValue());
		return bytes.toByteArray();
	}
}
