/*
 * Describes one REST call for BCRestTemplate to run. The fields are final, but the header and
 * parameter maps are stored and returned by reference, so a caller who edits them afterwards
 * changes the request. LinkedHashMap keeps insertion order, which fixes the order of the query
 * parameters buildQuery writes.
 */
package at.privatra.sdk.core.network;

import java.util.LinkedHashMap;

/**
 * One REST call: a path relative to the template's root URL, the method, the headers (null values
 * are not sent) and the parameters, plus an optional client certificate.
 */
public final class BCRestRequest {
    private final String path;
    private final BCRestRequestMethod method;
    private final LinkedHashMap<String, String> headers;
    private final LinkedHashMap<String, Object> params;
    private final BCRestRequestCertificateSpec certificateSpec;

    /**
     * Delegates with a null certificate spec, so requestSecureSync presents no client certificate
     * for this request.
     */
    public BCRestRequest(String path, BCRestRequestMethod method, LinkedHashMap<String, String> headers, LinkedHashMap<String, Object> params) {
        this(path, method, headers, params, null);
    }

    public BCRestRequest(String path, BCRestRequestMethod method, LinkedHashMap<String, String> headers, LinkedHashMap<String, Object> params, BCRestRequestCertificateSpec certificateSpec) {
        this.path = path;
        this.method = method;
        this.headers = headers;
        this.params = params;
        this.certificateSpec = certificateSpec;
    }

    public String getPath() {
        return path;
    }

    public BCRestRequestMethod getMethod() {
        return method;
    }

    public LinkedHashMap<String, String> getHeaders() {
        return headers;
    }

    public LinkedHashMap<String, Object> getParams() {
        return params;
    }

    public BCRestRequestCertificateSpec getCertificateSpec() {
        return certificateSpec;
    }
}
