/*
 * Holds one process-wide instance that create replaces. Until then the instance has no provider
 * and no state, so queries return null and acceptTerms does nothing. Texts come from the provider
 * first and from the cached copy when the provider returns none.
 */
package at.privatra.sdk.token;

/**
 * Legal texts from the host app's {@link BCCustomLegalProvider}: the latest texts are cached in the
 * session state, the accepted version is kept as its acceptedLegalVersion (-1 = none accepted). Reached
 * through {@link #Companion}, as the callers do.
 */
final class BCLegalRepository {
    static final Companion Companion = new Companion();
    private static BCLegalRepository instance = new BCLegalRepository(null, null);

    private final BCCustomLegalProvider provider;
    private final TokenSessionState state;

    private BCLegalRepository(BCCustomLegalProvider provider, TokenSessionState state) {
        this.provider = provider;
        this.state = state;
    }

    static final class Companion {
        private Companion() {
        }

        BCLegalRepository getInstance() {
            return instance;
        }

        void create(BCCustomLegalProvider provider, TokenSessionState state, BCTokenManager.Environment environment) {
            instance = new BCLegalRepository(provider, state);
        }
    }

    private BCLegal current() {
        BCLegal legal = provider != null ? provider.getLegal() : null;
        // The cache is used only when the provider yields nothing and a state exists; texts from
        // the provider always win over the cache.
        return legal != null || state == null ? legal : state.getLegalInfo();
    }

    String getPrivacyUrl() {
        BCLegal legal = current();
        return legal != null ? legal.getPrivacyUrl() : null;
    }

    /**
     * Fetches the texts from the provider, caches them and hands them to the callback.
     */
    void sync(BCTokenManager.BCTokenResultCallback<BCLegal> callback) {
        BCLegal legal = provider != null ? provider.getLegal() : null;
        // Only non-null texts overwrite the cache, so a provider returning null leaves the last
        // cached texts for current to return.
        if (legal != null && state != null) {
            state.setLegalInfo(legal);
        }
        if (callback != null) {
            callback.onResult(current());
        }
    }

    /**
     * Marks the current texts as accepted.
     */
    void acceptTerms() {
        BCLegal legal = current();
        if (legal != null && state != null) {
            state.setAcceptedLegalVersion(legal.getVersion());
        }
    }

    /**
     * @return the texts the user has not accepted yet, or null
     */
    BCLegal getLegal(BCSdkState sdkState) {
        BCLegal legal = current();
        int accepted = state != null ? state.getAcceptedLegalVersion() : -1;
        // Texts count as unaccepted when their version is higher than the accepted one. With -1
        // any version from 0 shows; after accepting version 3, texts stay hidden until version 4
        // arrives.
        return legal != null && legal.getVersion() > accepted ? legal : null;
    }
}
