@ParametersAreNonnullByDefault
@FieldsAreNonnullByDefault
@ReturnTypesAreNonnullByDefault
package jp.ne.elvavio.ui;

import javax.annotation.ParametersAreNonnullByDefault;

import jp.ne.elvavio.annotation.FieldsAreNonnullByDefault;
import jp.ne.elvavio.annotation.ReturnTypesAreNonnullByDefault;
