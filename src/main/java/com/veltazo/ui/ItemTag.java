/*
 * Per-item view tag holding its id, optional popup label and owning bar.
 */
package com.veltazo.ui;

class ItemTag
{
  int id;
  String label;
  final ActionPopupBar owner;
  
  ItemTag(ActionPopupBar bar)
  {
    owner = bar;
  }
}
