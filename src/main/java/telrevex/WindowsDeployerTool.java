/*
 * Deploys the tool's files into a Windows user's AppData\Roaming folders, reusing the parent macOS
 * deployer for everything it does not override. The OpenOffice step works on the XSL target
 * directory in this order: it empties and removes an older AEDRES sibling folder, copies in the
 * XSL resources, imports the filters into the user's OpenOffice profile, and then deletes the
 * copied .xml files. The InDesign step checks for the Adobe InDesign user folder and copies the
 * script panel into every sub-folder of each version in the inherited inDesignVersions list. It
 * reports detection and install results to listeners through the fire methods. aidPrepare lists
 * the entries of that same InDesign folder.
 */
package telrevex;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import telrevex.gui.Console;
import telrevex.util.Utils;

/**
 * Installation pour le système Windows.
 * @see MacOSXDeployerTool
 */
public class WindowsDeployerTool extends MacOSXDeployerTool {
    /**
     * Each path constant ends with SEPARATOR, so a file or folder name can be appended directly.
     */
    public static final String USER_WIN_DIRECTORY = System.getProperty("user.home") + SEPARATOR + "AppData" + SEPARATOR + "Roaming" + SEPARATOR;
    public static final String XXE_USER_WIN_DIRECTORY = USER_WIN_DIRECTORY + "XMLmind" + SEPARATOR;
    public static final String WINDOWS_ADDON_FILE = "addon" + SEPARATOR + "tei";
    /**
     * Unlike the constants around it, this field is not final, so it can be reassigned at run
     * time.
     */
    public static String AID_USER_WIN_DIRECTORY = USER_WIN_DIRECTORY + "Adobe" + SEPARATOR + "InDesign" + SEPARATOR;
    /**
     * The profile path includes the inherited SUPPORTED_OOFFICE_VERSION, so only that OpenOffice
     * version's user profile is targeted.
     */
    public static final String WIN_OFFICE_USER_PATH = USER_WIN_DIRECTORY + "OpenOffice" + SEPARATOR + SUPPORTED_OOFFICE_VERSION + SEPARATOR + "user" + SEPARATOR;

    /** {@inheritDoc} */
    @Override
    public void deploy() throws DeployException {
        super.deploy();
    }

