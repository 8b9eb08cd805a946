/*
 * Shows the splash activity while game data, the account and engine resources load, then opens the
 * main menu. The switch waits for three signals: a 1000 ms timer, the first loader task and a
 * second loader task. The first task creates the engine and starts the second one, or sends the
 * second signal itself when the engine already exists. Progress callbacks update the status text
 * and show a loading hint from time to time.
 */
package com.tellevan.strategylibrary;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSRandomize;
import com.tellevan.strategylibrary.background.RefreshGamesManager;
import com.tellevan.strategylibrary.core.ActivityLocalized;
import com.tellevan.strategylibrary.core.Defines;
import com.tellevan.strategylibrary.core.Defines.Hint;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.files.FileManager;

import java.util.ArrayList;

import org.andengine.engine.Engine;

public class SplashScreen extends ActivityLocalized{

	 // Splash screen timer
    private static int SPLASH_TIME_OUT = 1000;	
	/**
	 * Makes sure `onStart` launches the loader tasks only once for each activity instance.
	 */
	private boolean threadsInitiated = false;
	/**
	 * Written only inside the synchronized `iAmReady`.
	 */
	boolean isTimerReady = false, isAsyncReady = false, isAsync2Ready = false; //another asynctask
	public enum EWaitTo{
		TIMER,
		ASYNC1,
		ASYNC2;
	}
	TextView txProgress;
	 ViewGroup viewGroup;
	 TextView txHint;
	 public static final int C_HINTS_FIRST_TIME_INTERVAL_MILLIS = 3000;//let game load before the first hint is shown
	 public static final int C_HINTS_INTERVAL_MILLIS = 12000;

	/**
	 * Set in `onCreate`, before `onStart` starts the tasks that put it in front of progress texts.
	 */
	static String modded;

	 static long startTime;
	 /**
	  * Static, so the pool of hints not yet shown, and the timing below, carry over to later
	  * splash instances in the same process.
	  */
	 static ArrayList<Hint> waitingHints;
	 static long lastHintTime;

	/**
	 * Called from loader threads through progress callbacks and guarded by the class lock. The
	 * first hint comes more than 3000 ms after `startTime`, and later ones more than 12000 ms
	 * apart. The check for a value above 0 blocks hints before `startTime` is set.
	 */
	private void showHint() {
		synchronized (SplashScreen.class) {
			if (waitingHints == null || waitingHints.size() == 0){
				waitingHints = new ArrayList<Hint>(); //lets reset waiting hints when they start repeating each other
				waitingHints.addAll(Defines.hints);
			 }
			long hintIntervalMs = C_HINTS_INTERVAL_MILLIS;
			long lastTimeMsToCompare = lastHintTime;
			if (lastTimeMsToCompare == 0){
				lastTimeMsToCompare = startTime;
				hintIntervalMs = C_HINTS_FIRST_TIME_INTERVAL_MILLIS;
			}
			long nowMs = System.currentTimeMillis();
			if ((lastTimeMsToCompare > 0) && (nowMs-lastTimeMsToCompare) > hintIntervalMs){
				lastHintTime = nowMs;
				if (waitingHints.size() > 0){
					// The picked hint is removed, so no hint repeats until the pool is empty and
					// refilled.
					Hint currentHint = (Hint)ZTSRandomize.arrayGetRandom(waitingHints.toArray());
					try{
						waitingHints.remove(currentHint);
					}catch(Exception e){} //happens that cannot remove hint
					showHintToast(currentHint);
				}		
			}
		}
	}

    /**
     * Runs on the UI thread because callers are background tasks. From KitKat on, the text change
     * is animated, and from Lollipop on it slides in from the right.
     */
    private void showHintToast(final Hint currentHint) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ZTSApplication.getContext();
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
						Slide slideTransition = new Slide();
						slideTransition.setSlideEdge(Gravity.RIGHT);

