package unnamed;

/**
 * Sets the system bars' icon appearance: clearing the light navigation-bar and status-bar
 * appearance gives both bars light icons.
 */
public abstract class InsetsController {
    public abstract void clearLightNavigationBars();

    public abstract void clearLightStatusBars();
}
