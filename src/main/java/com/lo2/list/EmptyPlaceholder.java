/*
 * An empty class with no fields, methods or behaviour of its own.
 */
package com.lo2.list;

class EmptyPlaceholder {
}
