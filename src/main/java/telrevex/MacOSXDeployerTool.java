/*
 * Installs a stylesheet filter and a set of script panels into per-user application folders on
 * macOS. It fills the placeholders in the path templates, copies resource folders, and edits or
 * extends an XML registry file. It also makes a symbolic link and reads bundle properties with the
 * "defaults" command. aidPrepare must run before deployInDesign, because it sets inDesignLocale,
 * which deployInDesign puts into every folder path. Listeners hear whether the install folder was
 * found and whether the scripts were installed.
 */
package telrevex;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import telrevex.gui.Console;
import telrevex.util.Utils;

/**
 * The %version%, %locale% and %software% markers in the path templates are filled with
 * replaceFirst before use.
 */
public class MacOSXDeployerTool extends PoleDocDeployerTool {

	public static final String BUNDLE_SHORT_VERSION_PROPERTY = "CFBundleShortVersionString";
	public static final String BUNDLE_VERSION_PROPERTY = "CFBundleVersion";

	public static final String MAC_XXE_VERSION_FILE = "Contents/Info.plist";

	public static final String MAC_XXE_USER_PATH = System.getProperty("user.home")
			+ "/Library/Application Support/XMLmind/XMLEditor%version%/addon/";

	public static final String MAC_OOFFICE_VERSION_FILE = "Contents/Info.plist";

	public static final String MAC_OFFICE_USER_PATH = System.getProperty("user.home")
			+ "/Library/Application Support/%software%/%version%/user/";

	public static final String IT_TAG = "it";

	public static final String XSL_STRING = "XSL_STYLESHEET";

	public static final String MAC_IN_DESIGN_USER_PATH = System.getProperty("user.home")
			+ "/Library/Preferences/Adobe InDesign/%version%/%locale%/Scripts/";

	public static final String SCRIPTS_PANEL = "Scripts Panel/";

	public static final String XSLT_LINK_FILE = "core/lien_xslt.txt";

	public static final String MAC_IN_DESIGN_USER_INSTALLS = System.getProperty("user.home")
			+ "/Library/Preferences/Adobe InDesign/";

	public static final String TEI_XSL_FILE = "tei2indd.xslt";

	public static final String MAC_IN_DESIGN_VERSION_FILE = "/Contents/Info.plist";

	public static final String LOCALE_SETTING_PROPERTY = "InstallerLocaleSetting";

	/**
	 * Set only by aidPrepare. It comes from the plist, or from the JVM default locale when the
	 * plist gives none.
	 */
	private String inDesignLocale;

