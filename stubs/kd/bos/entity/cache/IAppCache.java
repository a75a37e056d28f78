/*
 * Stand-in for the host platform's application cache (a shared cache of one app's region).
 */
package kd.bos.entity.cache;

public interface IAppCache {
}
