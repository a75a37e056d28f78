/*
 * Stand-in for the host platform's request context: the current user, org, tenant and trace id
 * of this thread, settable by a test or a try.
 */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    /**
     * In this stub every thread starts with these fixed user, org, tenant and account values,
     * whereas the platform fills them from the signed-in request.
     */
    private String userId = "1";
    private String userName = "administrator";
    private long orgId = 1L;
    private String tenantId = "tenant";
    private String accountId = "account";
    private String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraceId() {
        return traceId;
    }
}
