package unnamed;

/**
 * Sets the system bars' icon appearance. Despite the names, show() clears the light
 * navigation-bar appearance and hide() clears the light status-bar appearance, so both bars get
 * light icons.
 */
public abstract class InsetsController {
    public abstract void show();

    public abstract void hide();
}
