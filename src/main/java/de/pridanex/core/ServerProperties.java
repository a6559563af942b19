/*
 * Supplies server configuration values from server.xml in the repository directory, looked up in
 * layers: a JVM system property or environment variable named "pridanex." plus the key wins, then
 * the stored value, then a built-in default collected by reflection from the Environment
 * constants. derivateServerSettings builds per-company instances through the private copy
 * constructor, and these replace "{company}" in every key they read or write. The class also
 * resolves directories below the repository and base directories, plus a per-user data directory.
 */
package de.pridanex.core;

import de.pridanex.core.statics.Environment;
import de.fernausoft.commons.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ServerProperties extends LocalConfig implements Environment {

	/**
	 * Maps a configuration key to its built-in default; filled once when the class is initialised
	 * and only read afterwards.
	 */
	private static final Map<String, String> defaultValues = new HashMap<String, String>();
	static {
		
		for(Field field : Environment.class.getFields()) {
			
			// Each static public field of Environment that is not itself a default is paired with
			// a sibling named "__DEFAULT__" plus its name; e.g. a field X holding "a.b" next to
			// __DEFAULT__X holding "5" yields the entry "a.b" -> "5".
			if(Modifier.isStatic(field.getModifiers()) && !field.getName().startsWith("__DEFAULT__")) {
				
				try {
					
					Field defaultValue = Environment.class.getField("__DEFAULT__" + field.getName());
					
					// Both values are cast to String, and the argument to get is ignored for
					// static fields; a missing sibling or a non-String value throws, which the
					// catch below swallows, so that key just gets no default.
					defaultValues.put((String) field.get(Environment.class), (String) defaultValue.get(Environment.class));
					
				} catch(Exception e) {
					
					// Fehler ignorieren. Z.B. fehlende Field bedeutet, dass es keinen
					// Default-Wert gibt, der dem Key mit dem Suffix des Feldes entspricht
				}
			}
		}
	}
	
	private ServerContext serverContext;
	/**
	 * Set only through setProxy; the copy constructor does not carry it over, so a derived
	 * instance starts with null.
	 */
	private Proxy proxy;
	
	/**
	 * Ist diese Konfiguration für eine Firma abgeleitet, so enthält diese Variable
	 * deren CompanyID (>= 0), sonst -1.
	 * Der Platzhalter {company} in Keys wird dann durch die CompanyID ersetzt.
	 */
	private int company = -1;
	
	public ServerProperties(ServerContext serverContext) {
		
		// The config file is the absolute repository path, the platform separator, then
		// "server.xml".
		super(serverContext.getRepositoryDir().getAbsolutePath() + File.separatorChar + "server.xml", "Server Konfiguration");
	
		this.serverContext = serverContext;
		
		setSynchronous(true);
	}
	
	/**
	 * Used only by derivateServerSettings; company stays -1 here and is set by the caller
	 * afterwards.
	 */
	private ServerProperties(ServerProperties copyFrom) {
		
		super(copyFrom);
		
		this.serverContext = copyFrom.serverContext;
		
		setSynchronous(true);
	}
	
	/**
	 * Leitet Einstellungen für die übergebene Firma ab
	 * 
	 * @param company CompanyID; bei negativem Wert werden die Server-Einstellungen geliefert
	 * @return Einstellungen
	 */
	public ServerProperties derivateServerSettings(int company) {
		
		if(company < 0) {
			
			// A negative id returns the server context's instance rather than this, so even a
			// derived instance hands back the server-wide settings.
			return serverContext.getServerProperties();
		}
		
		ServerProperties organisationSettings = new ServerProperties(this);
		
		organisationSettings.company = company;
		
		return organisationSettings;
	}
	
	@Override
	public String getProperty(String key) {
		
		if(company >= 0) {
			
			// replace swaps every occurrence; with company 7 the key "mail.{company}.host" becomes
			// "mail.7.host".
			key = key.replace("{company}", "" + company);
		}
		
		// Lookup order is override, then the stored value, then the built-in default; the first
		// non-null wins.
		String value = getOverrideValue(key);
		
		if(value == null) {
			
			value = super.getProperty(key);
		}
			
		if(value == null) {
			
			value = getDefaultValue(key);
		}
		 
		return value;
	}
	
	@Override
	public String getProperty(String key, String defaultValue) {
		
		if(company >= 0) {
			
			key = key.replace("{company}", "" + company);
		}
		
		String value = getOverrideValue(key);
		
		if(value == null) {
			
			// The one-argument overload repeats the override, stored and default lookups on the
			// already substituted key, so the caller's defaultValue is used only when all of them
			// give null.
			value = getProperty(key);
		}
		
		if(value == null) {
			
			value = getDefaultValue(key);
		}
		
		if(value == null) {
			
			value = defaultValue;
		}
		
		return value;
	}
	
	@Override
	public synchronized String setProperty(String key, String value) {
		
		if(company >= 0) {
			
			key = key.replace("{company}", "" + company);
		}
			
		// Writes land under the substituted key, so a derived instance stores values per company.
		return super.setProperty(key, value);
	}
	
	private String getOverrideValue(String key) {
		
		// For key "x.y" the system property "pridanex.x.y" is checked first, then an environment
		// variable with the same name.
		String value = System.getProperty("pridanex." + key);
		
		if(value == null) {
			
			value = System.getenv("pridanex." + key);
		}
		
		return value;
	}
	
	private String getDefaultValue(String key) {
		
		return defaultValues.get(key);
	}
	
	public File getPluginsPath() {
		
		return new File(serverContext.getRepositoryDir(), "plugins");
	}
	
	public File getServicesPath() {
		
		return new File(serverContext.getRepositoryDir(), "services");
	}
	
	public File getServerWorkPath() {
		
		return new File(getWorkPath(), "de.pridanex.core");
	}
	
	public File getWorkPath() {
		
		return new File(serverContext.getRepositoryDir(), "work");
	}
	
	public File getCoreWorkPath() {
		
		// Created on demand with mkdir, which only creates the last level and needs the work
		// directory to exist already.
		File file = new File(getWorkPath(), "de.pridanex.core");
		
		if(!file.exists()) {
			
			file.mkdir();
		}
		
		return file;
	}
	
	public File getTmpPath() {
		
		return serverContext.getTmpDir();
	}
	
	public File getWebappPath() {
		
		return new File(serverContext.getRepositoryDir(), "webapp");
	}
	
	public File getSpoolPath() {
		
		return new File(serverContext.getRepositoryDir(), "spool");
	}
	
	/**
	 * On Windows the path is built from %ProgramData% plus two fixed folders, elsewhere from a
	 * single folder in $HOME; an unset or empty variable throws a RuntimeException, and missing
	 * directories are created, with an IOException wrapped in a RuntimeException.
	 */
	public Path getDataPath() {
		
		Path basePath = null;
		
		if(Utils.isWindowsOS()) {
			
			String base = System.getenv("ProgramData");
			
			if(base == null || "".equals(base)) {

				throw new RuntimeException("Die Umgebungsvariable %ProgramData% ist nicht gesetzt");
			}
			
			basePath = Paths.get(base).resolve("Musterfirma AG").resolve("kfz3000");
			
		} else {
			
			String base = System.getenv("HOME");
			
			if(base == null || "".equals(base)) {

				throw new RuntimeException("Die Umgebungsvariable $HOME ist nicht gesetzt");
			}
			
			basePath = Paths.get(base).resolve("kfz3000".toLowerCase());
		}
		
		if(!Files.exists(basePath)) {
			
			try {
				
				Files.createDirectories(basePath);
				
			} catch(IOException e) {
				
				throw new RuntimeException("Fehler bei der Erstellung des DataPths", e);
			}
		}

		return basePath;
	}
	
	public File getMailSpoolPath() {
		
		return new File(getSpoolPath(), "mail");
	}
	
	public File getRepositoryPath() {
		
		return serverContext.getRepositoryDir();
	}
	
	public File getBasePath() {
		
		return serverContext.getBaseDir();
	}
	
	/**
	 * Prüft, ob globales oder Core-Debugging konfiguriert ist
	 * 
	 * @return globales oder module-level debug gesetzt?
	 */
	public boolean isDebugging() {
		
		// True when either flag is set in the server config held by the context.
		return serverContext.getServerConfig().getBoolean("debugging.global") || serverContext.getServerConfig().getBoolean("debugging.core"); 
	}

	/**
	 * @return the proxy
	 */
	public Proxy getProxy() {
		
		return proxy;
	}

	/**
	 * @param proxy the proxy to set
	 */
	public void setProxy(Proxy proxy) {
		
		this.proxy = proxy;
	}
}
