/*
 * Runtime-retained marker for methods or types carrying an external service name, an endpoint and
 * an HTTP method, plus an operation name that defaults to empty.
 */
package br.com.ralronex.audit.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.http.HttpMethod;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AuditServicoExterno {

    String servico();

    String endpoint();

    HttpMethod httpMethod();

    String operacao() default "";
}
