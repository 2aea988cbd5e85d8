/*
 * Known application modules, each paired with its lower-case text value.
 */
package br.com.ralronex.console.dto;

import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum Modulo {
    OXY_CONSOLE("oxy-console"),
    OXY_UNKNOWN("oxy-unknown");

    private final String value;

    /**
     * Matches the text value exactly and case-sensitively, so oxy-console maps to OXY_CONSOLE,
     * while OXY_CONSOLE or null throws IllegalArgumentException.
     */
    public static Modulo fromValue(String value) {
        return Arrays.stream(values()).filter(modulo -> modulo.value.equals(value)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Módulo desconhecido: " + value));
    }
}
