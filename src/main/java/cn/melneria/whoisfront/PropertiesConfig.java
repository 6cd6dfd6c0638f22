/*
 * Loads settings once, at construction, from the first properties source found and serves every
 * lookup from that in-memory Properties. enabled stays false when no source could be opened or
 * loading failed.
 */
package cn.melneria.whoisfront;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropertiesConfig implements IConfig {

	private static final Log log = LogFactory.getLog(PropertiesConfig.class);
	private boolean enabled = false;

	/**
	 * Search order is /config/whois2.properties on disk, then /whois2.properties and
	 * /default_whois2.properties on the classpath. props can be used here because field
	 * initializers run before the constructor body.
	 */
	public PropertiesConfig() {
		InputStream is = null;
		try {
			File file = new File("/config/whois2.properties");
			if (file.exists()) {
				is = new FileInputStream(file);
			} else {
				is = PropertiesConfig.class
						.getResourceAsStream("/whois2.properties");
			}
			if (is == null) {
				is = PropertiesConfig.class
						.getResourceAsStream("/default_whois2.properties");
			}
			if (is != null) {
				props.load(is);
				enabled = true;
			}
		} catch (IOException e) {

		} catch (Exception e) {
			log.error("unexpected exception" + e.getMessage());
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
		}

	}

	@Override
	public boolean enabled() {
		return this.enabled;
	}

	@Override
	public int getDefaultIntIfEmpty(String name, int defaultVaule) {
		String o = (String) getSetting(name);
		if (o == null || o.length() == 0) {
			return defaultVaule;
		}
		// A non-numeric value throws NumberFormatException to the caller.
		return Integer.parseInt(o);
	}

	@Override
	public String getDefaultStringIfEmpty(String name, String defaultVaule) {
		String o = (String) getSetting(name);
		if (o == null || o.length() == 0) {
			return defaultVaule;
		}
		// Properties.load(InputStream) decodes bytes as ISO-8859-1, so taking those bytes back and
		// decoding them as GBK restores Chinese text stored in that encoding.
		try {
			return new String(o.getBytes("ISO-8859-1"), "GBK");
		} catch (UnsupportedEncodingException e) {
			return defaultVaule;
		}

	}

	@Override
	public Object getSetting(String name) {
		if (props == null) {
			throw new RuntimeException(
					"your whois2.jar can't find file default_whois2.properties...");
		}
		try {
			return props.getProperty(name);
		} catch (Exception e) {
			return null;
		}
	}

	Properties props = new Properties();

}
