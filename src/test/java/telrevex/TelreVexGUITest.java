/*
 * Drives the TelreVexGUI window through its own components: buttons and labels are found by their
 * localized text, actions that open modal dialogs are queued on the Swing thread, and the test
 * polls until a dialog shows, then reads its message. Every test starts from the empty home made
 * by DeployerToolTest.cleanHome and ends by disposing every window. app lays out an application
 * bundle whose plist names a locale, together with version folders holding an old aedres script.
 * The tests cover startup, a missing configuration file, browsing, version tick boxes, install
 * results, the status icons and the smaller panels.
 */
package telrevex;

import static org.junit.jupiter.api.Assertions.*;
import static telrevex.DeployerToolTest.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import telrevex.gui.Console;
import telrevex.gui.MultipleVersionSoftwarePanel;
import telrevex.gui.SoftwarePanel;
import telrevex.gui.TelreVexGUI;
import telrevex.util.Utils;

/**
 * The window's jobs, driven through its buttons, chooser and dialogs, with the Mac deployer that
 * buildDeployer gives here and the defaults stand-in on PATH.
 */
public class TelreVexGUITest {

	/**
	 * The %s fills InstallerLocaleSetting; browsing keeps only the version folders whose child is
	 * this locale, so with fr_FR the folder V3/en_US is left out.
	 */
	static final String PLIST = "<plist version=\"1.0\"><dict><key>CFBundleShortVersionString</key><string>19.0</string>"
			+ "<key>InstallerLocaleSetting</key><string>%s</string></dict></plist>";

	/**
	 * Set by build, or found among the open frames when the application is started through main.
	 */
	TelreVexGUI gui;

	@BeforeEach
	void cleanHome() throws Exception {
		// cleanHome is an instance method, so a throwaway DeployerToolTest is made to run it.
		new DeployerToolTest().cleanHome();
	}

	@AfterEach
	void closeWindows() throws Exception {
		// Disposing every window, dialogs included, keeps a dialog left open by one test from
		// being found by showing() in the next one.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	/** An InDesign .app whose plist names the locale, and version folders such as "V1/fr_FR". */
	static File app(String locale, String... versions) throws Exception {
		write("Apps/InDesign/InDesign.app/Contents/Info.plist", String.format(PLIST, locale));
		for (String v : versions) {
			// Each version such as "V1/fr_FR" gets an old aedres/old.jsx under its scripts panel
			// folder; install tests check that this folder is removed.
			write("Library/Preferences/Adobe InDesign/" + v + "/Scripts/Scripts Panel/aedres/old.jsx", "");
		}
		return home("Apps/InDesign/InDesign.app");
	}

	static File panel(String version) {
		// Gives the same scripts panel folder that app writes into, for a version path such as
		// "V1/fr_FR".
		return home("Library/Preferences/Adobe InDesign/" + version + "/Scripts/Scripts Panel/");
	}

	/**
	 * Depth-first search in component order: a component is tested before its children, the first
	 * match wins, and null means no match in the whole tree.
	 */
	static <T> T find(Container c, Class<T> type, Predicate<T> p) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && p.test(type.cast(k))) {
				return type.cast(k);
			}
			T t = k instanceof Container ? find((Container) k, type, p) : null;
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	AbstractButton button(String key) {
		String text = t(key);
		// Matching the tooltip as well finds buttons whose localized text is in the tooltip rather
		// than on the face; null is returned when no button matches.
		return find(gui, AbstractButton.class, b -> text.equals(b.getText()) || text.equals(b.getToolTipText()));
	}

	String icon(String key) {
		String text = t(key);
		// The icon description is read as a path and cut to its last segment, so a description
		// ending in "/green.png" gives "green.png".
		ImageIcon i = (ImageIcon) find(gui, JLabel.class, l -> text.equals(l.getText())).getIcon();
		return new File(i.getDescription()).getName();
	}

