/*
 * Mutable holder for the details of a received request. auditarRequisicaoRecebida copies each
 * field into an ENTRADA audit record and serializes parametrosConsulta to JSON.
 */
package br.com.ralronex.audit.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.http.HttpMethod;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class AuditRequisicaoRecebidaConfig {
    private String servico;
    private String operacao;
    private String endpointUrl;
    private HttpMethod metodoHttp;
    private Object parametrosConsulta;
    private Integer statusHttp;
    private Long tempoRespostaMs;
    /**
     * Because this is a primitive, it defaults to false when left unset, so the request is then
     * audited as failed.
     */
    private boolean sucesso;
}
