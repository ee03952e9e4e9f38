package at.privatra.sdk.token;

/**
 * Supplies the legal texts (terms and privacy) the host app wants the user to accept.
 */
public interface BCCustomLegalProvider {

    /**
     * @return the current legal texts, or null when there are none
     */
    public BCLegal getLegal();
}
