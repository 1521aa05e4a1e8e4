/*
 * Builds the Swing window that drives an InDesign deployment through a PoleDocDeployerTool and
 * shows its progress. The frame listens to its InDesign SoftwarePanel for folder changes and to
 * the deployer for detection and install events. When a folder is chosen, the InDesign entries
 * found by aidPrepare reset and refill the deployer's version list, one checkbox per entry when
 * there are several. Install clears the console, passes the chosen path, checks the field and runs
 * deploy, then shows a dialog. Deployer events turn the state labels green or red on the event
 * dispatch thread.
 */
package telrevex.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import telrevex.DeployException;
import telrevex.PoleDocDeployerTool;
import telrevex.TelreVex;
import telrevex.event.BrowseListener;
import telrevex.event.DeploymentListener;

/**
 * Main frame autonome basée sur Swing dédiée au déploiement.
 */
public class TelreVexGUI extends JFrame implements DeploymentListener, BrowseListener {

    /**
     * Panel de configuration.
     */
    private JPanel configPane;
    /* Panel de déploiement  pour le logiciel InDesign. */
    private SoftwarePanel inDesignPane;
    /**
     * Bouton de déclenchement du traitement.
     */
    private JButton installButton;
    /**
     * Bouton d'annulation du traitement.
     */
    private JButton cancelButton;
    /**
     * Bouton d'affichage conditionnel de la console.
     */
    private JToggleButton consoleButton;
    /**
     * Zone de défilement associée à la zone d'affichage de la console.
     */
    private JScrollPane logScroll;
    /**
     * The two labels below start with the orange icon and switch to green or red once the deployer
     * reports a result.
     */
    private JPanel statePanel;
    private JLabel inDesignDectection;
    private JLabel scriptsInstall;
    /* Icônes d'indication des états de déploiement. */
    private ImageIcon orangeIcon;
    private ImageIcon greenIcon;
    private ImageIcon redIcon;
    /**
     * A vertical box, under a titled border, that stacks the two InDesign state labels.
     */
    private Box aidStatePanel;
    /**
     * Checkbox de l'interface en fonction du nombre de versions installées
     */
    private List<JCheckBox> aidVersionCheckBoxes;
    /**
     * Rebuilt by each folderChanged call. With several versions it holds one checkbox per entry.
     */
    private JPanel aidVersionsPanel;
    /**
     * Implémentation du vrai traitement.
     */
    private PoleDocDeployerTool deployer;

    /**
     * A CardLayout panel that shows either the state panel or the console, depending on the
     * console toggle.
     */
    private JPanel stateAndConsolePane;

    /* Identifiants des actions associées aux différents boutons de traitement. */
    /**
     * Identifiant de l'action associée au bouton de navigation dans le répertoire
     * d'installation d'InDesign.
     */
    public final static String IN_DESIGN_BROWSE_CMD = "AID_BROWSE";

    public final static String XXE_BROWSE_CMD = "XXE_BROWSE";
    public final static String OOFFICE_BROWSE_CMD = "OOFFICE_BROWSE";

    /* Identifiants des panels associées aux onglets console et indication des états. */
    private final String STATE_PANEL = "statepane";
    /**
     * These names must match those passed to add and show on stateAndConsolePane.
     */
    private final String CONSOLE_PANEL = "consolepane";

