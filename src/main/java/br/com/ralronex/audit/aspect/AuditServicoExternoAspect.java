/*
 * Intercepts calls to Spring beans whose method or class carries AuditServicoExterno and routes
 * each call through ServicoExternoAuditoriaWrapper.executarComAuditoria. The annotation's servico,
 * endpoint, httpMethod and operacao fill an AuditServicoExternoConfig. The real invocation is
 * passed as a supplier, so the wrapper is the one that runs it and sees its result or exception.
 */
package br.com.ralronex.audit.aspect;

import br.com.ralronex.ServicoExternoAuditoriaWrapper;
import br.com.ralronex.audit.annotation.AuditServicoExterno;
import br.com.ralronex.audit.domain.AuditServicoExternoConfig;

import java.lang.reflect.Method;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

/** Audits calls of methods marked with AuditServicoExterno, or of a type so marked. */
@Aspect
@Component
@RequiredArgsConstructor
public class AuditServicoExternoAspect {

    private final ServicoExternoAuditoriaWrapper servicoExternoAuditoriaWrapper;

    @Around("@annotation(br.com.ralronex.audit.annotation.AuditServicoExterno)"
            + " || @within(br.com.ralronex.audit.annotation.AuditServicoExterno)")
    public Object auditar(ProceedingJoinPoint joinPoint) {
        Method metodo = ((MethodSignature) joinPoint.getSignature()).getMethod();
        // A method-level annotation takes precedence, and otherwise the declaring class's is used.
        // In the test, ClienteCep.rastrear reports servico rastreio while consultar falls back to
        // the class's cep.
        AuditServicoExterno anotacao = metodo.isAnnotationPresent(AuditServicoExterno.class)
                ? metodo.getAnnotation(AuditServicoExterno.class)
                : metodo.getDeclaringClass().getAnnotation(AuditServicoExterno.class);
        // parametrosConsulta and guardarResposta are left at their builder defaults, null and
        // false.
        return servicoExternoAuditoriaWrapper.executarComAuditoria(AuditServicoExternoConfig.builder()
                .servico(anotacao.servico()).endpointUrl(anotacao.endpoint())
                .metodoHttp(anotacao.httpMethod()).operacao(anotacao.operacao()).build(),
                () -> prosseguir(joinPoint));
    }

    // Checked exceptions pass the Supplier unchanged.
    @SneakyThrows
    private static Object prosseguir(ProceedingJoinPoint joinPoint) {
        return joinPoint.proceed();
    }
}
