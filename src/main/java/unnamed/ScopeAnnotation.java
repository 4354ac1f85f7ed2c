package unnamed;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes objects whose lifetime is controlled by a scope.
 * 
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@ScopeMarker
public @interface ScopeAnnotation {

}
