package com.lo2.base;

/**
 * Internal enum to specify the hovertip alignments inside the header for
 * correct display of hovertip
 */
enum HovertipAlignment {
  LEFT,
  CENTER,
  RIGHT;
}
