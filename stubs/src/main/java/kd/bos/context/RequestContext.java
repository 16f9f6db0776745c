/* Stand-in of the platform: who is calling (user, org, tenant, account), set from the data file. */
package kd.bos.context;

public class RequestContext {
    /**
     * One context is shared by every thread in this stub, while the platform keeps a separate
     * context for each request thread.
     */
    private static volatile RequestContext current = new RequestContext();

    private long currUserId;
    private long orgId;
    private String tenantId;
    private String accountId;

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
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
}
