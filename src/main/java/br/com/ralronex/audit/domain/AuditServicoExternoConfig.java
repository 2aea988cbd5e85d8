/*
 * Mutable description of one audited external call: the service, operation, URL and HTTP method it
 * targets, the query parameters to record, and whether to keep the response.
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
public class AuditServicoExternoConfig {
    private String servico;
    private String operacao;
    private String endpointUrl;
    private HttpMethod metodoHttp;
    /**
     * Any object can go here; the test passes the Integer 1 and the published event carries it as
     * the text '1'.
     */
    private Object parametrosConsulta;
    private boolean guardarResposta;
}
