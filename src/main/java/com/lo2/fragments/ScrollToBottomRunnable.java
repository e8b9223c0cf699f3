/*
 * Selects the last row of the conversation list, reaching the fragment through the emoticon toggle
 * listener that created it.
 */
package com.lo2.fragments;

class ScrollToBottomRunnable implements Runnable {
			
	final EmoticonToggleListener l;
	
	ScrollToBottomRunnable(EmoticonToggleListener toggleListener) {
		l = toggleListener;
	}
	
    @Override
    public void run() {
    	l.fragment.conversationList.setSelection(l.fragment.messageAdapter.getCount() - 1);
    }
}
