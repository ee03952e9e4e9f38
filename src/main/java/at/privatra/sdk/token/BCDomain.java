/*
 * Chooses the base endpoint for a domain and environment: BCN reads its own string resources, and
 * BCE delegates to the environment.
 */
package at.privatra.sdk.token;

import android.content.Context;

/**
 * Backend domain the SDK talks to. BCE uses the environment's hosts as they are; BCN swaps the
 * base endpoint of each host for the BCN one.
 */
public enum BCDomain {
    BCE,
    BCN;

    /**
     * @return the base endpoint of this domain in the given environment
     */
    public String getBaseEndpoint(Context context, BCTokenManager.Environment environment) {
        if (this == BCN) {
            switch (environment) {
                case SANDBOX:
                    return context.getString(R.string.privatra_sdk_token_base_endpoint_bcn_sandbox);
                case STAGING:
                    return context.getString(R.string.privatra_sdk_token_base_endpoint_bcn_staging);
                // Every environment other than SANDBOX and STAGING gets the production resource.
                default:
                    return context.getString(R.string.privatra_sdk_token_base_endpoint_bcn_production);
            }
        }
        // Reached only for BCE.
        return environment.getBaseEndpoint(context);
    }
}
