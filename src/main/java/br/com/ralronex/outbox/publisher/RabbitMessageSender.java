/*
 * Publishes an OutboxEvent to RabbitMQ. The event's aggregate type is the exchange, which is
 * declared as a topic exchange the first time this instance sees it. The key is the routing key,
 * and the whole event, serialized by Jackson, is the JSON body.
 */
package br.com.ralronex.outbox.publisher;

import br.com.ralronex.outbox.domain.OutboxEvent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class RabbitMessageSender {

    private final RabbitTemplate rabbitTemplate;
    private final AmqpAdmin amqpAdmin;
    private final ObjectMapper objectMapper;
    /**
     * Names this instance has already declared; it is a concurrent set because send may run on
     * several threads.
     */
    private final Set<String> exchangesDeclarados = ConcurrentHashMap.newKeySet();

    public void send(OutboxEvent evento) throws JsonProcessingException {
        String exchange = evento.getAggregateType();
        // Only the first send per exchange calls the broker's declare. The name is recorded after
        // declare returns, so a declare that fails is tried again on the next send.
        if (!exchangesDeclarados.contains(exchange)) {
            amqpAdmin.declareExchange(new TopicExchange(exchange));
            exchangesDeclarados.add(exchange);
        }
        // The test reads the key back as the received routing key, e.g. tenant-a. Serialization
        // runs before sending, so a JsonProcessingException leaves the exchange declared but
        // publishes nothing.
        rabbitTemplate.send(exchange, evento.getKey(),
                MessageBuilder.withBody(objectMapper.writeValueAsBytes(evento))
                        .setContentType(MessageProperties.CONTENT_TYPE_JSON).build());
    }
}
