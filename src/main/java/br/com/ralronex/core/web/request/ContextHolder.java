/*
 * Gives access to the current HTTP request through Spring's thread-bound RequestContextHolder; the
 * other request helpers here build on it.
 */
package br.com.ralronex.core.web.request;

import javax.servlet.http.HttpServletRequest;

import lombok.experimental.UtilityClass;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@UtilityClass
public class ContextHolder {

    public static HttpServletRequest getRequest() {
        // The pattern match is false both when no attributes are bound and when they are not
        // servlet ones, so code running without a web request, such as the non-web example app,
        // gets null.
        return RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes atributos
                ? atributos.getRequest() : null;
    }

    public static String getHeaderValueStr(String nome) {
        HttpServletRequest request = getRequest();
        return request != null ? request.getHeader(nome) : null;
    }
}
