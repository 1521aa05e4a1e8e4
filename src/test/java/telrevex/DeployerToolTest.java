/*
 * Calls the deployer jobs directly on a user home that cleanHome empties before every test, and
 * checks the files they leave behind. The helpers home, write and read resolve paths against the
 * user.home property, and t looks messages up in the application's i18n bundle so that error texts
 * are compared in the running language. The cases cover the profile merge done by deployOOffice,
 * the panel install done per child folder, the creation of the target folder and the link file.
 */
package telrevex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import telrevex.event.DeploymentListener;
import telrevex.util.Utils;

/**
 * Deployer jobs called directly (OpenOffice, Windows, folders), on folders laid out under the
 * test user.home.
 */
public class DeployerToolTest {

	/**
	 * The %s receives the item elements, so every profile written by the tests is a well-formed
	 * registry document around the items a case needs.
	 */
	static final String PROFILE = "<oor:items xmlns:oor=\"http://openoffice.org/2001/registry\">%s</oor:items>";

	/**
	 * user.home is read on every call; an empty path gives the home folder itself, which is what
	 * cleanHome deletes and recreates.
	 */
	static File home(String path) {
		return new File(System.getProperty("user.home"), path);
	}

	/**
	 * Missing parent folders are created first, and an existing file is overwritten, so a case can
	 * replace a profile in place.
	 */
	static File write(String path, String content) throws IOException {
		File f = home(path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), content);
		return f;
	}

	static String read(File f) throws IOException {
		return Files.readString(f.toPath());
	}

	static String t(String key) {
		return TelreVex.getInstance().getI18n().getString(key);
	}

	/**
	 * The whole home tree is deleted and made again empty; the delete is skipped when home is
	 * absent because Utils.delete walks the folder and needs it to exist.
	 */
	@BeforeEach
	void cleanHome() throws IOException {
		File home = home("");
		if (home.exists()) {
			Utils.delete(home.toPath());
		}
		home.mkdirs();
	}

	@Test
	void deployOOfficeMergesBothFiltersOnMacAndWindows() throws Exception {
		// Each case pairs a profile folder under home with a label that picks the deployer and
		// names the failing case in assertion messages.
		String[][] cases = { { "Library/Application Support/OpenOffice/4/user/", "mac" },
				{ "AppData/Roaming/OpenOffice/4/user/", "windows" } };
		File target = TelreVex.getInstance().getOoXSLTargetDir();
		for (String[] c : cases) {
			// The mac case takes buildDeployer, which gives the non-Windows deployer unless
			// os.name starts with "windows".
			PoleDocDeployerTool d = c[1].equals("mac") ? PoleDocDeployerToolManager.buildDeployer() : new WindowsDeployerTool();
			// A profile that is not XML must make deployOOffice throw before any valid profile
			// exists.
			write(c[0] + "registrymodifications.xcu", "not xml");
			assertThrows(DeployException.class, d::deployOOffice, c[1]);
			// The /kept item must survive the merge, showing that existing items are kept.
			File xcu = write(c[0] + "registrymodifications.xcu", String.format(PROFILE, "<item oor:path=\"/kept\"/>"));
			write("Documents/AEDRES/book.xsl", "");
			d.deployOOffice();
			String merged = read(xcu);
			assertTrue(merged.contains("/kept"), c[1]);
			// Each filter entry holds the absolute path of its stylesheet in the target folder,
			// and that folder must end up holding exactly ue.xsl and vol.xsl.
			assertTrue(merged.contains("<it>" + new File(target, "ue.xsl") + "</it>"), merged);
			assertTrue(merged.contains("<it>" + new File(target, "vol.xsl") + "</it>"), merged);
			assertFalse(merged.contains("XSL_STYLESHEET"), merged);
			assertEquals(Set.of("ue.xsl", "vol.xsl"), Set.of(target.list()), c[1]);
			assertFalse(home("Documents/AEDRES").exists(), c[1]);
			// Without this delete, what the first case left under Documents would still be there
			// when the second case runs.
			Utils.delete(home("Documents").toPath());
		}
	}

	@Test
	void macDeployOOfficeRewritesAnOldAedresProfileAndNeedsOne() throws Exception {
		PoleDocDeployerTool d = PoleDocDeployerToolManager.buildDeployer();
		// With no profile at all the job fails with the error.oofficeDeploy message.
		DeployException e = assertThrows(DeployException.class, d::deployOOffice);
		assertEquals(t("error.oofficeDeploy"), e.getMessage());

		// An old item naming book.xsl and oo_to_tei.xsl under /h/AEDRES must become vol.xsl then
		// ue.xsl under /h/metopes, in that order, with no filter definitions added again.
		File xcu = write("Library/Application Support/OpenOffice/4/user/registrymodifications.xcu", String.format(PROFILE,
				"<item><it>/h/AEDRES/book.xsl</it><it>/h/AEDRES/oo_to_tei.xsl</it></item>"));
		d.deployOOffice();
		String merged = read(xcu);
		assertTrue(merged.contains("<it>/h/metopes/vol.xsl</it><it>/h/metopes/ue.xsl</it>"), merged);
		assertFalse(merged.contains("XmlFilterAdaptor"), "filters imported a second time");
	}

	@Test
	void windowsDeployerInstallsThePanelIntoEachChildOfEachVersion() throws Exception {
		// Records each detection value the deployer reports, in order.
		List<Boolean> detected = new ArrayList<>();
		WindowsDeployerTool d = new WindowsDeployerTool();
		d.addDeploymentListener(new DeploymentListener() {
			public void inDesignDectectionChanged(boolean b) {
				detected.add(b);
			}

			public void scriptsInstallChanged(boolean b) {
			}
		});
		assertThrows(DeployException.class, () -> d.aidPrepare("ignored"));
		assertThrows(DeployException.class, d::deployInDesign);
		// Before any version folder exists the two failing calls report detection as false twice.
		assertEquals(List.of(false, false), detected);

		// %s is the child folder of the version; fr_FR holds an old aedres folder and en_US starts
		// empty.
		String panels = "AppData/Roaming/Adobe/InDesign/Version 19.0/%s/Scripts/Scripts Panel/";
		write(String.format(panels, "fr_FR") + "aedres/old.jsx", "");
		home(String.format(panels, "en_US")).mkdirs();
		// Each folder returned by aidPrepare is registered by name as a version to install.
		for (File f : d.aidPrepare("ignored")) {
			d.addInDesignVersion(f.getName());
		}
		d.deployInDesign();
		for (String child : new String[] { "fr_FR", "en_US" }) {
			assertTrue(home(String.format(panels, child) + "metopes/core/metopes.jsx").exists(), child);
		}
		assertFalse(home(String.format(panels, "fr_FR") + "aedres").exists());
	}

	@Test
	void createPDDNFolderMakesTheTargetOrNamesIt() throws Exception {
		PoleDocDeployerTool d = PoleDocDeployerToolManager.buildDeployer();
		d.createPDDNFolder();
		File target = TelreVex.getInstance().getOoXSLTargetDir();
		assertTrue(target.isDirectory());

		Utils.delete(home("Documents").toPath());
		// A plain file named Documents makes the second call fail, and its message must give the
		// target's absolute path.
		write("Documents", "a file, not a folder");
		DeployException e = assertThrows(DeployException.class, d::createPDDNFolder);
		assertTrue(e.getMessage().contains(target.getAbsolutePath()), e.getMessage());
	}

	@Test
	void buildAIDConfigLinkFileWritesTheStylesheetPath() throws Exception {
		File dir = home("link");
		dir.mkdirs();
		// With the base "/opt/x/", the file lien_xslt.txt must hold exactly
		// "/opt/x/tools/tei2indd.xslt".
		assertTrue(new WindowsDeployerTool().buildAIDConfigLinkFile(dir.getPath(), "/opt/x/"));
		assertEquals("/opt/x/tools/tei2indd.xslt", read(new File(dir, "lien_xslt.txt")));
	}
}