    /**
     * Création de l'instance.
     */
    public TelreVexGUI(PoleDocDeployerTool dep) {
        // The deployer is stored first because the listeners registered below use it.
        this.deployer = dep;
        
        JPanel helpPane = new JPanel();
        // %PATH% is home + install directory + separator + APP_NAME, and the install directory is
        // joined to home with no separator of its own. For example, home "/home/u" and "/.apps"
        // give "/home/u/.apps/" followed by APP_NAME.
        String help = TelreVex.getInstance().getI18n().getString("packager_help")
                .replace("%PATH%", System.getProperty("user.home") + TelreVex.getInstance().getInstallDirectory() + System.getProperty("file.separator") + TelreVex.APP_NAME);
        helpPane.add(new JLabel(help));

        // Panels de configuration
        this.configPane = new JPanel(new GridLayout(1, 1));

        // "aid" is the software identifier, and IN_DESIGN_BROWSE_CMD is the action of its browse
        // button.
        this.inDesignPane = new SoftwarePanel(TelreVex.getInstance().getI18n().getString("aid_import"),
                "aid", TelreVex.getInstance().getI18n().getString("aid_about_html"),
                IN_DESIGN_BROWSE_CMD);
        // A completed browse calls back into folderChanged below.
        this.inDesignPane.addBrowseListener(this);
        JPanel indesignWrap = new JPanel(new BorderLayout());
        indesignWrap.add(inDesignPane, BorderLayout.WEST);

        this.configPane.add(indesignWrap);
     
        // Panels d'états
        // Les différentes icônes d'état
        this.orangeIcon = new ImageIcon(getClass().getResource("resources/images/orange.png"));
        this.redIcon = new ImageIcon(getClass().getResource("resources/images/red.png"));
        this.greenIcon = new ImageIcon(getClass().getResource("resources/images/green.png"));
        // Panel de d'indication des états de déploiement.
        this.statePanel = new JPanel(new GridLayout(2, 1));
        // InDesign
        this.inDesignDectection = new JLabel(TelreVex.getInstance().getI18n().getString("in_design_detection"));
        this.inDesignDectection.setIcon(this.orangeIcon);
        this.scriptsInstall = new JLabel(TelreVex.getInstance().getI18n().getString("scripts_install"));
        this.scriptsInstall.setIcon(this.orangeIcon);
        this.aidStatePanel = Box.createVerticalBox();
        this.aidStatePanel.add(inDesignDectection);
        this.aidStatePanel.add(scriptsInstall);
        this.aidStatePanel.setBorder(BorderFactory.createTitledBorder(
                TelreVex.getInstance().getI18n().getString("in_design_deploy_border")));
        this.statePanel.add(aidStatePanel);
        // Affichage de la console
        this.logScroll = new JScrollPane(Console.gui);

        // Panel de déclenchement
        JPanel buttonsPane = new JPanel();
        this.installButton = new JButton(
                TelreVex.getInstance().getI18n().getString("install"));
        this.cancelButton = new JButton(
                TelreVex.getInstance().getI18n().getString("cancel"));
        this.consoleButton = new JToggleButton(TelreVex.getInstance().getI18n().getString("console"));
        buttonsPane.add(installButton);
        buttonsPane.add(consoleButton);
        buttonsPane.add(cancelButton);
        this.installButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // The deployment is queued on the event dispatch thread and runs after the click
                // event has finished.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The console is cleared so that it only shows the log of this run.
                            Console.clear();

                            // The path is given to the deployer before validation, so the deployer
                            // holds it even when checkFields fails.
                            deployer.setIndesignInstallPath(getInDesignInstallPath());

                            if (!checkFields()) {
                                JOptionPane.showMessageDialog(TelreVexGUI.this,
                                        TelreVex.getInstance().getI18n().getString("bad_fields"), 
                                        TelreVex.getInstance().getI18n().getString("bad_fields_title"),
                                        JOptionPane.INFORMATION_MESSAGE);
                                return;
                            }
                            // Only a DeployException is caught below; any other exception from
                            // deploy escapes this handler.
                            deployer.deploy();

                            JOptionPane.showMessageDialog(TelreVexGUI.this,
                                    TelreVex.getInstance().getI18n().getString("install_completed"),
                                    TelreVex.getInstance().getI18n().getString("install_completed_title"),
                                    JOptionPane.INFORMATION_MESSAGE);

                            revalidate();
                        } catch (DeployException ex) {
                            JOptionPane.showMessageDialog(TelreVexGUI.this,
                                    ex.getMessage(),
                                    TelreVex.getInstance().getI18n().getString("install_failed"),
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    }
                });
            }
        });
        this.cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Cancel ends the JVM at once, with no confirmation and no wait for work still
                // running.
                System.exit(0);
            }
        });

        this.stateAndConsolePane = new JPanel(new CardLayout());
        this.stateAndConsolePane.add(statePanel, STATE_PANEL);
        this.stateAndConsolePane.add(logScroll, CONSOLE_PANEL);
        this.consoleButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // When the toggle is selected the console card is shown; otherwise the state card
                // is shown.
                String target = consoleButton.isSelected() ? CONSOLE_PANEL : STATE_PANEL;
                CardLayout cl = (CardLayout) stateAndConsolePane.getLayout();
                cl.show(stateAndConsolePane, target);
            }
        });
        // Unselected matches the first card added, which CardLayout shows at start.
        this.consoleButton.setSelected(false);

        // Création du panel Nord rassemblant les différents panels de configuration
        Box wrapNorth = Box.createVerticalBox();
        JPanel helpPaneWrapper = new JPanel(new BorderLayout());
        JPanel topWrapper = new JPanel();
        helpPaneWrapper.add(helpPane, BorderLayout.CENTER);
        helpPaneWrapper.add(new JLabel(new ImageIcon(
                getClass().getResource("resources/images/logopdn.png"))), BorderLayout.WEST);
        helpPaneWrapper.setBorder(BorderFactory.createTitledBorder(""));
        topWrapper.add(helpPaneWrapper);
        
        wrapNorth.add(topWrapper);
        wrapNorth.add(configPane);

        // Panel d'informations pour la gestions des versions d InDesign
        this.aidVersionCheckBoxes = new ArrayList<>();
        this.aidVersionsPanel = new JPanel();
        wrapNorth.add(aidVersionsPanel);
        // The 10x25 rigid area keeps the version panel 25 pixels tall while it has no checkboxes.
        aidVersionsPanel.add(Box.createRigidArea(new Dimension(10, 25)));

        // Assemblage de la fenêtre.
        getContentPane().add(wrapNorth, BorderLayout.NORTH);
        getContentPane().add(stateAndConsolePane, BorderLayout.CENTER);
        getContentPane().add(buttonsPane, BorderLayout.SOUTH);
        // Closing the window ends the whole application.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        pack();
        setTitle(TelreVex.getInstance().getI18n().getString("installer_title"));

        // EVENT 
        this.deployer.addDeploymentListener(this);
    }

    /**
     * Récupération du répertoire d'installation d'Adobe InDesign.
     *
     * @return Le répertoire saisi.
     */
    public String getInDesignInstallPath() {
        return inDesignPane.getInstallPath();
    }

    /**
     * @return Toujours OpenOffice.
     */
    public TelreVex.officeSoftware getOfficeSoftware() {
        // The result is a constant and does not depend on anything the user chooses.
        return TelreVex.officeSoftware.OPEN_OFFICE;
    }

    @Override
    public void inDesignDectectionChanged(final boolean detected) {
        // Deployer events can come from any thread, so the label is updated through invokeLater on
        // the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                setLabelFireIcon(inDesignDectection,detected);
            }
        });
    }

    @Override
    public void scriptsInstallChanged(final boolean installed) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                setLabelFireIcon(scriptsInstall,installed);
            }
        });
    }

    /**
     * Indication par un icône de la réussite ou non d'une opération de
     * traitement.
     *
     * @param jl Étiquette de désignation de l'opération visée.
     * @param ok Résultat de l'opération
     */
    private void setLabelFireIcon(JLabel jl, boolean ok) {
        // A result is either green or red; nothing here sets a label back to orange.
        jl.setIcon(ok ? this.greenIcon : this.redIcon);
        jl.repaint();
    }

    private boolean checkFields() {
        return inDesignPane.checkField();
    }

    // BROWSE EVENT
    @Override
    public void folderChanged() {
        try {
            Console.log("Répertoire installation InDesign = " + inDesignPane.getInstallPath());
            // If aidPrepare throws, the catch shows the error and the checkboxes and version list
            // from the previous choice are left unchanged.
            List<File> files = deployer.aidPrepare(inDesignPane.getInstallPath());
            // The panel and the deployer's version list are both cleared before refilling, so
            // choosing a folder twice does not add the same versions twice.
            aidVersionsPanel.removeAll();
            deployer.clearInDesignVersions();
            Console.log("nombre de version(s) =" + files.size());
            // No version found is reported as an error. A single version is deployed with no
            // checkbox to deselect it.
            if (files.isEmpty()) {
                throw new DeployException(TelreVex.getInstance().getI18n().getString("error.noAidVersion"));
            }
            if (files.size() == 1) {
                // une seule version
                aidVersionsPanel.updateUI();
                deployer.addInDesignVersion(files.get(0).getName());
            } else {
                // The HTML is built item by item. For example, entries "A" and "B" give
                // "<ul><li>A</li><li>B</li></ul>", which is then wrapped with the
                // aid_multi_versions text.
                String htmlInfo = "<ul>";
                aidVersionsPanel.add(Box.createRigidArea(new Dimension(10, 25)));
                aidVersionsPanel.add(new JLabel(TelreVex.getInstance().getI18n().getString("aid_scripts_deploy")));
                for (File f : files) {
                    htmlInfo += "<li>" + f.getName() + "</li>";
                    JCheckBox cb = new JCheckBox(f.getName());
                    aidVersionCheckBoxes.add(cb);
                    aidVersionsPanel.add(cb);
                    // Each version is added to the deployer before its checkbox is ticked.
                    // setSelected does not fire the ActionListener, which is added afterwards
                    // anyway, so no version is added twice.
                    deployer.addInDesignVersion(f.getName());
                    cb.setSelected(true);
                    cb.addActionListener(new ActionListener() {

                        public void actionPerformed(ActionEvent ae) {
                            // The checkbox text is the entry name, so it serves directly as the
                            // version identifier to add or remove.
                            JCheckBox c = (JCheckBox) ae.getSource();
                            if (c.isSelected()) {
                                deployer.addInDesignVersion(c.getText());
                            } else {
                                deployer.removeInDesignVersion(c.getText());
                            }
                        }
                    });
                }
                htmlInfo += "</ul>";
                htmlInfo = "<html>"
                    + TelreVex.getInstance().getI18n().getString("aid_multi_versions")
                    + htmlInfo + "</html>";
                // The dialog is modal, so the panel is refreshed only after the user closes it.
                JOptionPane.showMessageDialog(TelreVexGUI.this,
                        htmlInfo,
                        TelreVex.getInstance().getI18n().getString("aid_multi_versions_info"),
                        JOptionPane.INFORMATION_MESSAGE);
                aidVersionsPanel.updateUI();
            }
        } catch (DeployException ex) {
            // Any DeployException, including the one raised when no version is found, is shown
            // with the install_failed title.
            JOptionPane.showMessageDialog(TelreVexGUI.this,
                    ex.getMessage(),
                    TelreVex.getInstance().getI18n().getString("install_failed"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
