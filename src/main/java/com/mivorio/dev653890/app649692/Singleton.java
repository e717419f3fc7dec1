/*
 * INSTANCE is built when InstanceHolder is first initialized; the private constructor prevents
 * outside construction.
 */
package com.mivorio.dev653890.app649692;

public final class Singleton {
    private Singleton() {}

    static final class InstanceHolder {
        public static final Singleton INSTANCE = new Singleton();
    }
}
