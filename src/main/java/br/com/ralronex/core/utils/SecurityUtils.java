/*
 * Returns the authenticated principal's name from Spring Security's thread-bound context, or null
 * when no Authentication is set, as after the test clears the context.
 */
package br.com.ralronex.core.utils;

import lombok.experimental.UtilityClass;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

@UtilityClass
public class SecurityUtils {

    public static String getUsername() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication != null ? authentication.getName() : null;
    }
}
