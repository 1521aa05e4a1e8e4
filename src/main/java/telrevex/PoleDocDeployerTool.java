package telrevex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import telrevex.event.DeploymentListener;
import telrevex.gui.Console;

/**
 * Base deployer. It holds the detected install paths, the InDesign versions to deploy and the
 * listeners told about detection and script installation.
 */
public abstract class PoleDocDeployerTool {

	public static final String SEPARATOR = System
			.getProperty("file.separator");

	public static final String SUPPORTED_OOFFICE_VERSION = "4";

	public static final String OOFFICE_FILTER_FILE = "registrymodifications.xcu";

	private String xxeInstallPath = null;

	private String oofficeInstallPath = null;

	private String indesignInstallPath = null;

	private List<DeploymentListener> deployementListeners;

	protected List<String> inDesignVersions;

	private TelreVex.officeSoftware  officeSoftware = null;

	public PoleDocDeployerTool() {
		
		deployementListeners = new ArrayList<>();
		inDesignVersions = new ArrayList<>();
	}

	/**
	 * Manage installation process of files in targets directory. Should be
	 * overrided in subclasses.
	 */
	public void deploy() throws DeployException {
		 // By default only InDesign is deployed, and only once an install path has been set.
		 if (indesignInstallPath != null) {
		 	deployInDesign();
		 }
	}

