/*
 * Application subclass that initializes the shared DataModel once when the process starts. Its
 * other lifecycle callbacks only log debug messages.
 */
package com.braravel;

import android.app.Application;
import android.content.res.Configuration;

import com.braravel.data.DataModel;
import com.braravel.until.Logger;

public class MyApplication extends Application {
    DataModel dataModel;
	@Override  
    public void onCreate() {
		super.onCreate();
		Logger.getLogger().d("");

		// Runs before any activity is created, so the DataModel instance is ready before any
		// screen needs it.
		dataModel = DataModel.initInstance(this);
    }
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.getLogger().d("newConfig "+newConfig);
    }
	@Override
    public void onTerminate() {
		super.onTerminate();
		Logger.getLogger().d("onTerminate ");
    }
	@Override
    public void onLowMemory() {
		super.onLowMemory();
		Logger.getLogger().d("onLowMemory ");
    }
	@Override
    public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		Logger.getLogger().d("level "+level);
    }
}
