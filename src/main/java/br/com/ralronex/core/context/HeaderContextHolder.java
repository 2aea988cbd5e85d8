/*
 * Reads request details for auditing through ContextHolder; outside a servlet request each method
 * returns null or an empty Optional.
 */
package br.com.ralronex.core.context;

import br.com.ralronex.core.web.request.ContextHolder;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import lombok.experimental.UtilityClass;

@UtilityClass
public class HeaderContextHolder {

    public static String getRemoteAddress() {
        HttpServletRequest request = ContextHolder.getRequest();
        return request != null ? request.getRemoteAddr() : null;
    }

    public static Optional<String> getAppModulo() {
        // An absent APP_MODULO header gives Optional.empty rather than null.
        return Optional.ofNullable(ContextHolder.getHeaderValueStr("APP_MODULO"));
    }

    public static Optional<String> getApplication() {
        return Optional.ofNullable(ContextHolder.getHeaderValueStr("APPLICATION"));
    }
}
