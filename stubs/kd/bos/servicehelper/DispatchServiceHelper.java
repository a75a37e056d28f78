/*
 * Stand-in for the host platform's cross-module service dispatch: the call is recorded and
 * answered by the handler registered for cloud / app / service / method; with none it answers
 * null, as when that module is absent.
 */
package kd.bos.servicehelper;

import java.util.function.Function;

import kd.bos.standin.Registry;

public class DispatchServiceHelper {

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Registry.record(String.join("/", cloud, app, service, method), args);
        Function<Object[], Object> handler = Registry.service(cloud, app, service, method);
        return handler == null ? null : (T) handler.apply(args);
    }
}
