/*
 * Marker annotation kept only at source level, so it cannot be read by reflection at run time.
 */
package com.adventnet.mickey3.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface ActualName {

}
