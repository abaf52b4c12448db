package jp.hishidama.zip;

/**
 * Stand-in for hishidama's zip library entry (jp.hishidama.zip.ZipEntry): only the entry name,
 * which {@link ZipOutputStream} hands on to zip4j.
 */
public class ZipEntry {
	private final String name;

	public ZipEntry(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
