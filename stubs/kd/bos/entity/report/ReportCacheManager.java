/*
 * Stand-in for the host platform's report cache manager: one in-memory report cache for the
 * process.
 */
package kd.bos.entity.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;

public class ReportCacheManager {

    private static final ReportCacheManager INSTANCE = new ReportCacheManager();

    private final IReportCache cache = new IReportCache() {
        private final Map<String, ReportQueryParam> params = new ConcurrentHashMap<>();
        private final Map<String, DataSet> data = new ConcurrentHashMap<>();

        @Override
        public void setReportQueryParam(String pageId, ReportQueryParam param) {
            params.put(pageId, param);
        }

        @Override
        public ReportQueryParam getReportQueryParam(String pageId) {
            return params.get(pageId);
        }

        @Override
        public void setReportData(String pageId, DataSet rows) {
            data.put(pageId, rows);
        }

        @Override
        public DataSet getReportData(String pageId) {
            return data.get(pageId);
        }
    };

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public IReportCache getCache() {
        return cache;
    }
}
