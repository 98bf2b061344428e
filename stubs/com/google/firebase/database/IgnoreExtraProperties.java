// Stand-in for Firebase Realtime Database's IgnoreExtraProperties: stored properties that the
// class lacks are skipped when an object is rebuilt (as Gson does anyway).
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
