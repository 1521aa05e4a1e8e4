package telrevex;

/**
 * Choix du déployeur selon le système d'exploitation, et nom du fichier de configuration.
 */
public class PoleDocDeployerToolManager {

	/**
	 * Nom du fichier de configuration, lu dans le répertoire de travail.
	 */
	private static final String CONFIGURATION_FILE = "config.properties";

	/**
	 * @return <code>true</code> si le programme tourne sous Windows.
	 */
	public static boolean isOnWindowsSystem() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	/**
	 * @return <code>true</code> si le programme tourne sous Mac OS.
	 */
	public static boolean isOnMacSystem() {
		return System.getProperty("os.name").toLowerCase().startsWith("mac");
	}

	/**
	 * @return le nom du fichier de configuration chargé depuis le répertoire de travail.
	 */
	public static String getConfigurationFile() {
		return CONFIGURATION_FILE;
	}

	/**
	 * Construit le déployeur du système : celui de Windows sous Windows, celui de Mac OS
	 * ailleurs, dont les répertoires partent du home et les commandes sont celles d'Unix.
	 * @return le déployeur à utiliser.
	 */
	public static PoleDocDeployerTool buildDeployer() throws DeployException {
		if (isOnWindowsSystem()) {
			return new WindowsDeployerTool();
		}
		return new MacOSXDeployerTool();
	}
}
