/*
 * An empty final class with no members.
 */
package com.orange.otvp;

public final class ResourceAttrs {
}
