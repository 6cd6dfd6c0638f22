/*
 * Reads settings from the JNDI environment under java:comp/env/. If no InitialContext can be
 * created, every lookup returns null and the config stays disabled.
 */
package cn.melneria.whoisfront;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class WebConfig implements IConfig {

	private static final String ENV_NAME_PREFIX = "java:comp/env/";
	InitialContext ic;
	private boolean enabled = false;

	public WebConfig() {
		try {
			ic = new InitialContext();
			this.enabled = checkEnabled();
		} catch (NamingException e) {
			ic = null;
		}
	}

	/**
	 * Returns true only when both required entries resolve; the constructor calls it after ic is
	 * set.
	 */
	public boolean checkEnabled() {
		Object genMessageFileName = getSetting("Gen_Message_File_Name");
		Object backEndServerFile = getSetting("BACK_END_SERVER_DISTRIBUTE_FILE");
		return genMessageFileName != null && backEndServerFile != null;
	}

	@Override
	public int getDefaultIntIfEmpty(String name, int defaultVaule) {
		Object o = getSetting(name);
		if (o == null)
			return defaultVaule;
		// The entry must be bound as an Integer; any other type raises ClassCastException.
		return (Integer) o;
	}

	@Override
	public String getDefaultStringIfEmpty(String name, String defaultVaule) {
		String o = (String) getSetting(name);
		if (o == null || o.length() == 0)
			return defaultVaule;
		return o;
	}

	@Override
	public Object getSetting(String name) {
		if (ic == null)
			return null;
		try {
			return ic.lookup(ENV_NAME_PREFIX + name);
		} catch (NamingException e) {
			return null;
		}
	}

	@Override
	public boolean enabled() {
		return this.enabled;
	}

}