	/**
	 * Creates the stylesheet target directory with its parents. An existing directory is left
	 * untouched, and a failed mkdirs reports the path.
	 */
	public void createPDDNFolder() throws DeployException {
		// Get path of the directory to create
		File applicationsFolder = TelreVex.getInstance()
				.getOoXSLTargetDir();
		if (!applicationsFolder.exists()) {
			if (!applicationsFolder.mkdirs()) {
				throw new DeployException(TelreVex.getInstance()
						.getI18n().getString("error.noMKDIR")
						+ applicationsFolder.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Merges one filter fragment into the registry file. Each "it" element whose text is exactly
	 * XSL_STYLESHEET gets the stylesheet path. Then every "item" element is appended under the
	 * file's root, and the file is rewritten. Errors are logged, then thrown as IOException.
	 */
	protected void importFilter(File filterFile, File templateFrag,
			String xslFile) throws IOException {
		try {

			DocumentBuilderFactory docbFact = DocumentBuilderFactory
					.newInstance();
			// Don't resolve external entities of the parsed files
			docbFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docbFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docbFact.newDocumentBuilder();
			Document fragmentDoc = docBuilder.parse(templateFrag);
			Document mainDoc = docBuilder.parse(filterFile);

			Element items = mainDoc.getDocumentElement();
			Element filterNode = fragmentDoc.getDocumentElement();

			// getElementsByTagName matches at any depth, not only direct children.
			NodeList itList = filterNode.getElementsByTagName(MacOSXDeployerTool.IT_TAG);
			for (int i = 0; i < itList.getLength(); i++) {
				Element it = (Element) itList.item(i);
				if (it.getTextContent().equals(MacOSXDeployerTool.XSL_STRING)) {
					it.setTextContent(xslFile);
				}
			}
			NodeList itemsToAdd = filterNode.getElementsByTagName("item");

			for (int i = 0; i < itemsToAdd.getLength(); i++) {
				// importNode makes a deep copy and leaves fragmentDoc unchanged, so the live
				// NodeList keeps its length during the loop.
				items.appendChild(mainDoc.importNode(itemsToAdd.item(i), true));
			}

			TransformerFactory transformerFactory = TransformerFactory
					.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(mainDoc);
			// Opening with append=false truncates the file before the transform writes it, so a
			// transform error can leave it empty.
			try (FileOutputStream out = new FileOutputStream(filterFile.getAbsolutePath(), false)) {
				transformer.transform(source, new StreamResult(out));
			}
		} catch (ParserConfigurationException ex) {
			// Logged under the MacOSXDeployerTool logger name for every subclass.
			Logger.getLogger(MacOSXDeployerTool.class.getName()).log(
					Level.SEVERE, null, ex);
			throw new IOException(ex);
		} catch (SAXException ex) {
			Logger.getLogger(MacOSXDeployerTool.class.getName()).log(
					Level.SEVERE, null, ex);
			throw new IOException(ex);
		} catch (FileNotFoundException ex) {
			Logger.getLogger(MacOSXDeployerTool.class.getName()).log(
					Level.SEVERE, null, ex);
			throw ex;
		} catch (TransformerException ex) {
			Logger.getLogger(MacOSXDeployerTool.class.getName()).log(
					Level.SEVERE, null, ex);
			throw new IOException(ex);
		} catch (IOException ex) {
			Logger.getLogger(MacOSXDeployerTool.class.getName()).log(
					Level.SEVERE, null, ex);
			throw ex;
		}
	}

	/**
	 * Adds the UE filter, then the volume filter. Each call rereads and rewrites the file. The
	 * stylesheet paths are those of ue.xsl and vol.xsl in the target directory they were copied
	 * to, for example <home>/docs/metopes/ue.xsl. A missing file is only logged, an import error
	 * is thrown.
	 */
	protected void importFilters(File filterFile) throws IOException,
			DeployException {
		if (filterFile.exists()) {
			File targetDir = TelreVex.getInstance().getOoXSLTargetDir();
			importFilter(filterFile,
					TelreVex.getInstance().getOofficeUEFilterResource(),
					new File(targetDir, TelreVex.OO_TO_TEI_XSL).getPath());
			importFilter(filterFile,
					TelreVex.getInstance().getOofficeVolFilterResource(),
					new File(targetDir, TelreVex.OO_TO_BOOK_XSL).getPath());

			Console.log(TelreVex.getInstance().getI18n()
					.getString("log.filterInstallDone"));
		} else {
			Console.log(TelreVex.getInstance().getI18n()
					.getString("error.noFilter"));
		}
	}

	/**
	 * Deploy all files into installation directories of OpenOffice. Should be
	 * overrided in subclasses.
	 */
	abstract void deployOOffice() throws DeployException;

	/**
	 * Deploy all files into installation directories of InDesign. Should be
	 * overrided in subclasses.
	 */
	abstract void deployInDesign() throws DeployException;

	public abstract List<File> aidPrepare(String path) throws DeployException;

	public String getXxeInstallPath() {
		return xxeInstallPath;
	}

	public String getOOfficeInstallPath() {
		return oofficeInstallPath;
	}

	public String getIndesignInstallPath() {
		return indesignInstallPath;
	}

	/**
	 * A listener is registered at most once. Events reach listeners synchronously, in registration
	 * order.
	 */
	public void addDeploymentListener(DeploymentListener dl) {
		if (!deployementListeners.contains(dl)) {
			deployementListeners.add(dl);
		}
	}

	public void removeDeploymebtListener(DeploymentListener dl) {
		deployementListeners.remove(dl);
	}

	public void fireInDesignDectectionChanged(boolean detected) {
		for (DeploymentListener dl : deployementListeners) {
			dl.inDesignDectectionChanged(detected);
		}
	}

	public void fireScriptsInstallChanged(boolean installed) {
		for (DeploymentListener dl : deployementListeners) {
			dl.scriptsInstallChanged(installed);
		}
	}

	public TelreVex.officeSoftware getOfficeSoftware() {
		return officeSoftware;
	}

	/**
	 * Duplicates are ignored, and insertion order is kept as the deployment order.
	 */
	public void addInDesignVersion(String v) {
		if (!inDesignVersions.contains(v)) {
			inDesignVersions.add(v);
		}
	}
	
	public void removeInDesignVersion(String v) {
		inDesignVersions.remove(v);
	}

	public void setXxeInstallPath(String xxeInstallPath) {
		this.xxeInstallPath = xxeInstallPath;
	}

	public void setOOfficeInstallPath(String oofficeInstallPath) {
		this.oofficeInstallPath = oofficeInstallPath;
	}

	public void setIndesignInstallPath(String indesignInstallPath) {
		this.indesignInstallPath = indesignInstallPath;
	}

	public void setOfficeSoftware(
			TelreVex.officeSoftware officeSoftware) {
		this.officeSoftware = officeSoftware;
	}

	public void clearInDesignVersions() {
		inDesignVersions.clear();
		
	}
}
