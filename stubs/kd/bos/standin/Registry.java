/*
 * Stand-in for the host platform's wiring: the handlers that answer for other modules'
 * services (DispatchServiceHelper), for operation keys the stand-in does not perform itself
 * (OperationServiceHelper), and the extension plugins registered for a name (PluginProxy). A
 * test or a try registers them; calls are recorded.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

    private Registry() {
    }

    public static synchronized void reset() {
        SERVICES.clear();
        OPERATIONS.clear();
        PLUGINS.clear();
        CALLS.clear();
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
