// Stand-in for React Native's bridge (not runnable on the JVM): marks a module method the JavaScript side calls.
package com.facebook.react.bridge

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod
