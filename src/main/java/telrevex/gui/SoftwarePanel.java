package telrevex.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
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
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import telrevex.PoleDocDeployerToolManager;
import telrevex.TelreVex;
import telrevex.event.BrowseListener;

/**
 * Panel récapitulatif d'un élément destiné à être déployé par le POLEDOC Deployer :
 * - Libellé ;
 * - Chemin d'installation ;
 * - Bouton parcourir;
 * - Bouton à propos.
 */
public class SoftwarePanel extends JPanel {

    /**
     * Champ de saisie du chemin de d'installation.
     */
    private JTextField installField;
    /**
     * Case à cocher de déploiement, avec son libellé.
     */
    private JCheckBox deployCheckBox;
    /**
     * Bouton "Parcourir".
     */
    private JButton browseButton;
    /**
     * Bouton "A Propos".
     */
    private JButton aboutButton;
    /**
     * Libellé du chemin d'installation.
     */
    private JLabel installLabel;

    /**
     * Dimensions du champ de texte du chemin d'installation.
     */
    private Dimension FIELD_DIMENSION = new Dimension(250, 25);
    /**
     * Eléments dont dépend le panel courant.
     */
    private SoftwarePanel[] dependencies;
    /**
     * Le panel est activé.
     * A de multiples fins, telles que désactiver les modifications.
     */
    private boolean enabled;
    /**
     * Texte affiché par le bouton "A propos".
     */
    private String aboutText;
    /**
     * Boîte verticale pour empiler la case à cocher et les field.
     */
    protected Box wrapper;
    /**
     * Panneau stockant le champ de texte, le bouton A Propos, et le bouton Parcourir, avec libellé.
     */
    private JPanel installPane;
    /**
     * Les listeners relatifs au bouton "Parcourir".
     */
    private List<BrowseListener> browseListeners;
    /**
     * Le panneau sur lequel est intégrée la case à cocher.
     */
    protected JPanel deployPane;


    /**
     * Constructeur du panel.
     *
     * @param label        libellé du panel
     * @param software     jeton désignant le package en cours d'installation
     * @param action       jeton désignant l'action en cours
     * @param dependencies les éléments dont dépend le panel en cours
     */
    public SoftwarePanel(final String label, final String software, final String action, final SoftwarePanel... dependencies) {
        this(label, software, null, action, dependencies);
    }


