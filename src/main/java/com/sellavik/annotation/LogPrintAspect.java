/*
 * Writes an info log line before every method annotated with LogPrint, showing the annotation's
 * description and the method's short signature.
 */
package com.sellavik.annotation;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Logs the description of each {@link LogPrint} handler when it is called.
 */
@Aspect
@Component
public class LogPrintAspect {
    private static final Logger log = LoggerFactory.getLogger(LogPrintAspect.class);

    /**
     * The annotation instance is bound to the parameter named logPrint; the advice only logs and
     * cannot stop or alter the call.
     */
    @Before("@annotation(logPrint)")
    public void print(JoinPoint joinPoint, LogPrint logPrint) {
        log.info("<----- {} : {} ----->", logPrint.description(), joinPoint.getSignature().toShortString());
    }

}
