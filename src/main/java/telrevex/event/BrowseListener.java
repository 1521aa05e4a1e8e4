package telrevex.event;

/** Listeners générique associé à un bouton "Browse" ({@link telrevex.gui.SoftwarePanel}).
 */
public interface BrowseListener {
    /** Appelé dans le cas ou le traitement associé a été réalisé avec succès.
     */
    void folderChanged();
}
