package de.pelrivo.webapp.library.utils;

/**
 * Checked exception that carries the name of a build flavor the code cannot handle.
 * ResourceHelper.getMainURL is declared to throw it.
 */
public class UnsupportedBuildFlavorException extends Exception {

    /**
     * Kept separately from the detail message. getMessage() does not include it unless the caller
     * put it into the message.
     */
    public String buildFlavor;

    /**
     * Constructs a new exception with {@code null} as its detail message.  The cause is not
     * initialized, and may subsequently be initialized by a call to {@link #initCause}.
     */
    public UnsupportedBuildFlavorException(String buildFlavor) {
        // The flavor is stored as given and may be null. getUnsupportedBuildFlavor returns it
        // unchanged.
        this.buildFlavor = buildFlavor;
    }

    public String getUnsupportedBuildFlavor() {
        return this.buildFlavor;
    }

    /**
     * Constructs a new exception with the specified detail message.  The cause is not initialized,
     * and may subsequently be initialized by a call to {@link #initCause}.
     *
     * @param message the detail message. The detail message is saved for later retrieval by the
     *                {@link #getMessage()} method.
     */
    public UnsupportedBuildFlavorException(String message, String buildFlavor) {
        // Only the message goes to Exception. The flavor is read through
        // getUnsupportedBuildFlavor, not getMessage.
        super(message);
        this.buildFlavor = buildFlavor;
    }

    /**
     * Constructs a new exception with the specified detail message and cause.  <p>Note that the
     * detail message associated with {@code cause} is <i>not</i> automatically incorporated into
     * this exception's detail message.
     *
     * @param message the detail message (which is saved for later retrieval by the
     *                {@link #getMessage()} method).
     * @param cause the cause (which is saved for later retrieval by the {@link #getCause()}
     *              method).  (A <tt>null</tt> value is permitted, and indicates the cause
     *              is nonexistent or unknown.)
     */
    public UnsupportedBuildFlavorException(String message, Throwable cause, String buildFlavor) {
        super(message, cause);
        this.buildFlavor = buildFlavor;
    }

    /**
     * Constructs a new exception with the specified cause and a detail message of
     * ({@code cause==null ? null : cause.toString()}) (which
     * typically contains the class and detail message of {@code cause}).  This constructor is
     * useful for exceptions that are little more than wrappers for other throwables.
     *
     * @param cause the cause (which is saved for later retrieval by the {@link #getCause()}
     *              method).  (A <tt>null</tt> value is permitted, and indicates the cause
     *              is nonexistent or unknown.)
     */
    public UnsupportedBuildFlavorException(Throwable cause, String buildFlavor) {
        super(cause);
        // The detail message comes from the cause, so the flavor is available only through
        // getUnsupportedBuildFlavor.
        this.buildFlavor = buildFlavor;
    }
}
