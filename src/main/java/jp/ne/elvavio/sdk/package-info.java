/**
 * Defaults parameters, fields and return types throughout this package to non-null for static
 * checkers.
 */
@ParametersAreNonnullByDefault
@FieldsAreNonnullByDefault
@ReturnTypesAreNonnullByDefault
package jp.ne.elvavio.sdk;

import javax.annotation.ParametersAreNonnullByDefault;

import jp.ne.elvavio.annotation.FieldsAreNonnullByDefault;
import jp.ne.elvavio.annotation.ReturnTypesAreNonnullByDefault;