    /** {@inheritDoc} */
    @Override
    public void deployOOffice() throws DeployException {
        try {
            File targetDir = TelreVex.getInstance().getOoXSLTargetDir();
            // The legacy folder sits next to the XSL target directory, under the same parent.
            File oldDir = new File(targetDir.getParent() + SEPARATOR + "AEDRES");
            if (oldDir.exists()) {
                // Its files are deleted first because File.delete only removes empty directories.
                for (File oldFile : oldDir.listFiles()) {
                    oldFile.delete();
                }
                oldDir.delete();
                Console.log(TelreVex.getInstance().getI18n().getString("log.deleteOldAEDRES"));
            }
            // The copy has to come before the .xml cleanup below, which scans this same target
            // directory.
            Utils.copyFolder(TelreVex.getInstance().getOoXSLResourcesDir(), TelreVex.getInstance().getOoXSLTargetDir());
            // Importer les filters
            File filterFile = new File(WIN_OFFICE_USER_PATH + OOFFICE_FILTER_FILE);
            // The filter registry file is looked up in the user's OpenOffice profile, not in the
            // copied resources.
            importFilters(filterFile);
            // Supprimer les fichiers .xml après l'import
            for (File tmp : TelreVex.getInstance().getOoXSLTargetDir().listFiles()) {
                String name = tmp.getName();
                // The text after the last dot is compared case-sensitively, so "f.xml" is deleted
                // and "f.XML" is kept. A name with no dot gives lastIndexOf -1, so the whole name
                // is compared, and a file named "xml" would also be deleted.
                if (name.substring(name.lastIndexOf(".") + 1).equals("xml")) {
                    tmp.delete();
                }
            }
        } catch (IOException ex) {
            // An I/O failure is logged, then reported to the caller as on macOS.
            ex.printStackTrace();
            Logger.getLogger(WindowsDeployerTool.class.getName()).log(Level.SEVERE, null, ex);
            throw new DeployException(TelreVex.getInstance().getI18n().getString("error.oofficeDeploy"));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void deployInDesign() throws DeployException {
        try {
            File aidUserDir = new File(AID_USER_WIN_DIRECTORY);
            if (!aidUserDir.exists()) {
                // Listeners get false before the throw, so the detection state is shown even
                // though the step fails.
                fireInDesignDectectionChanged(false);
                throw new DeployException(TelreVex.getInstance().getI18n().getString("error.badAidDir"));
            }
            fireInDesignDectectionChanged(true);
            File scriptPanels = TelreVex.getInstance().getAidScriptPanelsResource();
            for (String aidVersion : inDesignVersions) {
                // Every entry of the version's folder gets its own copy of the panel scripts.
                for (File subFile : new File(AID_USER_WIN_DIRECTORY + SEPARATOR + aidVersion).listFiles()) {
                    String destDir = AID_USER_WIN_DIRECTORY + aidVersion + SEPARATOR + subFile.getName() + SEPARATOR;
                    // The new panel goes under Scripts, inside SCRIPTS_PANEL, in a folder named
                    // "metopes".
                    Utils.copyFolder(scriptPanels, new File(destDir + "Scripts" + SEPARATOR + SCRIPTS_PANEL + "metopes"));

                    // The old "aedres" panel is removed only after the new panel has been copied
                    // into the same folder.
                    File old = new File(destDir + "Scripts" + SEPARATOR + SCRIPTS_PANEL + "aedres");
                    if (old.exists()) {
                        Utils.delete(Paths.get(old.getAbsolutePath()));
                        Console.log(TelreVex.getInstance().getI18n().getString("log.deleteOldAEDRES"));
                    }
                }
            }

            // True is reported only after every version and child is done. An IOException reports
            // false instead, then a DeployException.
            fireScriptsInstallChanged(true);

        } catch (IOException ex) {
            // The failure is reported to listeners before the DeployException, so the UI can mark
            // the install as failed.
            fireScriptsInstallChanged(false);
            Logger.getLogger(WindowsDeployerTool.class.getName()).log(Level.SEVERE, null, ex);
            throw new DeployException(TelreVex.getInstance().getI18n().getString("error.aidDeploy"));
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<File> aidPrepare(String inInstalledPath) throws DeployException {
        List<File> l = new ArrayList<>();
        File rep = new File(AID_USER_WIN_DIRECTORY);
        // Every entry directly under the InDesign user directory is returned, files included, in
        // listFiles order, which is unspecified. A missing directory fails as in deployInDesign.
        File[] installs = rep.listFiles();
        // listFiles also returns null when the path is a regular file or cannot be read.
        if (installs == null) {
            fireInDesignDectectionChanged(false);
            throw new DeployException(TelreVex.getInstance().getI18n().getString("error.badAidDir"));
        }
        for (File f : installs) {
            // Each path found is also printed to standard output.
            System.out.println(f.getAbsolutePath());
            l.add(f);
        }
        return l;
    }

    /**
     * Construction du véritable fichier lien pour la transformation Indesign.
     * @param dirLink Répertoire devant accueillir le fichier "lien_xslt.txt".
     * @param dirTools Répertoire des outils de transformation.
     * @return Résultat de la création du fichier.
     */
    @Deprecated
    public boolean buildAIDConfigLinkFile(String dirLink, String dirTools) {
        FileWriter fw = null;
        try {
            // dirTools is joined with no separator of its own, so it must end with one. For
            // example, "C:\t\" gives "C:\t\tools\" followed by TEI_XSL_FILE.
            String targetFile = dirTools + "tools" + SEPARATOR + TEI_XSL_FILE;
            System.out.println("flink " + dirLink + SEPARATOR + "lien_xslt.txt");
            File fLink = new File(dirLink + SEPARATOR + "lien_xslt.txt");
            // An existing link file is reused and its content is overwritten by FileWriter. False
            // is returned when the file neither exists nor can be created.
            if (fLink.exists() || fLink.createNewFile()) {
                fw = new FileWriter(fLink);
                fw.write(targetFile);
                Console.log(targetFile);
                fw.flush();
                fw.close();
                fLink.renameTo(fLink);
                return true;
            }
            
        } catch (IOException ex) {
            Logger.getLogger(WindowsDeployerTool.class.getName()).log(Level.SEVERE, null, ex);
            // An I/O failure is logged and turned into a false result, not thrown.
            return false;
        }
        finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(MacOSXDeployerTool.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return false;
    }

}