    /**
     * Constructeur du panel.
     *
     * @param label        libellé du panel
     * @param software     jeton désignant le package en cours d'installation
     * @param about        aide présentée par le panneau
     * @param action       jeton désignant l'action en cours
     * @param dependencies les éléments dont dépend le panel en cours
     */
    public SoftwarePanel(final String label, final String software, final String about, String action, final SoftwarePanel... dependencies) {
        this.dependencies = dependencies;
        this.aboutText = about;
        this.browseListeners = new ArrayList<>();

        this.wrapper = Box.createVerticalBox();

        // Chargement du panel stockant la case à cocher
        this.deployPane = new JPanel(new BorderLayout());

        // Chargement de la case à cocher
        this.deployCheckBox = new JCheckBox(TelreVex.getInstance().getI18n().getString("deploy") + " " + label);
        this.deployPane.add(this.deployCheckBox, BorderLayout.WEST);

        // Chemin d'installation
        this.installPane = new JPanel(new BorderLayout());
        // The label key is the software token followed by "_install_location", so every token
        // needs such an entry in the resources.
        this.installLabel = new JLabel(TelreVex.getInstance().getI18n().getString(software + "_install_location"));
        this.installLabel.setPreferredSize(new Dimension(250, 25));
        this.installField = new JTextField();
        // The path can only be set through the "Parcourir" chooser, never typed.
        this.installField.setEditable(false);
        this.installField.setPreferredSize(FIELD_DIMENSION);

        // The icons are loaded relative to this class's package. A missing resource makes
        // getResource return null.
        this.browseButton = new JButton(new ImageIcon(this.getClass().getResource("resources/images/browse.png")));
        this.aboutButton = new JButton(new ImageIcon(this.getClass().getResource("resources/images/about.png")));

        // On Windows the about button is drawn as a bare icon. Elsewhere it gets a 20-pixel gap on
        // its left.
        if (PoleDocDeployerToolManager.isOnWindowsSystem()) {
            this.aboutButton.setBorder(null);
            this.aboutButton.setBorderPainted(false);
            this.aboutButton.setContentAreaFilled(false);
        } else {
            this.aboutButton.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
        }

        this.browseButton.setToolTipText(TelreVex.getInstance().getI18n().getString("browse"));
        this.aboutButton.setToolTipText(TelreVex.getInstance().getI18n().getString("about"));
        this.installPane.add(this.installLabel, BorderLayout.WEST);
        this.installPane.add(this.installField, BorderLayout.CENTER);
        JPanel browseAboutPane = new JPanel();
        browseAboutPane.add(this.browseButton);
        // The about button is only shown when the text is non-null and non-empty. Its listener is
        // still registered below.
        if (this.aboutText != null && !this.aboutText.equals("")) {
            browseAboutPane.add(this.aboutButton);
        }

        this.installPane.add(browseAboutPane, BorderLayout.EAST);

        // Ajout des listeners...
        // ... case à cocher
        this.deployCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                setInstallEnabled(SoftwarePanel.this.deployCheckBox.isSelected());
                // si le champ est coché, les dépendances le sont aussi
                if (SoftwarePanel.this.deployCheckBox.isSelected()) {
                    // Only direct dependencies are checked. setSelected on their boxes fires no
                    // action, so their own dependencies are left unchanged. Unchecking this box
                    // never unchecks them. With no dependencies given, the varargs array is empty
                    // and nothing happens.
                    for (SoftwarePanel sp : dependencies) {
                        sp.getCheckBox().setSelected(true);
                        sp.setInstallEnabled(true);
                    }
                }
            }
        });
        // ... bouton parcourir
        this.browseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The chooser always opens at the filesystem root.
                JFileChooser jfc = new JFileChooser("/");
                jfc.setFileFilter(new FileFilter() {

                    @Override
                    public boolean accept(File file) {
                        // Directories must be accepted so the user can navigate. A ".app" bundle
                        // is itself a directory, which is why FILES_AND_DIRECTORIES is used below.
                        return file.getAbsolutePath().endsWith(".app") || file.isDirectory();
                    }

                    @Override
                    public String getDescription() {
                        // Outside Mac the filter shows an empty description.
                        return (PoleDocDeployerToolManager.isOnMacSystem() ? ".app file(s)" : "");
                    }
                });
                jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

                boolean checked = false;
                // The chooser reopens after each invalid selection until checkField accepts the
                // path or the user cancels. Cancelling keeps the previous field text.
                while (!checked) {
                	if (jfc.showOpenDialog(SoftwarePanel.this) == JFileChooser.APPROVE_OPTION) {
                        installField.setText(jfc.getSelectedFile().getAbsolutePath());
                        checked = checkField();
                        if (!checked) {
                            JOptionPane.showMessageDialog(SoftwarePanel.this, TelreVex.getInstance().getI18n().getString("bad_field"),
                                    TelreVex.getInstance().getI18n().getString("bad_fields_title"), JOptionPane.INFORMATION_MESSAGE);
                        }
                        // Listeners are notified after every approved selection, including ones
                        // just rejected by checkField.
                        fireFolderChanged();
                    } else {
                        checked = true;
                    }
                }
            }
        });

        this.aboutButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                JOptionPane.showMessageDialog(aboutButton, aboutText, "Infos", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        // Calling setSelected does not fire the ActionListener, so dependencies are not checked at
        // construction time. The install field stays enabled because enabled starts true.
        this.deployCheckBox.setSelected(true);

        this.wrapper.add(this.deployPane);
        this.wrapper.add(this.installPane);
        this.add(this.wrapper);

        this.enabled = true;
        this.installField.setToolTipText(TelreVex.getInstance().getI18n().getString("field_tooltip"));
    }


    /**
     * Activation/Désactivation de la saisie/sélection du chemin d'installation du package.
     *
     * @param install vrai pour activer la saisie du chemin d'installation
     */
    public void setInstallEnabled(boolean install) {
        this.installField.setEnabled(install);
        this.browseButton.setEnabled(install);
        // This flag, not the component's own enabled state, drives getInstallPath, checkField and
        // isEnabled.
        this.enabled = install;
    }

    /**
     * Obtention du chemin d'installation spécifié dans le champ de saisie.
     *
     * @return chemin d'installation entré dans le champ correspondant, ou null si le panel est désactivé
     */
    public String getInstallPath() {
        // Returns null, not the text, when disabled. checkField treats null as valid, so a
        // disabled panel always passes validation.
        return this.enabled ? this.installField.getText() : null;
    }

    /**
     * Obtention de la case à cocher du panneau en cours.
     *
     * @return case à cocher du panneau
     */
    public JCheckBox getCheckBox() {
        return this.deployCheckBox;
    }

    /**
     * Est-ce que le panel est activé ?
     *
     * @return est-ce que le panel est activé ?
     */
    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Vérifie le champ de saisie : renvoie vrai si le panel est désactivé, sinon si le champ n'est pas vide
     * (et, sous Mac, se termine par ".app").
     *
     * @return vrai si le champ saisi est valide
     */
    public boolean checkField() {
        // A disabled panel needs no path, so it is always valid.
        if (this.getInstallPath() == null) {
            return true;
        }
        if (PoleDocDeployerToolManager.isOnMacSystem()) {
            // On Mac the path must be non-empty and end with ".app". Elsewhere any non-empty path
            // is accepted.
            return !this.getInstallPath().equals("") && this.getInstallPath().endsWith(".app");
        } else {
            return !this.getInstallPath().equals("");
        }
    }

    /**
     * Retire le champ de saisie du panel.
     */
    public void setPathPaneVisible(boolean visible) {
        // Once removed, the install pane is not re-added by this method.
        this.wrapper.remove(this.installPane);
        this.wrapper.updateUI();
        // The 20-pixel top border keeps vertical spacing once the install pane is gone.
        this.wrapper.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
    }

    /**
     * Exécute les actions relatives à un changement de dossier.
     */
    public void fireFolderChanged() {
        for (BrowseListener listener : this.browseListeners) {
            listener.folderChanged();
        }
    }

    /**
     * Ajout d'un listener relatif au bouton "Parcourir".
     */
    public void addBrowseListener(BrowseListener listener) {
        this.browseListeners.add(listener);
    }
}
