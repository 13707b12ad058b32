package com.adventnet.mickey3.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * To indicate that the particular type will be immutable once an instance is created.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface Immutable {

}
