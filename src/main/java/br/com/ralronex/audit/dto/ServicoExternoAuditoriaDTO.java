/*
 * Read-only audit record of one call, filled through its builder. It covers the call's outcome and
 * timing, the caller's identity and request context, and the token's client and impersonator data.
 */
package br.com.ralronex.audit.dto;

import br.com.ralronex.console.dto.Modulo;

import java.time.LocalDateTime;

import lombok.Builder;
import lombok.Getter;

import org.springframework.http.HttpMethod;

@Builder
@Getter
public class ServicoExternoAuditoriaDTO {

    private DirecaoServicoExterno direcao;
    private String servico;
    private String operacao;
    private String endpointUrl;
    private HttpMethod metodoHttp;
    private Integer statusHttp;
    private String parametrosConsulta;
    /**
     * The test expects the JSON form of the result here, so a String result keeps its quotes.
     */
    private String responseData;
    private boolean sucesso;
    private Long tempoRespostaMs;
    private LocalDateTime dataHora;
    private String codigoErro;
    private String mensagemErro;
    private String username;
    private String ipAcesso;
    private Modulo modulo;
    private String activeView;
    private String impersonatorId;
    private String impersonatorUsername;
    private String application;
    private String clientHost;
    private String clientId;
    private String clientAddress;

    /**
     * Fixed name; ExemploAuditoria binds its queue to an exchange with this name, and
     * RabbitMessageSender uses an event's aggregate type as its exchange.
     */
    public String getAggregateType() {
        return "AUDITORIA_SERVICO_EXTERNO_TOPIC";
    }
}
