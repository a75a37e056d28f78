/*
 * Stand-in for the host platform's other tenants. Each tenant (tenant id / account) is another
 * instance of the host: work run for it sees its own in-memory store and request context, which a
 * test or a try fills the same way; its writes are not part of the caller's transaction. Kept
 * here too: the cross-tenant bill links the host records when it pushes bills to another tenant,
 * and the custom open APIs a tenant answers.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.CtsyTenant;

public final class Tenants {

    /** One cross-tenant link: a source bill and the bill it became in the target tenant. */
    public static final class Link {
        public final CtsyTenant source;
        public final String sEntityKey;
        public final Long sBillId;
        public final CtsyTenant target;
        public final String tEntityKey;
        public final Long tBillId;

        Link(CtsyTenant source, String sEntityKey, Long sBillId, CtsyTenant target, String tEntityKey, Long tBillId) {
            this.source = source;
            this.sEntityKey = sEntityKey;
            this.sBillId = sBillId;
            this.target = target;
            this.tEntityKey = tEntityKey;
            this.tBillId = tBillId;
        }
    }

    private static final List<Link> LINKS = new ArrayList<>();
    private static final Map<String, Function<Map<String, Object>, Object>> APIS = new HashMap<>();

    private Tenants() {
    }

    static synchronized void reset() {
        LINKS.clear();
        APIS.clear();
    }

    /** The tenant of the current request context. */
    public static CtsyTenant current() {
        RequestContext ctx = RequestContext.get();
        Long account;
        try {
            account = Long.valueOf(ctx.getAccountId());
        } catch (NumberFormatException e) {
            account = null;
        }
        return new CtsyTenant(ctx.getTenantId(), account);
    }

    /** Runs the work as the given tenant: its store and its request context. */
    public static <T> T call(CtsyTenant tenant, Supplier<T> work) {
        RequestContext ctx = RequestContext.get();
        String fromTenant = ctx.getTenantId();
        String fromAccount = ctx.getAccountId();
        String from = fromTenant + "/" + fromAccount;
        String to = tenant.getTenantId() + "/" + tenant.getAccountId();
        if (from.equals(to)) {
            return work.get();
        }
        Store.switchTenant(from, to, true);
        ctx.setTenantId(tenant.getTenantId());
        ctx.setAccountId(String.valueOf(tenant.getAccountId()));
        try {
            return work.get();
        } finally {
            Store.switchTenant(to, from, false);
            ctx.setTenantId(fromTenant);
            ctx.setAccountId(fromAccount);
        }
    }

    public static void run(CtsyTenant tenant, Runnable work) {
        call(tenant, () -> {
            work.run();
            return null;
        });
    }

    /** Registers a custom open API (by its url) that every tenant answers with this handler. */
    public static synchronized void api(String url, Function<Map<String, Object>, Object> handler) {
        APIS.put(url, handler);
    }

    public static synchronized Function<Map<String, Object>, Object> api(String url) {
        return APIS.get(url);
    }

    public static synchronized void link(CtsyTenant source, String sEntityKey, Long sBillId, CtsyTenant target,
                                         String tEntityKey, Long tBillId) {
        LINKS.removeIf(l -> l.source.equals(source) && l.sEntityKey.equals(sEntityKey) && l.sBillId.equals(sBillId)
                && l.target.equals(target) && l.tEntityKey.equals(tEntityKey));
        LINKS.add(new Link(source, sEntityKey, sBillId, target, tEntityKey, tBillId));
    }

    public static synchronized List<Link> links() {
        return new ArrayList<>(LINKS);
    }
}
