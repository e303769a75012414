package de.bravania.shared.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kennzeichnet eine Konstante als Konfigurationsschlüssel eines Dienstes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Parameter {

	/** Wert, der gilt, solange keiner gespeichert ist. */
	String defaultValue() default "";

	/** Der Schlüssel enthält "{company}" und gilt je Firma. */
	boolean companyParameter() default false;
}
