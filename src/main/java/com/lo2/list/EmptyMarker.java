/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.lo2.list;

class EmptyMarker {
}
