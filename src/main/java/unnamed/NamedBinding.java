package unnamed;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes a binding to a specific value rather than a specific type.
 * 
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@BindingMarker
public @interface NamedBinding {
    String value() default "";
}
