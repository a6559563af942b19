package de.pridanex.core.spool;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;

import de.pridanex.api.spool.MetaData;

/**
 * Name and id counter of a spooler, kept serialized in the file "spooler.meta" of its directory.
 */
public class MetaDataImpl implements MetaData, Serializable {

	private static final long serialVersionUID = 1L;

	private static final String FILENAME = "spooler.meta";

	private final String spoolerName;

	private long nextId;

	private transient Path file;

	private MetaDataImpl(String spoolerName) {
		
		this.spoolerName = spoolerName;
	}

	/**
	 * @return null when the directory holds no metadata yet
	 */
	public static MetaDataImpl loadMetaData(Path spoolerPath) throws IOException, ClassNotFoundException {
		
		Path file = spoolerPath.resolve(FILENAME);
		
		if(!Files.exists(file)) {
			
			return null;
		}
		
		try(ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file))) {
			
			MetaDataImpl metaData = (MetaDataImpl) in.readObject();
			metaData.file = file;
			return metaData;
		}
	}

	public static MetaDataImpl createNewMetaData(Path spoolerPath, String spoolerName) throws IOException {
		
		MetaDataImpl metaData = new MetaDataImpl(spoolerName);
		metaData.file = spoolerPath.resolve(FILENAME);
		metaData.save();
		return metaData;
	}

	@Override
	public String getSpoolerName() {
		
		return spoolerName;
	}

	/**
	 * Takes the next entity id and stores the counter before handing it out.
	 */
	public synchronized long requestNextId() throws IOException {
		
		long id = nextId++;
		save();
		return id;
	}

	private void save() throws IOException {
		
		try(ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file))) {
			
			out.writeObject(this);
		}
	}
}
