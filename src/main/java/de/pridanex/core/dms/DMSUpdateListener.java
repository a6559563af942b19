package de.pridanex.core.dms;

import de.pridanex.api.plugin.Version;
import de.pridanex.services.dmsupdates.types.DMSUpdate;

public interface DMSUpdateListener {
	
	/**
	 * One event is built per installed update. Its fields are set only by the constructor, there
	 * are no setters, and values are stored exactly as given, null included.
	 */
	public static class DMSUpdateEvent {

		private DMSUpdate dmsUpdate;
		
		private Version previousVersion;
		
		private Version newVersion;
		
		public DMSUpdateEvent(DMSUpdate dmsUpdate, Version previousVersion, Version newVersion) {
			this.dmsUpdate = dmsUpdate;
			this.previousVersion = previousVersion;
			this.newVersion = newVersion;
		}
		
		public DMSUpdate getDmsUpdate() {
			return dmsUpdate;
		}

		public Version getPreviousVersion() {
			return previousVersion;
		}
		
		public Version getNewVersion() {
			return newVersion;
		}
		
	}

	/**
	 * Diese Funktion wird gerufen nachdem erfolgreich ein Update von einer Version zu einer anderen DMS Version durchgeführt wurde
	 * 
	 * @param e
	 */
	public void dmsUpdateInstalled(DMSUpdateEvent e);
	
}
