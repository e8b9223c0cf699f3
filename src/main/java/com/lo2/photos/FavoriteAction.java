/*
 * Two constants that name a favorite change: adding one or removing one.
 */
package com.lo2.photos;

enum FavoriteAction {
	ADD,
	REMOVE
}
