package de.fernausoft.commons.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stand-in for the commons library's file-backed configuration, which no registry serves. The values
 * live in a properties file (XML when the file name ends in .xml); with synchronous set, every
 * change is written at once, else on save().
 */
public class Config extends AbstractConfig {

	private final File file;
	private final String description;
	private final Properties properties;
	private boolean synchronous;

	public Config(String filePath, String description) {
		
		this.file = new File(filePath);
		this.description = description;
		this.properties = new Properties();
		
		if(file.exists()) {
			
			try(InputStream in = new FileInputStream(file)) {
				
				if(isXml()) {
					
					properties.loadFromXML(in);
				} else {
					
					properties.load(in);
				}
			} catch(IOException e) {
				
				throw new IllegalStateException("Konfiguration " + file + " nicht lesbar", e);
			}
		}
	}

	/**
	 * The copy shares the file and the values of the original.
	 */
	protected Config(Config copyFrom) {
		
		this.file = copyFrom.file;
		this.description = copyFrom.description;
		this.properties = copyFrom.properties;
		this.synchronous = copyFrom.synchronous;
	}

	private boolean isXml() {
		
		return file.getName().toLowerCase().endsWith(".xml");
	}

	public void setSynchronous(boolean synchronous) {
		
		this.synchronous = synchronous;
	}

	@Override
	public String getProperty(String key) {
		
		return properties.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		
		String value = getProperty(key);
		
		return value == null ? defaultValue : value;
	}

	@Override
	public synchronized String setProperty(String key, String value) {
		
		Object old = value == null ? properties.remove(key) : properties.setProperty(key, value);
		
		if(synchronous) {
			
			save();
		}
		
		return (String) old;
	}

	public synchronized void save() {
		
		file.getAbsoluteFile().getParentFile().mkdirs();
		
		try(OutputStream out = new FileOutputStream(file)) {
			
			if(isXml()) {
				
				properties.storeToXML(out, description);
			} else {
				
				properties.store(out, description);
			}
		} catch(IOException e) {
			
			throw new IllegalStateException("Konfiguration " + file + " nicht schreibbar", e);
		}
	}
}
