package de.pridanex.services.dmsupdates.types;

/**
 * Ein installiertes DMS-Update; wird im DMSUpdateEvent an die Listener weitergereicht.
 */
public class DMSUpdate {
}
