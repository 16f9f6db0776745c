/* Stand-in of the platform: hands out a platform service by its type. */
package kd.bos.service;

public class ServiceFactory {

    public static <T> T getService(Class<T> type) {
        try {
            return type.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
