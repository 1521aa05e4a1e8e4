package telrevex.gui;

import javax.swing.JTextArea;

/**
 * Journal des étapes du déploiement, affiché par le bouton "Console".
 */
public class Console {

    /**
     * Zone de texte, non éditable, qui reçoit le journal.
     */
    public static JTextArea gui = new JTextArea();

    static {
        gui.setEditable(false);
    }

    /**
     * Ajoute un message au journal, suivi d'un saut de ligne.
     * @param message le message à ajouter.
     */
    public static void log(String message) {
        gui.append(message + "\n");
    }

    /**
     * Vide le journal.
     */
    public static void clear() {
        gui.setText("");
    }
}
