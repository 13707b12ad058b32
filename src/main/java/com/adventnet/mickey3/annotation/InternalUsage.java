package com.adventnet.mickey3.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Used for methods/types that are mainly used for internal usage.
 * Such methods/types are not supposed to used by external entities.
 * Internal classes may use it.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface InternalUsage {

}
