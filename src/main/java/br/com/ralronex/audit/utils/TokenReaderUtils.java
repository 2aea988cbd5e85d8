/*
 * Reads one claim from the JWT in the current request's Authorization header, which it gets
 * through ContextHolder, and decodes the token with the auth0 library. Both public methods share
 * lerClaim and differ only in how the claim they find is turned into text.
 */
package br.com.ralronex.audit.utils;

import br.com.ralronex.core.web.request.ContextHolder;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.Claim;

import java.util.Objects;
import java.util.function.Function;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;

/**
 * Claims of the request's bearer token, decoded, not verified; null on any failure.
 */
@UtilityClass
public class TokenReaderUtils {

    public static String getStringClaim(String claim) {
        return lerClaim(claim, Claim::asString);
    }

    public static String getStringFromMapClaim(String claim, String chave) {
        // The claim must be a JSON object; with impersonator {id: 7} and chave id this returns 7,
        // and a key missing from the map returns null.
        return lerClaim(claim, valor -> Objects.toString(valor.asMap().get(chave), null));
    }

    private static String lerClaim(String nome, Function<Claim, String> leitor) {
        // The prefix is stripped case-insensitively. A null header stays null and is caught by the
        // blank check, and a header without the prefix is decoded as is.
        String token = StringUtils.removeStartIgnoreCase(ContextHolder.getHeaderValueStr(HttpHeaders.AUTHORIZATION), "Bearer ");
        if (StringUtils.isBlank(token)) {
            return null;
        }
        try {
            Claim claim = JWT.decode(token.trim()).getClaim(nome);
            // A missing claim, or one holding JSON null, yields null before the reader runs.
            return claim.isMissing() || claim.isNull() ? null : leitor.apply(claim);
        } catch (JWTDecodeException e) {
            return null;
        }
    }
}
