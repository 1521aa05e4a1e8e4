/*
 * Holds the application's shared state as a lazily created single instance. It locates the
 * resources to install, loads the message bundle and reads the install directory from a properties
 * file. Deployers ask it for resource folders, filter fragments and the target directory. That
 * target is <home>/<install_dir>/metopes, and getOoXSLTargetDir fails when the configuration could
 * not be read. main builds the deployer and opens the window on the Swing event thread.
 */
package telrevex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import telrevex.gui.TelreVexGUI;

/**
 * Installeur for I&M NDN project
 */
public class TelreVex {

	public static final String APP_NAME = "metopes";

	public static final String INSTALL_DIR_PROPERTY_NAME = "install_dir";

	/**
	 * Old stylesheet paths that the macOS deployer looks for in the registry file and replaces
	 * with paths under APP_NAME.
	 */
	public static final String OLD_XSL_BOOK = "AEDRES/book.xsl";

	public static final String OLD_XSL_UE = "AEDRES/oo_to_tei.xsl";

	public static final String OO_TO_BOOK_XSL = "vol.xsl";

	public static final String OO_TO_TEI_XSL = "ue.xsl";

	/**
	 * The install_dir property from the configuration file. It stays null if the file is
	 * unreadable or lacks the key.
	 */
	private String installDirectory;

	private File ooXSLTargetDir;

	private ResourceBundle i18n;

	/**
	 * Every resource path is built from the working directory, so the program must be started from
	 * the folder that holds resources/.
	 */
	private final File ooXSLResourcesDir = new File(System
			.getProperty("user.dir")
			+ System.getProperty("file.separator")
			+ "resources/open_office/");

	private final File oofficeUEFilterResource = new File(
			System.getProperty("user.dir")
					+ System.getProperty("file.separator")
					+ "resources/open_office/filter.xml");

	private final File oofficeVolFilterResource = new File(
			System.getProperty("user.dir")
					+ System.getProperty("file.separator")
					+ "resources/open_office/book_filter.xml");

	private final File aidScriptPanelsResource = new File(

	System.getProperty("user.dir") + System.getProperty("file.separator")
			+ "resources/in_design_import/metopes");

	private final File aidToolsResources = new File(System
			.getProperty("user.dir")
			+ System.getProperty("file.separator")
			+ "resources/in_design_import/tools");

	private static TelreVex INSTANCE = null;

	public static String XXE_APPLICATION_NAME;

	public static String OOFFICE_APPLICATION_NAME;

	/**
	 * Return the single instance of TelreVex, creating it on first call.
	 */
	public static TelreVex getInstance() {
		// Creates the instance on first use. Later calls return the same object.
		if (INSTANCE == null) {
			INSTANCE = new TelreVex();
		}
		return INSTANCE;
	}

	/**
	 * Any failure below is only logged, leaving i18n, installDirectory or ooXSLTargetDir null.
	 * getOoXSLTargetDir then reports the unread configuration.
	 */
	private TelreVex() {
		try {
			// Set native look and feel of the OS
			if (PoleDocDeployerToolManager.isOnWindowsSystem()) {
				// The system look and feel is applied only on Windows. Other systems keep Swing's
				// default.
				UIManager.setLookAndFeel(UIManager
						.getSystemLookAndFeelClassName());
			}

			try {
				i18n = ResourceBundle.getBundle(
						"telrevex.i18n", Locale.getDefault());
			} catch (Exception e) {
				// Tried only when loading the bundle for the default locale throws. It asks for
				// the French bundle instead.
				i18n = ResourceBundle.getBundle(
						"telrevex.i18n", new Locale("FR", "fr"));
			}

			Properties properties = new Properties();

			File configFile = new File(
					System.getProperty("user.dir")
							+ System.getProperty("file.separator")
							+ PoleDocDeployerToolManager
									.getConfigurationFile());
			if(!configFile.exists()) {
				// The dialog only informs the user. Opening the file below then throws
				// FileNotFoundException, which is logged, and ooXSLTargetDir stays null.
				JOptionPane.showMessageDialog(null,
						getI18n().getString("error.file") +
						configFile.getAbsolutePath() +
						" " + getI18n().getString("error.notFound"),
						"Error",
						JOptionPane.ERROR_MESSAGE);
	
			}
			try (FileInputStream in = new FileInputStream(configFile)) {
				properties.load(in);
			}

			installDirectory = properties.getProperty(INSTALL_DIR_PROPERTY_NAME);
			// For example install_dir=docs gives <home>/docs/metopes. A missing key is joined in
			// as the text "null".
			ooXSLTargetDir = new File(System.getProperty("user.home")
					+ System.getProperty("file.separator")
					+ installDirectory + System.getProperty("file.separator") + APP_NAME
					);
		} catch (ClassNotFoundException ex) {
			Logger.getLogger(TelreVex.class.getName()).log(
					Level.SEVERE, null, ex);
		} catch (InstantiationException ex) {
			Logger.getLogger(TelreVex.class.getName()).log(
					Level.SEVERE, null, ex);
		} catch (IllegalAccessException ex) {
			Logger.getLogger(TelreVex.class.getName()).log(
					Level.SEVERE, null, ex);
		} catch (UnsupportedLookAndFeelException ex) {
			Logger.getLogger(TelreVex.class.getName()).log(
					Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(TelreVex.class.getName()).log(
					Level.SEVERE, null, ex);
		}
	}

	public final static File XXE_TEI_RESOURCES = new File(
			System.getProperty("user.dir")
			+ System.getProperty("file.separator")
			+ "resources/tei"
	);

	public File getOoXSLResourcesDir() {
		return ooXSLResourcesDir;
	}

	public File getOofficeUEFilterResource() {
		return oofficeUEFilterResource;
	}

	public File getOofficeVolFilterResource() {
		return oofficeVolFilterResource;
	}

	public File getAidScriptPanelsResource() {
		return aidScriptPanelsResource;
	}

	public File getAidToolsResources() {
		return aidToolsResources;
	}

	/**
	 * @throws DeployException when the configuration file could not be read, leaving no target.
	 */
	public File getOoXSLTargetDir() throws DeployException {
		// Null only when the constructor failed before the target was computed, so every deploy
		// step that needs the target stops here.
		if (ooXSLTargetDir == null) {
			throw new DeployException(getI18n().getString("error.noConfig")
					+ PoleDocDeployerToolManager.getConfigurationFile());
		}
		return ooXSLTargetDir;
	}

	public String getInstallDirectory() {
		return installDirectory;
	}

	public ResourceBundle getI18n() {
		return i18n;
	}

	public enum officeSoftware {

		/**
		 * name is the label shown through toString. repository is the folder name passed with each
		 * constant.
		 */
		OPEN_OFFICE("Open Office", "OpenOffice") , LIBRE_OFFICE("Libre Office", "LibreOffice");

		String name = null;
		String repository = null;

		officeSoftware(String n, String r) {
			this.name = n;
			this.repository = r;
		}

		@Override
		public String toString() {
			return name;
		}

		public String getRepository() {
			return repository;
		}



	};

	public static void main(String[] args) {
		// The window is built on the Swing event thread. If building the deployer throws
		// DeployException, the error is only logged and no window appears.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					TelreVexGUI gui = new TelreVexGUI(
							PoleDocDeployerToolManager.buildDeployer());
					gui.setVisible(true);
					gui.pack();
				} catch (DeployException ex) {
					Logger.getLogger(TelreVex.class.getName())
					.log(Level.SEVERE, null, ex);
				}
			}
		});
	}
}
