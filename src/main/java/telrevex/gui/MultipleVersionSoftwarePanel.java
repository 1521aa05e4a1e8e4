package telrevex.gui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import telrevex.TelreVex;

/** Panel de l'interface spécifique pour le choix des différentes
 * versions d'un logiciel.
 */
public class MultipleVersionSoftwarePanel extends SoftwarePanel {
    /** Combobox contenant les différentes versions disponibles. */
    private JComboBox versionsCombobox;

    /**
     * Construction du panel spécifique.
     * @param versions Tableau des versions disponibles.
     * @param label Nom affiché dans la GUI.
     * @param software Identifiant de la version.
     * @param about Description du logiciel affiché au clic sur le bouton "A Propos...".
     * @param action Identifiant de l'action associée au bouton spécifique.
     * @param dependencies Services requit par le logiciel qui seront affichés.
     */
    public MultipleVersionSoftwarePanel(TelreVex.officeSoftware[] versions, String label, String software,
            String about, String action, SoftwarePanel... dependencies) {
        super(label, software, about, action, dependencies);
        this.versionsCombobox = new JComboBox(versions);

        // The parent's deploy pane moves into a new row next to the version combo. It relies on
        // wrapper and deployPane being built by the super constructor.
        this.wrapper.remove(deployPane);
        JPanel wrapDeploy = new JPanel(new BorderLayout());
        JPanel westDeployPane = new JPanel();
        westDeployPane.add(deployPane);
        westDeployPane.add(versionsCombobox);
        wrapDeploy.add(westDeployPane, BorderLayout.WEST);
        // Negative insets shift the row 5 pixels left, and the whole panel 5 pixels up at the last
        // line.
        wrapDeploy.setBorder(BorderFactory.createEmptyBorder(0, -5, 0, 0));
        deployPane.setBorder(null);
        // Index 0 puts the row first in wrapper.
        this.wrapper.add(wrapDeploy, 0);
        this.setBorder(BorderFactory.createEmptyBorder(-5, 0, 0, 0));
    }

    /** Retourne l'identifiant du logiciel sélectionné par l'utilisateur.
     * @return L'identifiant du logiciel déterminé par la sélection de l'utilisateur.
     */
    public TelreVex.officeSoftware getSoftwareVersion() {
        // The combo holds only the officeSoftware values given to the constructor. A non-empty
        // array starts with its first item selected, and an empty one returns null.
        return (TelreVex.officeSoftware) this.versionsCombobox.getSelectedItem();
    }
}
