package com.adventnet.mickey3.annotation;

import java.lang.annotation.Documented;

/**
 * Used for fields or methods that are particularly used to provide user-friendly string-value for a given entity.
 */
@Documented
public @interface LogicalName {

}