						TransitionManager.beginDelayedTransition(viewGroup, slideTransition);
					}else{
						TransitionManager.beginDelayedTransition(viewGroup);
					}
				}
				if(txHint.getVisibility() == View.GONE){
					txHint.setVisibility(View.VISIBLE);
				}
				txHint.setText(Lang.getString(currentHint.textID));
			}
		});
	}

	/**
	 * Each signal counts once, and later repeats are ignored. The ASYNC2 signal sent from inside
	 * the first task's background work always comes before that task's own ASYNC1 signal. So the
	 * call that completes all three is always the timer or an `onPostExecute`, and the activity
	 * switch runs on the UI thread.
	 */
	private synchronized void iAmReady(EWaitTo waitType){
    	//handshake for doing loading after timer and asyncfinish, sync call
    	//this is what allows to wait with new activity creation and load everything
    	if (waitType == EWaitTo.TIMER){
    		if (isTimerReady) return;
    		isTimerReady = true;
    	}else if (waitType == EWaitTo.ASYNC1){
    		if (isAsyncReady) return;
    		isAsyncReady = true;
    	}else {
    		if (isAsync2Ready) return;
    		isAsync2Ready = true;
    	}
    	if (isTimerReady && isAsyncReady && isAsync2Ready){
        	GameForm.resourcesLoadSequence2(this.getAssets());
        	Log.v("setOnBuildableClkLst", "TIMER + ASYNC is ready");
            Intent intentMainMenu = new Intent(SplashScreen.this, MainMenu.class);
            intentMainMenu.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundleCurrentIntent = getIntent().getExtras();
            if (bundleCurrentIntent != null){
            	intentMainMenu.putExtras(bundleCurrentIntent); //copy data from current intend to new intent which starts it
            }
        	startActivity(intentMainMenu);
             
            // close this activity
            finish();
    	}
    }	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs a logging trim-memory listener only when none is set.
        if (ZTSApplication.onTrimMemoryListener == null){
			ZTSApplication.onTrimMemoryListener = new ZTSApplication.IOnTrimMemoryListener() {
				
				@Override
				public void onTrimMemory(int level) {
					Log.e("onTrimMemory", "level:" + level);
				}
			};
		}
 
        setContentView(R.layout.activity_splash);
        viewGroup = (ViewGroup) findViewById(android.R.id.content);
        txProgress = (TextView)this.findViewById(R.id.txtLoadProgress);
        txHint = (TextView)this.findViewById(R.id.txHint);
        //timer to wait
         new Handler().postDelayed(new Runnable() {
        	 
            /*
             * Showing splash screen with a timer.
             */
 
            @Override
            public void run() {
                // This method will be executed once the timer is over
            	iAmReady(EWaitTo.TIMER);
            }
        }, SPLASH_TIME_OUT);
        modded = "";
        if (FileManager.isModded()){
        	modded = "MODDED:";
        }
        startTime = System.currentTimeMillis();
 
    }	
	
	@Override
	protected void onStart() {
		super.onStart();
		if (!threadsInitiated){
			threadsInitiated = true;
			Log.e("INIT", "onStart: starting splash background threads");
			startBackgroundThreads();
		}
	}

	/**
	 * From Honeycomb on, the thread pool executor lets both loader tasks run in parallel instead
	 * of one after the other.
	 */
	private void startBackgroundThreads() {
		PrefetchData t1 = new PrefetchData();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			t1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			t1.execute();
		}		
	}    
    
	/**
	 * Async Task loading game data, account and engine resources
	 */
	private  class PrefetchData extends AsyncTask<Void, Void, Void> {
 
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
 
		/**
		 * The steps run in order: constants, defines, app version, account, then engine resources.
		 * An existing engine whose resource cache fails its check has the cache destroyed. With no
		 * engine, the engine is built, sequence 0 runs, then the second task is launched so
		 * sequence 1_2 overlaps sequence 1_1.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			long callStart = System.currentTimeMillis();
			String textWaiting = "Loading data";
			text(textWaiting);
			ZTSConstantsFiller.init();
			Game.callReinitializer(ZTSApplication.getContext(), Game.EReinitializeType.DEFINES, false);
			Application.getPreferredAppVersionInBackgroundIfNeeded();
			
			textWaiting = "Loading data.";
			text(textWaiting);
			AccountDataHandler accountDataHandler = new AccountDataHandler(SplashScreen.this);
			text("Loading account.. .");
			accountDataHandler.getAccountData(getOnLoadProgressListener(""));
			
			textWaiting = "Loading data.. ..";
			text(textWaiting);
			textWaiting = "Loading data...";
			text(textWaiting);
			if (GameForm.staticEngine != null) {
				if (!GameForm.isResourceCacheOk()){
					GameForm.resourceCacheDestroy(true);
				}
			}
            textWaiting = "Loading data....";
            text(textWaiting);
            if (GameForm.staticEngine == null){
				text(R.string.splash_game_loading_engine);
				GameForm.staticEngine = new Engine(GameForm.getEngineOptions(SplashScreen.this));
				GameForm.OnLoadProgressListener onLoadProgressListener = getOnLoadProgressListener(modded);
				GameForm.resourcesLoadSequence0(SplashScreen.this,
						onLoadProgressListener);
				async2Call();
				GameForm.resourcesLoadSequence1_1(SplashScreen.this,
						onLoadProgressListener, callStart);
			}else{
				iAmReady(EWaitTo.ASYNC2);
			}
            RefreshGamesManager.startBgRefreshGames(RefreshGamesManager.ERefreshMode.LIGHT_NOW);
			return null;
		}
		
		/**
		 * starts the second loader task from the UI thread
		 */
		private void async2Call(){
			// AsyncTask instances must be created and executed on the UI thread, so the second
			// task is started through `runOnUiThread`.
			SplashScreen.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					PrefetchData2 t1 = new PrefetchData2(); 
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
						t1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}else{
						t1.execute();
					}
				}
			});	 
		}
 
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			iAmReady(EWaitTo.ASYNC1);
		}
		
	}
	
	 /**
	  * Runs resource sequence 1_2, timed from the activity's `startTime`, and sends ASYNC2 when it
	  * finishes.
	  */
	 private class PrefetchData2 extends AsyncTask<Void, Void, Void> {

			@Override
			protected Void doInBackground(Void... arg0) {
				GameForm.resourcesLoadSequence1_2(SplashScreen.this,
						getOnLoadProgressListener(modded), startTime);
				return null;
			}

			@Override
			protected void onPostExecute(Void unused) {
				super.onPostExecute(unused);
				
				SplashScreen.this.iAmReady(EWaitTo.ASYNC2);
			}
			 
		 }    
    
    /**
     * Posts the update to the UI thread, because the loader threads call it.
     */
    public void text(final String text_){
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				txProgress.setText(text_);				
			}
		});
    }
    
    public void text(final int txResourceId){
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				txProgress.setText(txResourceId);
			}
		});
    }
    
    
    /**
     * Each progress callback also gives `showHint` a chance to run. The prefix is the modded
     * marker for engine loading and empty for account loading.
     */
    private GameForm.OnLoadProgressListener getOnLoadProgressListener(final String prefix) {
		final String finalPrefix = prefix;
		return new GameForm.OnLoadProgressListener(){
				@Override
				public void onLoadProgress(String text) {
					showHint();
					text(finalPrefix + text);
					Log.e("Load Time", finalPrefix + text);
				}
				@Override
				public void onLoadProgress(int textId) {
					showHint();
					String textString = finalPrefix + Lang.getString(textId);					
					text(textString);
					Log.e("Load Time", finalPrefix + textString);
				}
			};
		}    
}