	/**
	 * @inheritDoc
	 */
	@Override
	public void deployOOffice() throws DeployException {
		try {
			Console.log("\n" + TelreVex.getInstance().getI18n().getString("log.deployOOFilter"));
			File targetDir = TelreVex.getInstance().getOoXSLTargetDir();
			// The old folder sits next to the target directory. Only its direct files are deleted
			// before the folder itself is removed.
			File oldDir = new File(targetDir.getParent() + SEPARATOR + "AEDRES");
			if (oldDir.exists()) {
				for (File f : oldDir.listFiles()) {
					f.delete();
				}
				oldDir.delete();
				Console.log(TelreVex.getInstance().getI18n().getString("log.deleteOldAEDRES"));
			}

			String userOOficeDirectory = MAC_OFFICE_USER_PATH.replaceFirst("%software%", "OpenOffice");
			// With the fixed values this gives <home>/Library/Application
			// Support/<software>/4/user/, where the registry file is looked for.
			userOOficeDirectory = userOOficeDirectory.replaceFirst("%version%", SUPPORTED_OOFFICE_VERSION);

			Utils.copyFolder(TelreVex.getInstance().getOoXSLResourcesDir(), targetDir);
			File filterFile = new File(userOOficeDirectory + OOFFICE_FILTER_FILE);
			if (!filterFile.exists()) {
				// This DeployException is caught by the catch at the end of the method, so callers
				// see the general error.oofficeDeploy message instead.
				throw new DeployException(TelreVex.getInstance().getI18n().getString("error.noFilter"));
			}
			Console.log(TelreVex.getInstance().getI18n().getString("log.addFilter")
					+ filterFile.getAbsolutePath());
			// If the registry already names the old stylesheet paths, they are renamed in place.
			// Otherwise both filter fragments are appended, so a file is never given both.
			if (!updateFilters(filterFile.getAbsolutePath())) {
				importFilters(filterFile);
			} else {
				Console.log(TelreVex.getInstance().getI18n().getString("log.nameUpdate"));
			}

			// Removes the copied filter fragments, which were needed only for the import. For
			// example "filter.xml" gives the suffix "xml". A name without a dot is compared as a
			// whole.
			for (File f : TelreVex.getInstance().getOoXSLTargetDir().listFiles()) {
				String name = f.getName();
				if (name.substring(name.lastIndexOf(".") + 1).equals("xml")) {
					f.delete();
				}
			}
		} catch (Exception ex) {
			Logger.getLogger(MacOSXDeployerTool.class.getName()).log(Level.SEVERE, null, ex);
			throw new DeployException(TelreVex.getInstance().getI18n().getString("error.oofficeDeploy"));
		}
		Console.log(TelreVex.getInstance().getI18n().getString("log.deployOODone"));
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void deployInDesign() throws DeployException {
		try {
			Console.log(TelreVex.getInstance().getI18n().getString("log.deployAID"));
			boolean links = true;
			for (String v : inDesignVersions) {
				// Each version selected earlier gets its own Scripts folder. For example, version
				// v and locale fr_FR give <home>/Library/Preferences/Adobe
				// InDesign/v/fr_FR/Scripts/.
				String dir = MAC_IN_DESIGN_USER_PATH.replaceFirst("%version%", v);
				dir = dir.replaceFirst("%locale%", inDesignLocale);
				Console.log("\n");
				Console.log(TelreVex.getInstance().getI18n().getString("log.deployInDir") + dir);
				File userDir = new File(dir);
				if (!userDir.exists()) {
					fireInDesignDectectionChanged(false);
					// A DeployException is not caught by the IOException handler below. It leaves
					// at once, after only the detection event has fired, and later versions are
					// skipped.
					throw new DeployException(
							TelreVex.getInstance().getI18n().getString("error.badAidDirVersion") + v);
				}
				fireInDesignDectectionChanged(true);
				Console.log(TelreVex.getInstance().getI18n().getString("log.aidCopyScriptAndSaxon"));
				File scriptPanels = TelreVex.getInstance().getAidScriptPanelsResource();
				// The scripts are copied before the old "aedres" folder is removed and before the
				// link is made inside core/.
				Utils.copyFolder(scriptPanels, new File(dir + SCRIPTS_PANEL + "metopes"));
				File old = new File(dir + SCRIPTS_PANEL + "aedres");
				if (old.exists()) {
					Utils.delete(Paths.get(old.getAbsolutePath()));
					Console.log(TelreVex.getInstance().getI18n().getString("log.deleteOldAEDRES"));
				}
				makeAIDXmlRulesLink(dir + SCRIPTS_PANEL + "metopes");

			}
			fireScriptsInstallChanged(true);
			Console.log(TelreVex.getInstance().getI18n().getString("log.deployAIDDone"));
		} catch (IOException ex) {
			fireScriptsInstallChanged(false);
			Logger.getLogger(MacOSXDeployerTool.class.getName()).log(Level.SEVERE, "ola", ex);
			throw new DeployException(TelreVex.getInstance().getI18n().getString("error.aidDeploy"));
		}
	}

	/**
	 * Reads a property of a plist with the "defaults" command, cut to the given
	 * length (-1 for the whole value). Returns null on failure.
	 */
	private String findSoftwarePropertyWithDefaultCommand(String fName, String key, int length) {
		try {
			// Runs "defaults read <plist path without extension> <key>" and takes only the first
			// line of its output.
			Process p = Runtime.getRuntime().exec(new String[] { "defaults", "read", fName, key });

			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String value = input.readLine();

			input.close();
			if (length == -1) {
				return value;
			} else {
				// If the value is shorter than length, or is null, an exception is thrown, and the
				// catch below turns it into null.
				return value.substring(0, length);
			}
		} catch (Exception err) {
			err.printStackTrace();
			return null;

		}

	}

	private boolean makeAIDXmlRulesLink(String scriptPanelPath) {
		try {
			Console.log(TelreVex.getInstance().getI18n().getString("log.XMLRulesSymLink"));
			String linkName = scriptPanelPath + "/core/XML Rules";
			// The link target is the Scripts/XML Rules folder that sits next to the configured
			// install path. For example, /Apps/X/X.app gives /Apps/X/Scripts/XML Rules.
			String target = new File(getIndesignInstallPath()).getParentFile().getAbsolutePath() + "/Scripts/XML Rules";
			Process p = Runtime.getRuntime().exec(new String[] { "ln", "-s", target, linkName });

			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;

			// Only standard output is echoed. The result shows whether ln could be started and
			// read, not its exit status.
			while ((line = input.readLine()) != null) {
				System.err.println(line);
				Console.log(line);
			}
			input.close();
			return true;

		} catch (IOException ex) {
			Logger.getLogger(MacOSXDeployerTool.class.getName()).log(Level.SEVERE, null, ex);
			return false;
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public List<File> aidPrepare(String path) throws DeployException {

		List<File> l = new ArrayList<>();

		// path is the application bundle. The doubled slash that comes from the constant's leading
		// slash is collapsed by File.
		File infoFile = new File(path + "/" + MAC_IN_DESIGN_VERSION_FILE);
		Console.log(TelreVex.getInstance().getI18n().getString("log.aidPList") + infoFile.getAbsolutePath());
		if (!infoFile.exists()) {
			fireInDesignDectectionChanged(false);
			throw new DeployException(TelreVex.getInstance().getI18n().getString("error.badAidDir"));
		}

		// The ".plist" suffix is removed because "defaults read" takes the file path without it.
		String plistName = infoFile.getAbsolutePath().replace(".plist", "");
		Console.log(plistName);
		// Only the first three characters are kept, and this value is used only for the log.
		String inDesignVersion = findSoftwarePropertyWithDefaultCommand(plistName, BUNDLE_SHORT_VERSION_PROPERTY, 3);
		Console.log(
				TelreVex.getInstance().getI18n().getString("log.aidDetectedVersion") + inDesignVersion);

		inDesignLocale = findSoftwarePropertyWithDefaultCommand(plistName, LOCALE_SETTING_PROPERTY, -1);
		if (inDesignLocale == null || inDesignLocale.equals("")) {
			// The fallback gives a name such as fr_FR, which must match a folder under each
			// version directory.
			inDesignLocale = Locale.getDefault().toString();
		}
		Console.log("Locale AID: " + inDesignLocale);

		File rep = new File(MAC_IN_DESIGN_USER_INSTALLS);
		Console.log("Listing du répertoire " + rep.getAbsolutePath());
		if (!rep.exists()) {
			fireInDesignDectectionChanged(false);
			throw new DeployException(TelreVex.getInstance().getI18n().getString("error.badAidDir"));
		}
		File[] installs = rep.listFiles();
		// Each version folder that has a subfolder named after the locale is returned as a
		// candidate. The others are logged and skipped.
		for (File f : installs) {
			File fLocal = new File(f.getAbsolutePath() + "/" + inDesignLocale);
			if (!fLocal.exists()) {
				Console.log("Répertoire non trouvé = " + fLocal.getAbsolutePath());
				continue;
			}
			Console.log(TelreVex.getInstance().getI18n().getString("log.newDetectedAID"));
			Console.log("-->" + f.getAbsolutePath());
			l.add(f);
		}

		return l;
	}

	private boolean updateFilters(String filterFile) {
		try {
			Path path = Paths.get(filterFile);
			Charset charset = StandardCharsets.UTF_8;
			String content = new String(Files.readAllBytes(path), charset);
			// Returns false when the old book path is absent. The caller then imports the filter
			// fragments instead.
			if (!content.contains(TelreVex.OLD_XSL_BOOK)) {
				return false;
			}
			// replaceAll treats the old path as a regular expression. On macOS "AEDRES/book.xsl"
			// becomes "metopes/vol.xsl", and the old UE path becomes "metopes/ue.xsl".
			content = content.replaceAll(TelreVex.OLD_XSL_BOOK, TelreVex.APP_NAME + SEPARATOR + TelreVex.OO_TO_BOOK_XSL);
			content = content.replaceAll(TelreVex.OLD_XSL_UE, TelreVex.APP_NAME + SEPARATOR + TelreVex.OO_TO_TEI_XSL);
			Files.write(path, content.getBytes(charset));
			return true;
		} catch (IOException e) {
			// A read or write error is only logged. The false result then makes the caller try a
			// fresh import.
			Console.log(e.getMessage());
		}
		return false;
	}
}
