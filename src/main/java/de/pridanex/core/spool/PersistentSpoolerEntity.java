/*
 * Stores each spooler entry as one serialized object file in the spooler directory, named by its
 * id plus .entity. CreateEntity writes a new entry, updateLastTry rewrites it with the time and
 * text of a failed try, DeleteEntity removes its file, and RestoreEntities reads every entry file
 * back in id order. The file reference is transient, so it is set again after each read.
 */
package de.pridanex.core.spool;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import de.pridanex.api.spool.ProcessingException;
import de.pridanex.api.spool.SpoolerEntity;

/**
 * A spooler entry, kept serialized in the file "&lt;id&gt;.entity" of the spooler directory.
 */
public class PersistentSpoolerEntity implements SpoolerEntity, Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(PersistentSpoolerEntity.class);

	private static final String SUFFIX = ".entity";

	private final long id;

	private final Object data;

	/**
	 * Set at construction and serialized with the entry, so a restored entry keeps its original
	 * enqueue time.
	 */
	private final Date enqueueDate = new Date();

	private Date lastTry;

	private String lastError;

	private transient File file;

	private PersistentSpoolerEntity(long id, Object data, File file) {
		
		this.id = id;
		this.data = data;
		this.file = file;
	}

	/**
	 * @return the stored entities in the order of their ids (FIFO)
	 */
	public static List<PersistentSpoolerEntity> RestoreEntities(File dir) throws IOException, ClassNotFoundException {
		
		List<PersistentSpoolerEntity> entities = new ArrayList<>();
		// Only names ending in .entity are read, so other files in the directory are skipped.
		File[] files = dir.listFiles((d, name) -> name.endsWith(SUFFIX));
		
		// listFiles returns null when the directory cannot be listed.
		if(files == null) {
			
			throw new IOException("Verzeichnis nicht lesbar: " + dir);
		}
		
		for(File file : files) {
			
			// A file that cannot be read or deserialized ends the restore with its exception; no
			// partial list is returned.
			try(ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file.toPath()))) {
				
				PersistentSpoolerEntity entity = (PersistentSpoolerEntity) in.readObject();
				entity.file = file;
				entities.add(entity);
			}
		}
		
		// listFiles gives no set order, so sorting by id restores the order the ids were handed
		// out, e.g. 10, 2, 7 become 2, 7, 10.
		entities.sort(Comparator.comparingLong(e -> e.id));
		return entities;
	}

	public static PersistentSpoolerEntity CreateEntity(File dir, long id, Object data) throws IOException {
		
		// The id becomes the file name, e.g. id 7 gives 7.entity; an existing file with that name
		// is overwritten.
		PersistentSpoolerEntity entity = new PersistentSpoolerEntity(id, data, new File(dir, id + SUFFIX));
		entity.save();
		return entity;
	}

	public static void DeleteEntity(PersistentSpoolerEntity entity) {
		
		// A failed delete is only logged, so the file stays and comes back on the next restore.
		if(!entity.file.delete()) {
			
			logger.error("Konnte die Spooler-Datei nicht löschen: " + entity.file);
		}
	}

	/**
	 * Records the failed try in the stored entity.
	 */
	public void updateLastTry(ProcessingException e) throws IOException {
		
		lastTry = new Date();
		lastError = e.toString();
		save();
	}

	@Override
	public Object getData() {
		
		return data;
	}

	@Override
	public Date getEnqueueDate() {
		
		return enqueueDate;
	}

	private void save() throws IOException {
		
		try(ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file.toPath()))) {
			
			out.writeObject(this);
		}
	}
}
