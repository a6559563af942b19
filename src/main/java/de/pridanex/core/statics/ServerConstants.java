/*
 * Fixed version constants for the server, API and DMS, plus non-final build numbers; implementing
 * GlobalConstants exposes those constants through this class.
 */
package de.pridanex.core.statics;

import de.pridanex.api.plugin.Version;
import de.kfz3000plus.shared.GlobalConstants;

public class ServerConstants implements GlobalConstants {

    public static final Version VERSION = Version.parseString("2.7.0");
    /**
     * Not final, unlike VERSION; starts at 0.
     */
    public static int BUILD = 0;
    public static final int
            ServerPropertiesUpgradeVersion = 13,
            ServerConfigurationUpgradeVersion = 5;

    public static final Version API_VERSION = Version.parseString("1.0");
    public static int API_BUILD = 0;

    public static final Version DMS_VERSION = Version.parseString("7.5.1");


}
