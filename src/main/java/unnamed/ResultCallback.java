package unnamed;

/**
 * Receives the profile installer's results and its compressed-profile diagnostic.
 */
public interface ResultCallback {
    void onDiagnostic();

    void onResult(int code, Object data);
}
