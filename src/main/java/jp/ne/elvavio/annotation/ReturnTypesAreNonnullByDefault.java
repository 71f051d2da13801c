/*
 * Annotation that, through TypeQualifierDefault on METHOD, makes method return types default to
 * Nonnull wherever it annotates a package, for static checkers.
 */
package jp.ne.elvavio.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.Nonnull;
import javax.annotation.meta.TypeQualifierDefault;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Nonnull
@TypeQualifierDefault(ElementType.METHOD)
public @interface ReturnTypesAreNonnullByDefault
{

}
