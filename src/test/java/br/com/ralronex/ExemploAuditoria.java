/*
 * Boots the application without a web server and binds a temporary queue to the audit exchange. It
 * then runs one supplier through ServicoExternoAuditoriaWrapper.executarComAuditoria and prints
 * both the result and the event read back from the queue. The tests also use declararFila to get a
 * fresh queue for each case.
 */
package br.com.ralronex;

import br.com.ralronex.audit.domain.AuditServicoExternoConfig;

import java.util.UUID;

import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/** The README's example, and the tests' boot configuration. */
@SpringBootApplication
public class ExemploAuditoria {

    public static void main(String[] args) {
        // The first argument is the name to greet, and mundo is used when none is given.
        String nome = args.length > 0 ? args[0] : "mundo";
        try (ConfigurableApplicationContext contexto = new SpringApplicationBuilder(ExemploAuditoria.class)
                .web(WebApplicationType.NONE).run(args)) {
            // The queue is bound before the call so that the published event is routed to it.
            String fila = declararFila(contexto.getBean(AmqpAdmin.class));
            System.out.println("Resposta: " + contexto.getBean(ServicoExternoAuditoriaWrapper.class).executarComAuditoria(
                    AuditServicoExternoConfig.builder().servico("saudacao").parametrosConsulta(nome).guardarResposta(true).build(),
                    () -> "Olá, " + nome + "!"));
            // receive waits up to 5000 ms and returns null if nothing arrives in that time.
            System.out.println("Evento: " + new String(contexto.getBean(RabbitTemplate.class).receive(fila, 5000).getBody()));
        }
    }

    static String declararFila(AmqpAdmin amqpAdmin) {
        TopicExchange exchange = new TopicExchange("AUDITORIA_SERVICO_EXTERNO_TOPIC");
        // The queue is non-durable, exclusive and not auto-deleted. An exclusive queue goes away
        // when its declaring connection closes, and the random suffix keeps separate runs apart.
        Queue fila = new Queue("auditoria-" + UUID.randomUUID(), false, true, false);
        // The exchange and the queue must both exist before they can be bound.
        amqpAdmin.declareExchange(exchange);
        amqpAdmin.declareQueue(fila);
        // The pattern # matches every routing key, so events sent under any key reach this queue.
        amqpAdmin.declareBinding(BindingBuilder.bind(fila).to(exchange).with("#"));
        return fila.getName();
    }
}
