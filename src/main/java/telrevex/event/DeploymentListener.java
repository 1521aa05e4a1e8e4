package telrevex.event;

/** Listeners générique lié à l'avancement d'un déploiement.
 */
public interface DeploymentListener {
    /** Indique si le logiciel Adobe InDesign a été détecté.
     * @param detected <code>true</code> si InDesign a été détecté.
     */
    void inDesignDectectionChanged(boolean detected);
    /** Indique si l'import des scripts InDesign a été réalisé.
     * @param installed <code>true</code> si l'import a été réalisé avec succès.
     */
    void scriptsInstallChanged(boolean installed);
}
