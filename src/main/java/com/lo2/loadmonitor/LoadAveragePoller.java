/*
 * Background loop that posts a LoadTextUpdater to the HomeActivity UI thread every 500 ms for as
 * long as the service's running flag stays true; nothing is posted while no HomeActivity is set.
 */
package com.lo2.loadmonitor;

import android.os.AsyncTask;

import com.lo2.base.LifeOfTwo;

class LoadAveragePoller extends AsyncTask<Void, Void, Void>{

	final LoadAverageService service;
	LifeOfTwo app;
	
	LoadAveragePoller(LoadAverageService svc){
		service = svc;
		app = ((LifeOfTwo)service.getApplicationContext());
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		while(service.isRunning()){
			if (app.getHomeActivity()!=null){
				app.getHomeActivity().runOnUiThread(new LoadTextUpdater(this));
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
