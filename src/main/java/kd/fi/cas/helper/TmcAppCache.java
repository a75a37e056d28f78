/*
 * Shared application caches of the treasury apps: one cache per app, group and region, the same
 * instance for every caller in the process.
 */
package kd.fi.cas.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.cache.IAppCache;

public class TmcAppCache implements IAppCache {

    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    private TmcAppCache() {
    }

    public static IAppCache get(String appId, String group, String region) {
        return CACHES.computeIfAbsent(String.join("/", appId, group, region), k -> new TmcAppCache());
    }
}