	static void edt(Runnable r) throws Exception {
		// Calling it with an empty body works as a barrier: every event queued before it has run
		// when it returns.
		SwingUtilities.invokeAndWait(r);
	}

	static JDialog showing() {
		// Returns the first showing dialog in the order of Window.getWindows, or null.
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				return (JDialog) w;
			}
		}
		return null;
	}

	/** Runs r later on the Swing thread and waits for the dialog that shows. */
	static JDialog dialog(Runnable r) throws Exception {
		// invokeLater is used because a modal dialog would block invokeAndWait; a null r only
		// waits for a dialog that an earlier step opened.
		if (r != null) {
			SwingUtilities.invokeLater(r);
		}
		// 200 polls of 50 ms give a dialog about ten seconds to show before requireNonNull fails
		// with "no dialog".
		for (int i = 0; i < 200 && showing() == null; i++) {
			Thread.sleep(50);
		}
		return Objects.requireNonNull(showing(), "no dialog");
	}

	/** Closes a message dialog and gives its message once the code after it has run. */
	static String close(JDialog d) throws Exception {
		// The message is read before the dispose is queued, and String.valueOf turns a non-string
		// message into text.
		Object message = find(d, JOptionPane.class, p -> true).getMessage();
		SwingUtilities.invokeLater(d::dispose);
		edt(() -> { });
		return String.valueOf(message);
	}

	void build() {
		try {
			// The DeployException is wrapped in an unchecked exception so that build can run as a
			// Runnable on the Swing thread.
			gui = new TelreVexGUI(PoleDocDeployerToolManager.buildDeployer());
		} catch (DeployException e) {
			throw new IllegalStateException(e);
		}
		gui.setVisible(true);
	}

	void open() throws Exception {
		edt(this::build);
	}

	/** Browse button, then the chooser approving f. */
	void browse(File f) throws Exception {
		// The browse button opens a modal chooser, so it is clicked through dialog and the chooser
		// is then approved on the Swing thread.
		JFileChooser fc = find(dialog(button("browse")::doClick), JFileChooser.class, c -> true);
		edt(() -> {
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
	}

	String install() throws Exception {
		// Clicks install and returns the message of the dialog that reports the result.
		return close(dialog(button("install")::doClick));
	}

	@Test
	void startOpensTheWholeWindow() throws Exception {
		TelreVex.main(new String[0]);
		edt(() -> { });
		for (Frame f : Frame.getFrames()) {
			if (f instanceof TelreVexGUI && f.isShowing()) {
				gui = (TelreVexGUI) f;
			}
		}
		assertEquals(t("installer_title"), gui.getTitle());
		// Expected install path: user.home, then the install directory from the configuration,
		// then "/metopes".
		String path = System.getProperty("user.home") + TelreVex.getInstance().getInstallDirectory() + "/metopes";
		assertNotNull(find(gui, JLabel.class, l -> l.getText().contains(path)));
		// The deploy tick box starts selected, and both status icons start orange.
		assertTrue(find(gui, AbstractButton.class, b -> b.getText().startsWith(t("deploy"))).isSelected());
		assertNotNull(find(gui, JTextField.class, f -> true));
		for (String b : new String[] { "browse", "about", "install", "console", "cancel" }) {
			assertTrue(button(b).isShowing(), b);
		}
		assertEquals("orange.png", icon("in_design_detection"));
		assertEquals("orange.png", icon("scripts_install"));
	}

	@Test
	void startWithoutConfigShowsTheMissingFileThenTheWindow() throws Exception {
		String title = t("installer_title");
		// INSTANCE is set to null through reflection so that the singleton is built again, reading
		// config.properties from an empty user.dir.
		Field instance = TelreVex.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		Object saved = instance.get(null);
		String dir = System.getProperty("user.dir");
		home("empty").mkdirs();
		instance.set(null, null);
		System.setProperty("user.dir", home("empty").getPath());
		try {
			String message = close(dialog(this::build));
			// The message must name the missing configuration file, and the window must still open
			// with its title.
			assertTrue(message.contains(home("empty/config.properties").getPath()), message);
			assertEquals(title, gui.getTitle());
			assertThrows(DeployException.class, new WindowsDeployerTool()::deployOOffice);
		} finally {
			// The saved instance and user.dir are put back even when an assertion fails, so later
			// tests get the usual configuration.
			instance.set(null, saved);
			System.setProperty("user.dir", dir);
		}
	}

	@Test
	void browseListsTheVersionsOfTheLocaleWithACheckboxEach() throws Exception {
		open();
		browse(app("fr_FR", "V1/fr_FR", "V2/fr_FR", "V3/en_US"));
		String message = close(dialog(null));
		// Each version of the chosen locale is listed as an item in the message and gets its own
		// tick box, selected.
		assertTrue(message.contains("<li>V1</li>") && message.contains("<li>V2</li>"), message);
		assertFalse(message.contains("V3"), message);
		for (String v : new String[] { "V1", "V2" }) {
			assertTrue(find(gui, AbstractButton.class, b -> v.equals(b.getText())).isSelected(), v);
		}
	}

	@Test
	void browseToAFolderWithoutInfoPlist() throws Exception {
		open();
		String os = System.getProperty("os.name");
		// isOnMacSystem reads os.name on every call, so setting it here makes the window follow
		// the Mac path during this browse only.
		System.setProperty("os.name", "Mac OS X");
		try {
			// Choosing the folder above the .app gives bad_field, then error.badAidDir, then the
			// chooser again; cancelling it leaves detection red.
			browse(app("fr_FR").getParentFile());
			assertEquals(t("bad_field"), close(dialog(null)));
			assertEquals(t("error.badAidDir"), close(dialog(null)));
			JFileChooser again = find(dialog(null), JFileChooser.class, c -> true);
			edt(again::cancelSelection);
		} finally {
			System.setProperty("os.name", os);
		}
		edt(() -> { });
		assertEquals("red.png", icon("in_design_detection"));
	}

	@Test
	void untickedVersionIsLeftOutAndTickedBackIn() throws Exception {
		open();
		browse(app("fr_FR", "V1/fr_FR", "V2/fr_FR"));
		close(dialog(null));
		AbstractButton v1 = find(gui, AbstractButton.class, b -> "V1".equals(b.getText()));
		// Unticking V1 leaves it out of the next install; ticking it again puts it back in.
		edt(v1::doClick);
		assertEquals(t("install_completed"), install());
		assertFalse(new File(panel("V1/fr_FR"), "metopes").exists());
		assertTrue(new File(panel("V2/fr_FR"), "metopes").exists());
		edt(v1::doClick);
		install();
		assertTrue(new File(panel("V1/fr_FR"), "metopes").exists());
	}

	@Test
	void installDeploysThePanelIntoTheSingleVersion() throws Exception {
		open();
		// Locale "" with a version folder named after the default locale leaves one version, which
		// is taken without a dialog.
		String v = "V1/" + Locale.getDefault();
		File app = app("", v);
		browse(app);
		edt(() -> { });
		assertNull(showing(), "no dialog for one version");
		assertEquals(t("install_completed"), install());
		File metopes = new File(panel(v), "metopes");
		assertTrue(new File(metopes, "core/metopes.jsx").exists());
		assertFalse(new File(panel(v), "aedres").exists());
		// The core/XML Rules link points at "Scripts/XML Rules" next to the .app, for example
		// home/Apps/InDesign/Scripts/XML Rules.
		assertEquals(new File(app.getParentFile(), "Scripts/XML Rules").getPath(),
				Files.readSymbolicLink(new File(metopes, "core/XML Rules").toPath()).toString());
		assertEquals("green.png", icon("in_design_detection"));
		assertEquals("green.png", icon("scripts_install"));
	}

	@Test
	void installErrors() throws Exception {
		open();
		// Installing before any browse fails with bad_fields.
		assertEquals(t("bad_fields"), install());
		browse(app("fr_FR", "V1/fr_FR", "V2/fr_FR"));
		close(dialog(null));
		Utils.delete(home("Library/Preferences/Adobe InDesign/V2").toPath());
		// Removing V2 after it was listed makes install fail with error.badAidDirVersion followed
		// by the version name, and detection turns red.
		assertEquals(t("error.badAidDirVersion") + "V2", install());
		assertEquals("red.png", icon("in_design_detection"));
		File metopes = new File(panel("V1/fr_FR"), "metopes");
		// Utils.delete walks the folder, so this step needs the failed install to have left a
		// metopes folder in V1.
		Utils.delete(metopes.toPath());
		// A plain file where metopes should go makes the deploy fail with error.aidDeploy and
		// turns the scripts icon red.
		Files.writeString(metopes.toPath(), "a file in the way");
		assertEquals(t("error.aidDeploy"), install());
		assertEquals("red.png", icon("scripts_install"));
	}

	@Test
	void consoleToggleShowsTheLogThenTheStates() throws Exception {
		open();
		AbstractButton console = button("console");
		// The first click shows the Console text area; the second hides it and brings back the
		// status labels.
		edt(console::doClick);
		assertTrue(Console.gui.isShowing());
		edt(console::doClick);
		assertFalse(Console.gui.isShowing());
		assertTrue(find(gui, JLabel.class, l -> t("scripts_install").equals(l.getText())).isShowing());
	}

	@Test
	void aboutShowsTheInDesignHelp() throws Exception {
		open();
		assertEquals(t("aid_about_html"), close(dialog(button("about")::doClick)));
	}

	@Test
	void deployCheckboxDisablesThePathAndTicksDependencies() throws Exception {
		open();
		app("fr_FR", "V1/fr_FR");
		// Unticking deploy disables the path field and the browse button, and install then
		// completes without writing the panel, leaving the scripts icon orange.
		edt(find(gui, AbstractButton.class, b -> b.getText().startsWith(t("deploy")))::doClick);
		assertFalse(find(gui, JTextField.class, f -> true).isEnabled());
		assertFalse(button("browse").isEnabled());
		assertEquals(t("install_completed"), install());
		assertFalse(new File(panel("V1/fr_FR"), "metopes").exists());
		assertEquals("orange.png", icon("scripts_install"));

		SoftwarePanel dependency = new SoftwarePanel("d", "aid", "x");
		// A panel built with another panel as dependency; after ticking and unticking the
		// dependent, the dependency must still be selected and enabled.
		SoftwarePanel dependent = new SoftwarePanel("p", "aid", "x", dependency);
		edt(dependency.getCheckBox()::doClick);
		edt(dependent.getCheckBox()::doClick);
		edt(dependent.getCheckBox()::doClick);
		assertTrue(dependency.getCheckBox().isSelected() && dependency.isEnabled());
	}

	@Test
	void multipleVersionPanelGivesTheChosenSuite() throws Exception {
		MultipleVersionSoftwarePanel p = new MultipleVersionSoftwarePanel(TelreVex.officeSoftware.values(), "o", "aid",
				"about", "x");
		// Choosing LIBRE_OFFICE in the combo box must make getSoftwareVersion report its
		// repository name.
		edt(() -> find(p, JComboBox.class, c -> true).setSelectedItem(TelreVex.officeSoftware.LIBRE_OFFICE));
		assertEquals("LibreOffice", p.getSoftwareVersion().getRepository());
	}

	@Test
	void setPathPaneVisibleRemovesThePathRow() throws Exception {
		SoftwarePanel p = new SoftwarePanel("l", "aid", "x");
		edt(() -> p.setPathPaneVisible(false));
		// find walks every component whatever its visibility, so null shows that the path row was
		// removed from the panel rather than hidden.
		assertNull(find(p, JTextField.class, f -> true));
	}
}
