/*
 * Holds the current tenant id per thread. Callers must set it and clear it themselves, as the test
 * does by setting null after each case.
 */
package br.com.ralronex.multitenant.filter;

import lombok.experimental.UtilityClass;

@UtilityClass
public class TenantContextHolder {

    /**
     * A value set on one thread is not seen by work running on other threads.
     */
    private static final ThreadLocal<String> TENANT_ATUAL = new ThreadLocal<>();

    public static String getCurrentTenantId() {
        return TENANT_ATUAL.get();
    }

    public static void setCurrentTenantId(String tenantId) {
        TENANT_ATUAL.set(tenantId);
    }
}
