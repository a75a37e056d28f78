/*
 * Stand-in for the host platform's eventual-consistency global session. begin opens a session in
 * the current transaction; register records the branch (Registry.calls("kdtx/register")) and runs
 * it, in a transaction of its own, when the outermost transaction commits: at once when there is
 * none, never after a rollback. The project's own services are found through its registration
 * (Registry.ownService); another module's service runs the handler registered for cloud / app /
 * service / "execute", else it is only recorded. Each run is recorded as "kdtx/done" or
 * "kdtx/failed"; a failure undoes the branch's writes and does not reach the committing caller.
 */
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;

public class ECGlobalSession {

    private static final Log logger = LogFactory.getLog(ECGlobalSession.class);
    private static final ThreadLocal<ECSession> CURRENT = new ThreadLocal<>();
    private static final List<ECSession> PENDING = new ArrayList<>();

    public static void begin(String name, DBRoute route, boolean isolated) {
        CURRENT.set(new ECSession(name, Store.outermost()));
    }

    /** The session begun in the open transaction, or null. */
    public static ECSession current() {
        ECSession session = CURRENT.get();
        return session != null && session.tx != null && session.tx == Store.outermost() ? session : null;
    }

    private static ECSession session() {
        ECSession session = CURRENT.get();
        if (session == null || session.tx != Store.outermost()) {
            session = new ECSession("", Store.outermost());
            CURRENT.set(session);
        }
        return session;
    }

    public static void setBusinessType(String businessType) {
        session().businessType = businessType;
    }

    public static void setBusinessInfo(List<String> businessInfo) {
        session().businessInfo = businessInfo == null ? new ArrayList<>() : new ArrayList<>(businessInfo);
    }

    public static void setAsync(boolean async) {
        session().async = async;
    }

    public static void register(String cloud, String app, String service, Object param, String bizKey, String remark) {
        ECSession session = session();
        Registry.record("kdtx/register", cloud, app, service, param, bizKey, session.name, session.businessType,
                session.businessInfo);
        synchronized (PENDING) {
            session.pending++;
            if (!PENDING.contains(session)) {
                PENDING.add(session);
            }
        }
        Store.afterCommit(() -> run(session, cloud, app, service, param));
    }

    private static void run(ECSession session, String cloud, String app, String service, Object param) {
        session.running = true;
        // the branch runs in its own transaction: a failure undoes what it wrote
        try (TXHandle tx = TX.requiresNew()) {
            try {
                Object response;
                String className = Registry.ownService(cloud, app, service);
                if (className != null) {
                    EventualConsistencyService target = (EventualConsistencyService) Class.forName(className)
                            .getDeclaredConstructor().newInstance();
                    response = target.execute(param, session);
                } else {
                    Function<Object[], Object> handler = Registry.service(cloud, app, service, "execute");
                    response = handler == null ? null : handler.apply(new Object[]{param});
                }
                Registry.record("kdtx/done", service, response);
            } catch (Exception e) {
                tx.markRollback();
                logger.error("ec branch " + service + " failed", e);
                Registry.record("kdtx/failed", service, e);
            }
        } finally {
            synchronized (PENDING) {
                if (--session.pending <= 0) {
                    PENDING.remove(session);
                }
            }
            session.running = false;
        }
    }

    /** Whether a session with branches still to run holds the business id. */
    public static boolean isLocked(String id) {
        synchronized (PENDING) {
            // a session whose transaction rolled back never runs its branches: dropped here
            PENDING.removeIf(s -> !s.running && s.tx != Store.outermost());
            return PENDING.stream().anyMatch(s -> s.businessInfo.contains(id));
        }
    }
}
