/* Stand-in of the platform: documents a request header of a web API method. */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ApiHeader {
    String name();

    String desc() default "";

    String example() default "";
}
