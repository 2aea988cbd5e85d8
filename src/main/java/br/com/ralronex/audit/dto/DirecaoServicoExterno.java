/*
 * Direction of an audited call; the tests see SAIDA for wrapped outgoing calls and ENTRADA for
 * received requests.
 */
package br.com.ralronex.audit.dto;

public enum DirecaoServicoExterno {
    ENTRADA,
    SAIDA
}
