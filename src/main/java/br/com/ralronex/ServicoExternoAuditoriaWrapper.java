/*
 * Wraps calls to external services and records received requests as audit events, publishing each
 * one as an outbox message. executarComAuditoria times the supplied operation and passes the
 * result or exception to criarMensagemAuditoria, which builds a SAIDA record.
 * auditarRequisicaoRecebida builds an ENTRADA record straight from its config. Both paths fill
 * user, header and token context through popularContexto and hand the record to enviarMensagem,
 * which logs and swallows publishing failures so auditing never changes the caller's outcome.
 */
package br.com.ralronex;

import br.com.ralronex.audit.domain.AuditRequisicaoRecebidaConfig;
import br.com.ralronex.audit.domain.AuditServicoExternoConfig;
import br.com.ralronex.audit.dto.DirecaoServicoExterno;
import br.com.ralronex.audit.dto.ServicoExternoAuditoriaDTO;
import br.com.ralronex.audit.utils.TokenReaderUtils;
import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.core.context.HeaderContextHolder;
import br.com.ralronex.core.utils.SecurityUtils;
import br.com.ralronex.core.web.request.ContextHolder;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.outbox.domain.OutboxActions;
import br.com.ralronex.outbox.domain.OutboxEvent;
import br.com.ralronex.outbox.publisher.RabbitMessageSender;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class ServicoExternoAuditoriaWrapper {

    /**
     * Resolved through ObjectProvider on every send, so a missing sender bean yields null at send
     * time and that failure is handled inside enviarMensagem.
     */
    private final ObjectProvider<RabbitMessageSender> rabbitMessageSender;
    private final ObjectMapper objectMapper;
    private final Environment environment;

    public <T> T executarComAuditoria(AuditServicoExternoConfig config, Supplier<T> operacao) {
        // The measured time covers only operacao.get(); building and publishing the audit record
        // come after the elapsed time is taken.
        long startTime = System.currentTimeMillis();
        try {
            T resultado = operacao.get();
            long tempoResposta = System.currentTimeMillis() - startTime;

            ServicoExternoAuditoriaDTO auditoria = criarMensagemAuditoria(config, tempoResposta, resultado, null);
            enviarMensagem(auditoria);

            return resultado;
        } catch (Exception e) {
            long tempoResposta = System.currentTimeMillis() - startTime;

            ServicoExternoAuditoriaDTO auditoria = criarMensagemAuditoria(config, tempoResposta, null, e);
            enviarMensagem(auditoria);

            // The original exception is rethrown unchanged after auditing. Errors and other
            // non-Exception throwables are not caught here and so produce no audit record.
            throw e;
        }
    }

    public void auditarRequisicaoRecebida(AuditRequisicaoRecebidaConfig config) {
        ServicoExternoAuditoriaDTO auditoria =
                popularContexto(ServicoExternoAuditoriaDTO.builder())
                        .direcao(DirecaoServicoExterno.ENTRADA) // sinaliza evento recebido
                        .servico(config.getServico())
                        .operacao(config.getOperacao())
                        .endpointUrl(config.getEndpointUrl())
                        .metodoHttp(config.getMetodoHttp())
                        .statusHttp(config.getStatusHttp())
                        .parametrosConsulta(serializarParametros(config.getParametrosConsulta()))
                        .sucesso(config.isSucesso())
                        .tempoRespostaMs(config.getTempoRespostaMs())
                        .dataHora(LocalDateTime.now())
                        .build();

        enviarMensagem(auditoria);
    }

    /**
     * Builds the outbound record from either a result or an error. A null result leaves
     * responseData null, and an error replaces whatever responseData was set with the full stack
     * trace and marks sucesso false.
     */
    private ServicoExternoAuditoriaDTO criarMensagemAuditoria(AuditServicoExternoConfig config, long tempoResposta, Object resultado, Exception erro) {

        boolean sucesso = true;
        String parametrosConsulta = serializarParametros(config.getParametrosConsulta());
        String responseData = null;

        if (resultado != null) {
            try {
                // The result is serialized even when it will not be stored, so that it can be
                // written to the debug log instead.
                String resultadoJson = objectMapper.writeValueAsString(resultado);
                if (config.isGuardarResposta()) {
                    responseData = resultadoJson;
                } else {
                    log.debug("Resposta do serviço externo [{}] operação [{}]: {}",
                            config.getServico(), config.getOperacao(), resultadoJson);
                }
            } catch (JsonProcessingException e) {
                log.error("Erro ao serializar resultado para auditoria. Usando representação toString()", e);
                if (config.isGuardarResposta()) {
                    // The toString() fallback keeps some readable response in the record when
                    // Jackson cannot serialize the result.
                    responseData = resultado.toString();
                } else {
                    log.debug("Resposta do serviço externo [{}] operação [{}]: {}",
                            config.getServico(), config.getOperacao(), resultado.toString());
                }
            }
        }

        if (erro != null) {
            sucesso = false;
            responseData = ExceptionUtils.getStackTrace(erro);
        }

        return popularContexto(ServicoExternoAuditoriaDTO.builder())
                .direcao(DirecaoServicoExterno.SAIDA) // sinaliza evento enviado
                .servico(config.getServico())
                .operacao(config.getOperacao())
                .endpointUrl(config.getEndpointUrl())
                .metodoHttp(config.getMetodoHttp())
                .parametrosConsulta(parametrosConsulta)
                .responseData(responseData)
                .sucesso(sucesso)
                .tempoRespostaMs(tempoResposta)
                .dataHora(LocalDateTime.now())
                .codigoErro(erro != null ? erro.getClass().getName() : null)
                .mensagemErro(erro != null ? erro.getMessage() : null)
                .build();
    }

    /**
     * Fills the context fields shared by the inbound and outbound records from the security
     * context, the current request headers and token claims.
     */
    private ServicoExternoAuditoriaDTO.ServicoExternoAuditoriaDTOBuilder popularContexto(ServicoExternoAuditoriaDTO.ServicoExternoAuditoriaDTOBuilder builder) {
        return builder
                .username(SecurityUtils.getUsername())
                .ipAcesso(HeaderContextHolder.getRemoteAddress())
                .modulo(HeaderContextHolder.getAppModulo().map(nome -> EnumUtils.getEnum(Modulo.class, nome)).orElse(getModulo()))
                .activeView(StringUtils.defaultIfBlank(ContextHolder.getHeaderValueStr("ACTIVE_VIEW"),
                        ContextHolder.getHeaderValueStr(HttpHeaders.REFERER)))
                .impersonatorId(TokenReaderUtils.getStringFromMapClaim("impersonator", "id"))
                .impersonatorUsername(TokenReaderUtils.getStringFromMapClaim("impersonator", "username"))
                .application(HeaderContextHolder.getApplication().orElse(null))
                .clientHost(TokenReaderUtils.getStringClaim("clientHost"))
                .clientId(TokenReaderUtils.getStringClaim("clientId"))
                .clientAddress(TokenReaderUtils.getStringClaim("clientAddress"));
    }

    /**
     * Turns the query parameters into JSON for the record. Null gives an empty string, so the
     * field is never null, and a serialization failure falls back to toString().
     */
    private String serializarParametros(Object parametrosConsulta) {
        if (parametrosConsulta == null) {
            return "";
        }
        try {
            return objectMapper.writeValueAsString(parametrosConsulta);
        } catch (JsonProcessingException e) {
            log.error("Erro ao serializar parâmetros de consulta para auditoria. Usando representação toString()", e);
            return parametrosConsulta.toString();
        }
    }

    /**
     * Wraps the record in a CREATED outbox event keyed by the current tenant id, with a random
     * UUID and the record as its JSON payload. The aggregate type taken from the record is also
     * the topic named in the debug log.
     */
    public void enviarMensagem(ServicoExternoAuditoriaDTO auditoria) {
        try {
            rabbitMessageSender.getIfAvailable()
                    .send(OutboxEvent.builder()
                            .aggregateType(auditoria.getAggregateType())
                            .key(TenantContextHolder.getCurrentTenantId())
                            .payload(objectMapper.writeValueAsString(auditoria))
                            .action(OutboxActions.CREATED)
                            .occurredOn(LocalDateTime.now())
                            .id(UUID.randomUUID())
                            .build());
            log.debug("Mensagem de auditoria publicada para tópico: {}", auditoria.getAggregateType());
        } catch (Exception e) {
            log.error("Erro ao publicar mensagem de auditoria", e);
        }
    }

    /**
     * Reads the module from the multitenant.console.modulo property. A blank or missing value, or
     * any exception while resolving it, yields OXY_UNKNOWN.
     */
    private Modulo getModulo() {
        try {
            String moduloConfig = environment.getProperty("multitenant.console.modulo", "");

            if (StringUtils.isNotBlank(moduloConfig)) {
                return Modulo.fromValue(moduloConfig);
            }

            return Modulo.OXY_UNKNOWN;
        } catch (Exception e) {
            log.error("Erro ao obter módulo para auditoria", e);
            return Modulo.OXY_UNKNOWN;
        }
    }
}
