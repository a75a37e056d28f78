/*
 * Stand-in for the host SDK's marker of deprecated public methods.
 */
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkDeprecated {
}
