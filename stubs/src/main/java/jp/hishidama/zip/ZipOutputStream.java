package jp.hishidama.zip;

import java.io.IOException;
import java.io.OutputStream;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Stand-in for hishidama's password-capable ZipOutputStream (jp.hishidama.zip): writes through
 * zip4j 1.3.3, entries deflated and, once setPassword was called, encrypted with standard
 * (ZipCrypto) encryption, so zip4j's ZipFile opens the archive with the same password.
 * The name encoding is not used (zip4j's default is kept; the callers' names are ASCII).
 */
public class ZipOutputStream {
	private final net.lingala.zip4j.io.ZipOutputStream out;
	private char[] password;
	private boolean entryOpen;

	public ZipOutputStream(OutputStream os, String encoding) {
		out = new net.lingala.zip4j.io.ZipOutputStream(os);
	}

	/** Each byte becomes one char, so ZipCrypto's keys see exactly these bytes. */
	public void setPassword(byte[] pass) {
		password = new char[pass.length];
		for (int i = 0; i < pass.length; i++) {
			password[i] = (char) (pass[i] & 0xff);
		}
	}

	public void putNextEntry(ZipEntry entry) throws IOException {
		ZipParameters params = new ZipParameters();
		params.setSourceExternalStream(true);
		params.setFileNameInZip(entry.getName());
		params.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
		if (password != null) {
			params.setEncryptFiles(true);
			params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
			params.setPassword(password);
		}
		try {
			closeEntry();
			out.putNextEntry(null, params);
			entryOpen = true;
		} catch (ZipException e) {
			throw new IOException(e);
		}
	}

	public void write(byte[] b) throws IOException {
		out.write(b);
	}

	public void finish() throws IOException {
		try {
			closeEntry();
			out.finish();
		} catch (ZipException e) {
			throw new IOException(e);
		}
	}

	public void close() throws IOException {
		out.close();
	}

	private void closeEntry() throws IOException, ZipException {
		if (entryOpen) {
			out.closeEntry();
			entryOpen = false;
		}
	}
}
