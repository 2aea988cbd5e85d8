/*
 * Message handed to RabbitMessageSender: aggregateType names the exchange, key is the routing key,
 * and the whole object, payload text included, becomes the JSON body.
 */
package br.com.ralronex.outbox.domain;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class OutboxEvent {
    private UUID id;
    private String aggregateType;
    private String key;
    private String payload;
    private OutboxActions action;
    private LocalDateTime occurredOn;
}
