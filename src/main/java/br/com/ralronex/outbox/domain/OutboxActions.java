/*
 * Kind of change an outbox event records; creation is the only one.
 */
package br.com.ralronex.outbox.domain;

public enum OutboxActions {
    CREATED
}
