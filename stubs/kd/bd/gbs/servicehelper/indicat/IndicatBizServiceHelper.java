/*
 * Stand-in for the indicator service of another module (its server is not here). It keeps the
 * pending periods per indicator code in memory, records what is pushed, removes cleaned periods
 * and records the codes whose schedule was disabled; a test or a try sets and reads all of it.
 */
package kd.bd.gbs.servicehelper.indicat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bd.gbs.core.common.args.IndicatBizArgs;

public class IndicatBizServiceHelper {

    private static final Map<String, List<String>> PENDING = new LinkedHashMap<>();
    private static final List<IndicatBizArgs> PUSHED = new ArrayList<>();
    private static final List<String> DISABLED = new ArrayList<>();

    public static synchronized Map<String, String[]> getIndicatPeriodRange(String[] codes) {
        Map<String, String[]> result = new HashMap<>();
        for (String code : codes) {
            List<String> periods = PENDING.get(code);
            if (periods != null) {
                result.put(code, periods.toArray(new String[0]));
            }
        }
        return result;
    }

    public static synchronized boolean pushIndicatData(List<IndicatBizArgs> data) {
        PUSHED.addAll(data);
        return true;
    }

    public static synchronized boolean cleanIndicatPeriodRange(Map<String, String[]> periods) {
        periods.forEach((code, done) -> {
            List<String> pending = PENDING.get(code);
            if (pending != null) {
                pending.removeAll(Arrays.asList(done));
            }
        });
        return true;
    }

    public static synchronized boolean disableSchedule(String[] codes) {
        DISABLED.addAll(Arrays.asList(codes));
        return true;
    }

    /** Sets the periods still to compute for a code, as the indicator schedule holds them. */
    public static synchronized void setPendingPeriods(String code, String... periods) {
        PENDING.put(code, new ArrayList<>(Arrays.asList(periods)));
    }

    public static synchronized List<String> getPendingPeriods(String code) {
        return new ArrayList<>(PENDING.getOrDefault(code, new ArrayList<>()));
    }

    public static synchronized List<IndicatBizArgs> getPushed() {
        return new ArrayList<>(PUSHED);
    }

    public static synchronized List<String> getDisabled() {
        return new ArrayList<>(DISABLED);
    }

    public static synchronized void reset() {
        PENDING.clear();
        PUSHED.clear();
        DISABLED.clear();
    }
}
