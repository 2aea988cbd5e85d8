/*
 * Spring Boot tests, exchanging messages through RabbitMQ, for the audit wrapper and the aspect.
 * Before each test a fresh queue is bound to the audit exchange. Each case triggers an audit,
 * reads one message from that queue and compares the event's payload using lenient JSONAssert
 * checks, in which only the listed fields must match. After each test the request, security and
 * tenant thread state is cleared so that no context leaks into the next case.
 */
package br.com.ralronex;

import br.com.ralronex.audit.annotation.AuditServicoExterno;
import br.com.ralronex.audit.domain.AuditRequisicaoRecebidaConfig;
import br.com.ralronex.audit.domain.AuditServicoExternoConfig;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.outbox.publisher.RabbitMessageSender;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpMethod;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.skyscreamer.jsonassert.JSONAssert.assertEquals;

/**
 * The configured console module is oxy-console, which the first test expects as OXY_CONSOLE.
 * Importing ClienteCep makes it a bean, so the aspect proxies it.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE, properties = "multitenant.console.modulo=oxy-console")
@Import(ServicoExternoAuditoriaWrapperTest.ClienteCep.class)
class ServicoExternoAuditoriaWrapperTest {

    /**
     * Shared config: the Integer parameter 1 should appear as '1', and guardarResposta true should
     * put responseData in the event.
     */
    static final AuditServicoExternoConfig CONFIG =
            AuditServicoExternoConfig.builder().parametrosConsulta(1).guardarResposta(true).build();

    @Autowired
    ServicoExternoAuditoriaWrapper wrapper;
    @Autowired
    ObjectProvider<RabbitMessageSender> rabbitMessageSender;
    @Autowired
    ObjectMapper objectMapper;
    @Autowired
    RabbitTemplate rabbitTemplate;
    String fila;
    /**
     * The last message received, kept so that a test can inspect its properties.
     */
    Message mensagem;

    @BeforeEach
    void declararFila(@Autowired AmqpAdmin amqpAdmin) {
        fila = ExemploAuditoria.declararFila(amqpAdmin);
    }

    @AfterEach
    void limparContexto() {
        RequestContextHolder.resetRequestAttributes();
        SecurityContextHolder.clearContext();
        TenantContextHolder.setCurrentTenantId(null);
    }

    @Test
    void chamadaPublicaResultadoOuFalha() throws Exception {
        assertEquals("Sé", wrapper.executarComAuditoria(CONFIG, () -> "Sé"));
        // With strict false, extra fields are allowed; responseData holds the JSON text of the
        // String result, quotes included.
        assertEquals("{direcao:SAIDA,modulo:OXY_CONSOLE,sucesso:true,parametrosConsulta:'1',responseData:'\"Sé\"'}", evento(), false);

        IllegalStateException falha = new IllegalStateException("sem rede");
        // The wrapper rethrows the very exception the supplier threw, and it still publishes an
        // event.
        assertSame(falha, assertThrows(IllegalStateException.class,
                () -> wrapper.executarComAuditoria(CONFIG, () -> { throw falha; })));
        String evento = evento();
        assertEquals("{sucesso:false,codigoErro:'java.lang.IllegalStateException',mensagemErro:'sem rede'}", evento, false);
        // The payload holds a stack trace whose line breaks appear as the escaped \n and \t of
        // JSON text.
        assertTrue(evento.contains("IllegalStateException: sem rede\\n\\tat br.com.ralronex."));
    }

    @Test
    void requisicaoRecebidaLevaContextoDoChamador() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The header carries the constant name OXY_UNKNOWN, and the event is expected to show
        // modulo OXY_UNKNOWN.
        request.addHeader("APP_MODULO", "OXY_UNKNOWN");
        // Expected back in the event as activeView.
        request.addHeader("Referer", "/clientes");
        // Signed with an arbitrary key, since TokenReaderUtils only decodes. The clientId claim
        // and the impersonator map's id and username are expected in the event.
        request.addHeader("Authorization", "Bearer " + JWT.create().withClaim("clientId", "portal")
                .withClaim("impersonator", Map.of("id", "7", "username", "suporte")).sign(Algorithm.HMAC256("s")));
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("maria", null));
        // Expected as the message's routing key, which is checked below.
        TenantContextHolder.setCurrentTenantId("tenant-a");

        wrapper.auditarRequisicaoRecebida(AuditRequisicaoRecebidaConfig.builder().statusHttp(201).build());

        assertEquals("{direcao:ENTRADA,statusHttp:201,username:maria,ipAcesso:'127.0.0.1',modulo:OXY_UNKNOWN,"
                + "activeView:'/clientes',impersonatorId:'7',impersonatorUsername:suporte,clientId:portal}", evento(), false);
        assertEquals("tenant-a", mensagem.getMessageProperties().getReceivedRoutingKey());
    }

    @Test
    void moduloDesconhecidoOuSemPublicador() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("APP_MODULO", "oxy-console");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        // This wrapper's environment names the module oxy-outro while the header says oxy-console,
        // and the event is expected to show OXY_UNKNOWN.
        new ServicoExternoAuditoriaWrapper(rabbitMessageSender, objectMapper,
                new MockEnvironment().withProperty("multitenant.console.modulo", "oxy-outro")).executarComAuditoria(CONFIG, () -> 1);
        assertEquals("{modulo:OXY_UNKNOWN}", evento(), false);

        // An empty bean factory supplies no RabbitMessageSender, and the wrapper must still run
        // the supplier and return 1.
        assertEquals(1, new ServicoExternoAuditoriaWrapper(new DefaultListableBeanFactory().getBeanProvider(
                RabbitMessageSender.class), objectMapper, new MockEnvironment()).executarComAuditoria(CONFIG, () -> 1));
    }

    /**
     * No operacao is given here, and the event shows it as an empty string.
     */
    @AuditServicoExterno(servico = "cep", endpoint = "/cep", httpMethod = HttpMethod.GET)
    static class ClienteCep {
        /**
         * A single instance, so the test can check that the aspect rethrows this checked exception
         * unchanged.
         */
        static final IOException FALHA = new IOException();

        public String consultar() {
            return "Sé";
        }

        /**
         * This method's own annotation replaces the class's for every value.
         */
        @AuditServicoExterno(servico = "rastreio", endpoint = "/objetos", httpMethod = HttpMethod.POST, operacao = "rastrear")
        public void rastrear() throws IOException {
            throw FALHA;
        }
    }

    @Test
    void metodoAnotadoPublicaEventoComSeusValores(@Autowired ClienteCep cliente) throws Exception {
        assertEquals("Sé", cliente.consultar());
        assertEquals("{servico:cep,endpointUrl:'/cep',metodoHttp:GET,operacao:''}", evento(), false);
        assertSame(ClienteCep.FALHA, assertThrows(IOException.class, cliente::rastrear));
        assertEquals("{servico:rastreio,endpointUrl:'/objetos',metodoHttp:POST,operacao:rastrear,sucesso:false}", evento(), false);
    }

    String evento() throws Exception {
        // Waits up to 5 s. The body is the serialized outbox event, whose payload field holds the
        // audit record as JSON text.
        mensagem = rabbitTemplate.receive(fila, 5000);
        return objectMapper.readTree(mensagem.getBody()).get("payload").asText();
    }
}
