/*
 * Stand-in for the host platform's extension-plugin proxy: callReplace runs the call on every
 * plugin registered for the name and gives their results (none registered: an empty list).
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.standin.Registry;

public class PluginProxy<T> {

    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    @SuppressWarnings("unchecked")
    public static <T> PluginProxy<T> create(Class<T> type, String name) {
        List<T> plugins = new ArrayList<>();
        for (Object p : Registry.plugins(name)) {
            plugins.add((T) p);
        }
        return new PluginProxy<>(plugins);
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> out = new ArrayList<>();
        for (T p : plugins) {
            out.add(call.apply(p));
        }
        return out;
    }
}
