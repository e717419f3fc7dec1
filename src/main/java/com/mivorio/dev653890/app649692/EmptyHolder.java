/*
 * Public final class with no fields, methods or behavior.
 */
package com.mivorio.dev653890.app649692;

public final class EmptyHolder {
}
