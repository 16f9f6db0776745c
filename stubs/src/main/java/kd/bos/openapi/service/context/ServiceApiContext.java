/* Stand-in of the platform: the web API request being served, with its headers (any case). */
package kd.bos.openapi.service.context;

import java.util.Map;
import java.util.TreeMap;

public class ServiceApiContext {
    private static final ThreadLocal<ServiceApiContext> CURRENT = ThreadLocal.withInitial(ServiceApiContext::new);

    private final Map<String, String> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public static ServiceApiContext getRequest() {
        return CURRENT.get();
    }

    /** Starts a request with these headers on the calling thread. */
    public static void begin(Map<String, String> headers) {
        ServiceApiContext context = new ServiceApiContext();
        context.requestHeaders.putAll(headers);
        CURRENT.set(context);
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }
}
