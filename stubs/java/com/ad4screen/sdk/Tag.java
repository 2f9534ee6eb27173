// Stand-in for Ad4Screen's @Tag annotation (not served here): the name under which a screen is tracked.
package com.ad4screen.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Tag {
    String name();
}
