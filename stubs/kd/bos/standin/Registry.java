/*
 * Stand-in for the host platform's wiring: the handlers that answer for other modules'
 * services (DispatchServiceHelper), for operation keys the stand-in does not perform itself
 * (OperationServiceHelper), the extension plugins registered for a name (PluginProxy) and the
 * consumers of MQ queues. A test or a try registers them; calls are recorded. The project's own
 * eventual-consistency services are read from its registration, services.properties.
 */
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public final class Registry {

    /** Performs an operation key on an entity's records (pks or objects). */
    public interface OperationHandler {
        OperationResult execute(String entity, Object[] pksOrObjects, OperateOption option);
    }

    private static final Map<String, Function<Object[], Object>> SERVICES = new HashMap<>();
    private static final Map<String, OperationHandler> OPERATIONS = new HashMap<>();
    private static final Map<String, List<Object>> PLUGINS = new HashMap<>();
    private static final List<Object[]> CALLS = new ArrayList<>();
    private static final Map<String, Consumer<Object>> CONSUMERS = new HashMap<>();
    private static Properties ownServices;

    private Registry() {
    }

    public static synchronized void reset() {
        SERVICES.clear();
        OPERATIONS.clear();
        PLUGINS.clear();
        CALLS.clear();
        CONSUMERS.clear();
    }

    /** The class of the project's own service cloud / app / service (services.properties), or null. */
    public static synchronized String ownService(String cloud, String app, String service) {
        if (ownServices == null) {
            ownServices = new Properties();
            try (InputStream in = Registry.class.getClassLoader().getResourceAsStream("services.properties")) {
                if (in != null) {
                    ownServices.load(in);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return ownServices.getProperty(String.join("/", cloud, app, service));
    }

    /** Receives the messages published to the queue. */
    public static synchronized void consumer(String queue, Consumer<Object> consumer) {
        CONSUMERS.put(queue, consumer);
    }

    public static synchronized Consumer<Object> consumer(String queue) {
        return CONSUMERS.get(queue);
    }

    /** Answers invokeBizService(cloud, app, service, method, args). */
    public static synchronized void service(String cloud, String app, String service, String method,
                                            Function<Object[], Object> handler) {
        SERVICES.put(String.join("/", cloud, app, service, method), handler);
    }

    public static synchronized Function<Object[], Object> service(String cloud, String app, String service, String method) {
        return SERVICES.get(String.join("/", cloud, app, service, method));
    }

    /** Performs the operation key (for any entity, or "entity/opKey" for one). */
    public static synchronized void operation(String key, OperationHandler handler) {
        OPERATIONS.put(key, handler);
    }

    public static synchronized OperationHandler operation(String entity, String opKey) {
        OperationHandler h = OPERATIONS.get(entity + "/" + opKey);
        return h != null ? h : OPERATIONS.get(opKey);
    }

    public static synchronized void plugin(String name, Object plugin) {
        PLUGINS.computeIfAbsent(name, k -> new ArrayList<>()).add(plugin);
    }

    public static synchronized List<Object> plugins(String name) {
        return new ArrayList<>(PLUGINS.getOrDefault(name, new ArrayList<>()));
    }

    /** Records a call made to another module or the host: what and with which arguments. */
    public static synchronized void record(String what, Object... args) {
        CALLS.add(new Object[]{what, args});
    }

    /** The arguments of each recorded call of that name, in order. */
    public static synchronized List<Object[]> calls(String what) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] call : CALLS) {
            if (call[0].equals(what)) {
                out.add((Object[]) call[1]);
            }
        }
        return out;
    }
}
