/*
 * Stand-in for the host platform's page cache of one page id: text values by key, in memory.
 */
package kd.bos.mvc.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {

    private final String pageId;
    private final Map<String, String> values = new HashMap<>();

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
