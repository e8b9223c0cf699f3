/*
 * Tells syncLists whether to append missing items or drop unmatched ones.
 */
package com.lo2.fragments;

enum ListChange {
    ADD, REMOVE
}
