/*
 * Runnable, run on the UI thread, that copies LoadAverageReader.readLoadAverage() into the
 * service's overlay text.
 */
package com.lo2.loadmonitor;

class LoadTextUpdater implements Runnable{
	
	final LoadAveragePoller poller;
	
	LoadTextUpdater(LoadAveragePoller poller){
		this.poller = poller;
	}
	
	@Override
	public void run(){
		poller.service.loadText.setText(LoadAverageReader.readLoadAverage());
	}
	
}
