package com.lo2.base;

import com.lo2.messenger.R;

/**
 * Layout enum used to inflate header IDs
 */
public enum HeaderType {

  STANDARD(R.layout.header_fragment), BACK(R.layout.header_fragment_back),
  BACK_WITH_PLUS(R.layout.header_fragment_back_with_plus),
  BACK_WITH_REFRESH(R.layout.header_fragment_back_with_refresh),
  BACK_WITH_INFO(R.layout.header_fragment_back_with_info),
  DOTS(R.layout.header_fragment_with_more), BACK_WITH_TEXT(R.layout.header_fragment_back_with_title),
  BACK_WITH_TEXT_REPEAT_EVENT(R.layout.header_fragment_back_with_title_repeat),
  BACK_WITH_TEXT_REMINDER(R.layout.header_fragment_back_with_title_reminder),
  NO_PLUS(R.layout.header_fragment_no_plus);

  /**
   * Layout resource to be inflated
   */
  public final int layoutRes;

  /**
   * Instantiates a new header ID
   * 
   * @param layoutRes The resource ID for the header layout
   */
  HeaderType(int layoutRes) {
    this.layoutRes = layoutRes;
  }
}
