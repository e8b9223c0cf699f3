/*
 * Declares an empty package-private class with no members at all.
 */
package com.lo2.message;

class ThreadHelper {
}
