/*
 * Declares an empty package-private class with no members.
 */
package com.lo2.profile;

class EventTypeSwitchMap {

}
