/*
 * Runs the download-and-relaunch flow for an activity: it waits on a component download (dlsType
 * 1) or a full resource zip download (dlsType 2) done by a background service, then restarts,
 * starts or installs the game. init must come first, because the activity and handler it stores
 * are used by the lifecycle methods and tasks. onCreate reads the launch intent, registers two
 * receivers and may start a download. Broadcasts reach onReceive, which updates shared flags such
 * as stopCheck, downloading, pendingRestart and gameStarted. At 100% progress it acts at once if
 * the app is in the foreground, otherwise it leaves pendingRestart for onResume or restartTask.
 * Only stopCheck and gameStarted survive parceling.
 */
package com.galtenor.lebian.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Xml;

import com.galtenor.lebian.main.storage.HuListManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NextChapterParcel implements android.os.Parcelable {

    /**
     * Restores only the two flags written by writeToParcel, from a single Bundle; a null parcel
     * leaves every field at its default.
     */
    protected NextChapterParcel(Parcel in) {
    	if(in != null) {
    		Bundle bundle = in.readBundle();
    		stopCheck = bundle.getBoolean("stopCheck");
    		gameStarted = bundle.getBoolean("gameStarted");
    		Log.d(logTag, "restore from parcel stopCheck=" + stopCheck + " gameStarted=" + gameStarted);
    	}            
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
		// The keys used here must match the ones read back in the Parcel constructor, or the
		// restored flags silently fall back to false.
		Bundle bundle = new Bundle();
		bundle.putBoolean("stopCheck", stopCheck);
		bundle.putBoolean("gameStarted", gameStarted);
		Log.d(logTag, "writeToParcel stopCheck=" + stopCheck + " gameStarted=" + gameStarted);
    	out.writeBundle(bundle);
    }

    /**
     * Required by the Parcelable contract; the framework uses it to rebuild instances and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<NextChapterParcel> CREATOR = new Creator<NextChapterParcel>() {
        @Override
        public NextChapterParcel createFromParcel(Parcel in) {
            return new NextChapterParcel(in);
        }

        @Override
        public NextChapterParcel[] newArray(int size) {
            return new NextChapterParcel[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order matters: onCreate reads the activity's intent and registers receivers on it, so
	 * setActivity must run before it, and setHandler must run before any lifecycle call that posts
	 * tasks.
	 */
	public void init(Activity activity, Handler handler, Bundle savedInstanceState) {
    	Log.d(logTag, "onCreate nc=" + activity);
		setActivity(activity);
		setHandler(handler);
		onCreate(savedInstanceState);
	}
    protected void onCreate(Bundle savedInstanceState) {
    	Intent intent = getActivityIntent();
        // Returning here leaves no receivers registered and dlsType at 0, so none of the download
        // setup below runs.
        if(intent == null) {
        	return;
        }
        gameRunning = intent.getBooleanExtra(GAME_RUNNING, false);
        Log.d(logTag, "gameRunning:" + gameRunning);
		packageName = getPackageName();
		// The plugin client is created only when the intent is not an install flow; a missing
		// ISINSTALL extra counts as false.
		if (!intent.getBooleanExtra("ISINSTALL", false)) {
			pluginClient = PluginManagerClient.getInstance(getAppContext());
		}
		GameUtil.getIntance().setContext(getAppContext());

		IntentFilter actionFilter = new IntentFilter();
		actionFilter.addAction("com.galtenor.open.action.appstate");
        actionFilter.addAction(ACTION_NCGENERIC);
		registerReceiverSafe(actionReceiver, actionFilter);

        // hasNetwork starts from a connectivity check taken here; it is refreshed on each
        // connectivity broadcast by whichever receiver handles that action.
        hasNetwork = UserFlagUtil.isConnected(activity);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiverSafe(connectivityReceiver, filter);
		// A missing dlsType extra means 1, a component download described by a GameDownloadTask; 2
		// means a full resource zip download; any other value sets up nothing more.
		dlsType = intent.getIntExtra("dlsType", 1);
		if(dlsType == 1) {
			detail = (GameDownloadTask) intent.getSerializableExtra("detail");
			localDetail = (GameDownloadTask) intent.getSerializableExtra("localDetail");
			downloadType = intent.getStringExtra("dlType");
			// quitKillSelf is static, so the value read here is shared with every instance until
			// onDestroy resets it to true.
			quitKillSelf = intent.getBooleanExtra("quitKillSelf", true);
            stopOtherDl = intent.getBooleanExtra("stopOtherDl", false);
			String mainActivity = intent.getStringExtra("mainActivity");
			if (detail != null) {
				String savePath = detail.savePath;
			    Log.d(logTag, "onCreate detail="+detail);
				if (savePath != null) {
					Log.d(logTag, "action.NextChapterBC savePath != null");
					VersionManager.getInstance();
					// Offline with the game not yet running: an update starts from the local copy
					// when one is given, and both that and a non-update's main activity start only
					// if the update prompt flag is set.
					if (!UserFlagUtil.isConnected(activity) && !gameRunning) {
						boolean gameUpdate = PreferencesHelperBridge.getBoolean(activity, "lebian_module_prompt", "gameUpdate", false);
						if(downloadType.equals("update")) {
							if(gameUpdate && localDetail != null) {
								startGame(localDetail, false);
							}
						} else if (gameUpdate) {
							startMainActivity(mainActivity);
						}
					} else if(alreadyDownloaded(detail)) {
						pendingRestart = true;
					} else {
                        Log.d(logTag, "oncreat_startdl");
						downloadComponent(detail);
					}
				}
			}
		} else if(dlsType == 2) {
			// The whole intent extras bundle is forwarded to the background service along with the
			// zip type, which defaults to 1.
			downloadFullRes(intent.getIntExtra("dlsZipType", 1), intent.getExtras());
		}
    }

	protected void onSaveInstanceState(Bundle outState) {
    }

    protected void onResume() {
		// A posted restartTask is cancelled first, so it cannot repeat the restart handled here;
		// pendingRestart is consumed once per pending event.
		handler.removeCallbacks(restartTask);
        if (pendingRestart) {
            pendingRestart = false;
            if((detail != null && !detail.isInstall) || dlsType == 2) {
                Log.d(logTag, "onResume restartGame");
                if(dlsType == 2) {
                    PreferencesHelperBridge.putBoolean(activity, "lebian_module_dloadinfo", "restartAfterDl", true);
                }
                // killall is true only for a dlsType 1 download whose patch is -1; for example
                // dlsType 2 always passes false.
                restartGame(dlsType == 1 && detail != null && detail.patch == -1);
            } else if(detail != null && detail.isInstall){
                Log.d(logTag, "onResume install new version");
                overInsPackage();
            }
        }
    }

    protected void onPause() {
    	Log.d(logTag, "onPause gameStarted=" + gameStarted + ", nc=" + activity);
    	// After the game has started, the activity finishes itself 3 seconds after a pause unless
    	// checkJJ holds; onResume does not cancel this task, only onDestroy removes it.
    	if(!isActivityFinishing() && gameStarted && !GameUtil.getIntance().checkJJ(activity)) {
    		handler.postDelayed(resumeCheckTask, 3000);
    	}
    }

    protected void onDestroy() {
    	Log.d(logTag, "onDestroy nc=" + activity);
    	stopCheck = true;
    	// An exception from either unregister call skips the removeCallbacks calls after it and is
    	// ignored.
    	try {
			unregisterReceiverSafe(connectivityReceiver);
			unregisterReceiverSafe(actionReceiver);
    		handler.removeCallbacks(resumeCheckTask);
    		handler.removeCallbacks(pendingTask);
		} catch (Exception e) {
		}
		// quitRequested is set only by quitGame, so a plain destroy does not kill the game
		// processes.
		if(quitRequested) {
			GameUtil.getIntance().killGameProcesses(activity);
		}
    	String topActivity = GameUtil.getTopActivity(activity);
    	Log.d(logTag, "topActivity:" + topActivity + " quitKillSelf:" + quitKillSelf);
    	// The process is kept alive while the top activity is unknown, the prompt or NextChapter;
    	// otherwise it is killed only while quitKillSelf is true, which overInsPackage clears so
    	// its install prompt can survive.
    	if (topActivity == null || topActivity.equals("com.galtenor.open.PromptActivity") 
    	        || topActivity.equals("com.galtenor.open.NextChapter")) {
    	} else if (quitKillSelf) {
    		android.os.Process.killProcess(android.os.Process.myPid());
    	}
		// Reset because the field is static and would otherwise carry a false value into the next
		// instance.
		quitKillSelf = true;
    }

    private BroadcastReceiver connectivityReceiver = new com.galtenor.lebian.main.NetChangeReceiver(this);
    private class NetChangeReceiver extends BroadcastReceiver {
    	NextChapterParcel mNP = null;
    	NetChangeReceiver(NextChapterParcel np) {
    		mNP = np;
    	}
		@Override  
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				hasNetwork = UserFlagUtil.isConnected(activity);
			}
		}  
    }

    private BroadcastReceiver actionReceiver = new com.galtenor.lebian.main.ActionReceiver(this);
    private class ActionReceiver  extends BroadcastReceiver {
    	NextChapterParcel mNP = null;
    	ActionReceiver (NextChapterParcel np) {
    		mNP = np;
    	}
        @Override 
        public void onReceive(Context context, Intent bcdata) {
            mNP.onReceive(context, bcdata);
        }
    }

    public void onReceive(Context context, Intent bcdata) {
        String action = bcdata.getAction();
        String currPkgName = getPackageName();
        String gameId = bcdata.getStringExtra("gameid");
        // Broadcasts must suit the mode: dlsType 1 accepts only ones carrying a gameid, dlsType 2
        // only ones without it, e.g. a dlsType 2 broadcast with gameid "a" is dropped.
        if((dlsType == 1 && gameId == null) ||
            (dlsType == 2 && gameId != null)) {
            Log.d(logTag, "bc mismatch");
            return;
        }
        // The error action is matched as the package name followed by ERROR_INTENT; for dlsType 1
        // it counts only when its gameid equals the current detail's.
        if (action.equals(currPkgName + GAME_DOWNLOAD_ERROR)) {
            Log.d(logTag, "gameId=" + gameId + " detail=" + detail);
            if(dlsType != 1 || (detail != null && 
                   gameId != null && gameId.equals(detail.gameId))) {
                downloadOk = false;
                stopCheck = true;
                downloading = false;
            }
        } else if (action.equals(GAME_DOWNLOAD_PROGRESS)) {
        	// progress is stored before the gameid check, so getPopUnfinishedDialog also sees
        	// progress from broadcasts for other games.
        	progress = bcdata.getIntExtra("progress", 0);
            if(dlsType != 1 || (detail != null && 
                   gameId != null && gameId.equals(detail.gameId))) {
            	// -2 stops checking, -1 is ignored, and any other value is treated as a
            	// percentage.
            	if (progress == -2) {
            		stopCheck = true;
            	} else if (progress == -1) {
            	} else {
                    // On the first positive progress of a patch download that is not an install,
                    // the plugin manager is queried once; pluginNotified keeps this from
                    // repeating.
                    if(dlsType == 1 && detail != null 
                              && detail.patch != -1 && !pluginNotified 
                                  && progress > 0 && !bcdata.getBooleanExtra("ISINSTALL", false)) {
                        pluginNotified = true;
                        PluginManagerClient.getInstance(context).isPluginAlive();
                    }
                    if (progress == 100) {
                        if (dlsType == 1) {
                            // detail is non-null here because the check above requires a matching
                            // detail whenever dlsType is 1.
                            if(detail.gameId.equals(gameId)) {
                                stopCheck = true;
                            }
                            // The finished file's path comes from the broadcast when present, else
                            // from the local config named by the "next" extract key, falling back
                            // to "current".
                            String savePath = bcdata.getStringExtra("savePath");
                            if(savePath != null) {
                                detail.savePath = savePath;
                            } else {
                                String currentKey = PreferencesHelperBridge.getString(activity, 
                                  "lebian_module_extractinfo", "next", null);
                                if (currentKey == null) {
                                    currentKey = PreferencesHelperBridge.getString(activity, 
                                      "lebian_module_extractinfo", "current", null);
                                }
                                GameDownloadTask localConfig = 
                                      VersionManager.getInstance().parseLocalConfig(currentKey);
                                if(localConfig != null) {
                                    detail.savePath = localConfig.savePath;
                                }
                            }
                            if (GameUtil.isForeground(context)) {
                                Log.d(logTag, "isForwardground");
                                if (!detail.isInstall) {
                                    Log.d(logTag, "onReceive: patch:" + detail.patch);
                                    // A game already running is restarted, killing all of its
                                    // processes when patch is -1; otherwise the downloaded copy is
                                    // started directly.
                                    if(gameRunning) {
                                        restartGame(detail.patch == -1);
                                    } else {
                                        startGame(detail, true);
                                    }
                                } else {
                                    Log.d(logTag, "install savePath:" + detail.savePath);
                                    overInsPackage();
                                }
                            } else {
                                Log.d(logTag, "is not Forwardground");
                                // In the background the action waits for onResume, or for
                                // restartTask where it is posted below.
                                pendingRestart = true;
                                
                                // on the MuMu emulator, check again after a delay
                            	if ("MUMUEmulator".equals(DeviceInfo.getEmulatorName())) {
                            		handler.postDelayed(restartTask, 1000);
                            	}
                            }
                        } else if(dlsType == 2) {
                            if (GameUtil.isForeground(context)) {
                               Log.d(logTag, "isForwardground");
                               // The restartAfterDl flag is stored before the restart so it is
                               // already set when the game comes back up.
                               PreferencesHelperBridge.putBoolean(activity, "lebian_module_dloadinfo", "restartAfterDl", true);
                               restartGame();
                            } else {
                               Log.d(logTag, "is not Forwardground");
                               pendingRestart = true;
                               
                               // on the MuMu emulator, check again after a delay
                               if ("MUMUEmulator".equals(DeviceInfo.getEmulatorName())) {
                                   handler.postDelayed(restartTask, 1000);
                               }
                            }
                        }
                    }
            	}
            }
        } else if (action.equals(currPkgName + GAME_DOWNLOAD_DOWNLOADED)) {
            // downloadStarted latches true on the first report of more than zero bytes in dlsType
            // 1 and is never cleared here.
            downloadedBytes = bcdata.getLongExtra("downloaded", 0);
            if(dlsType == 1 && downloadedBytes > 0 && !downloadStarted) {
                Log.d(logTag, "onReceive: downloadStart");
                downloadStarted = true;
            }
        } else if (action.equals(currPkgName + ACTION_NOTIFY)) {
            // Clearing downloading lets pendingTask finish the activity on its next run instead of
            // reposting itself.
            downloadOk = false;
            downloading = false;
            Log.d(logTag, "network not available");
        }
    }

	public Resources getResources() {
    	return PlatformResources.getMainResources(activity);
	}

    /**
     * These getters expose the private key and action constants declared below; their values are
     * fixed.
     */
    public String getGAMEID() {
        return GAMEID;
    }

    public String getPROGRESS() {
        return PROGRESS;
    }

    public String getERROR() {
        return ERROR;
    }

    public String getDOWNLOADED() {
        return DOWNLOADED;
    }

    public String getDMD5() {
        return DMD5;
    }

    public String getSIZE() {
        return SIZE;
    }

    public String getMERGE() {
        return MERGE;
    }

    public String getERRORTYPE() {
        return ERRORTYPE;
    }

    public String getCURRRESNUM() {
        return CURRRESNUM;
    }

    public String getTOTALRESNUM() {
        return TOTALRESNUM;
    }

    public boolean getREMOVE_AUTO_DOWNLOAD() {
        return REMOVE_AUTO_DOWNLOAD;
    }
    
    public String getPROGRESS_INTENT() {
        return PROGRESS_INTENT;
    }

    /**
     * DOWNLOADED_INTENT and EXTRACTED_INTENT are suffixes; onReceive prefixes the package name to
     * DOWNLOADED_INTENT before comparing.
     */
    public String getDOWNLOADED_INTENT() {
        return DOWNLOADED_INTENT;
    }

    public String getERROR_INTENT() {
        return ERROR_INTENT;
    }

    public String getEXTRACTED_INTENT() {
        return EXTRACTED_INTENT;
    }
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	public void setHandler(Handler handler) {
	    this.handler = handler;
	}
	/**
	 * Marks quitRequested so onDestroy kills the game processes, then opens the prompt in a
	 * cleared task with quit set and dialog type 0.
	 */
	public void quitGame(Bundle param) {
		Log.d(logTag, "quit enter");
		quitRequested = true;
		Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.setPackage(getPackageName());
		intent.putExtra("quit", true);
		intent.putExtra("dialogtype", 0);
		if(param != null) {
			intent.putExtra("param", param);
		}
		startActivityIntent(intent);
	}
	public void quitGame() {
		quitGame(null);
	}
	public void overInsPackage() {
		// Nothing happens unless the saved package file exists on disk.
		if (detail != null && detail.savePath != null
		        && new File(detail.savePath).exists()) {
	        Log.d(logTag, "overInsPackage: quitKillSelf false");
			// Keeps onDestroy from killing this process while the install prompt (dialog type 3)
			// is shown.
			quitKillSelf = false;
			Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
			intent.setPackage(activity.getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("dialogtype", 3);
			intent.putExtra("apkPath", detail.savePath);
			intent.putExtra("forceUpdate", detail.forceUpdate);
			activity.startActivity(intent);
		}
	}
	public void downloadComponentCheck() {
		Intent intent = new Intent(GAME_VERSION_CHECK);
		intent.setPackage(getPackageName());
		intent.setComponent(new ComponentName(getPackageName(), BGService.class.getName()));
		intent.putExtra("gameid", "check");
		startBgService(intent);
	}	
	/**
	 * Only when the user flag is enabled does this quit, passing the error-commit action and the
	 * path built from the error type and text.
	 */
	public void errorCommit(String errType, String commit) {
		if(UserFlagUtil.isFlagEnabled(activity)) {
			String commitPath = GameUtil.getIntance().getErrorCommitPath(errType, commit);
			Bundle bundle = new Bundle();
			bundle.putInt("action", PromptActivityParcel.QUIT_ACTION_ERROR_COMMIT);
			bundle.putString("errCommitPath", commitPath);
			quitGame(bundle);
		}
	}
	public void quitDownloadBg() {
		// Cancelling differs by mode: dlsType 1 sends canceldownloading to the version-check
		// action and sets stopCheck, dlsType 2 sends zipCancel to the zip download action.
		if(dlsType == 1) {
			Log.d(logTag, "quitDownloadBg: stopCheck");
			stopCheck = true;
			Intent intent = new Intent(GAME_VERSION_CHECK);
			intent.setPackage(getPackageName());
			intent.setComponent(new ComponentName(getPackageName(), BGService.class.getName()));
			intent.putExtra("canceldownloading", true);
			startBgService(intent);
		} else if(dlsType == 2) {
			Intent intent = new Intent(BWBX_DOWNLOAD_ACTION);
	        intent.setPackage(getPackageName());
	        intent.setComponent(new ComponentName(getPackageName(), BGService.class.getName()));
	        intent.putExtra("dlsType", 2);
	        intent.putExtra("zipCancel", true);
			intent.putExtra("extra.lbsdk.hostintent", true);
	        startBgService(intent);
		}
	}
	/**
	 * Reads userinfo.cfg under the data root as UTF-8 in 1024-byte chunks and returns the named
	 * attribute of an info tag; it returns null when the file is missing, empty or lacks the
	 * attribute.
	 */
	public String parseUserinfo(String name) {
        Log.d(logTag, "parseUserinfo enter");
    	String tag = "info";
    	String result = null;
    	String filepath = null;
    	filepath = GameUtil.getDataRoot(activity) + "userinfo.cfg";
    	InputStream input = null;
    	/* step1. get the content of config file. */
    	File f = new File(filepath);
    	try {
            if (f.exists()) {
    	        StringBuilder content = new StringBuilder();
    	        try {
    	    		input = new FileInputStream(f);
    	    		input.available();
		        	byte[] buffer = new byte[1024];
		        	int len = -1;
		        	while ((len = input.read(buffer)) > 0) {
		        		content.append(new String(buffer, 0, len, "UTF-8"));
		        	}
    	        	input.close();
    	        	input = null;
                } catch (Exception e) {
                    Log.d(logTag, "e=" + e);
                }
                String configContent = content.toString();
                if (configContent == null || configContent.length() == 0) {
        		    return null;
    	        }
    			InputStream parseStream = null;
    			/* step2. parse the config content with xml. */
    			try {
    		    	// Whitespace-only content leaves parseStream null.
    		    	if (configContent != null && !configContent.trim().equals("")) {
    		    		parseStream = new ByteArrayInputStream(configContent.getBytes());
    		    	}
    			} catch (Exception e) {
    				Log.d(logTag, "parseLocalConfig e" + e);
    				e.printStackTrace();
    			}
    			XmlPullParser parser = Xml.newPullParser();
    			try {
    	    		parser.setInput(parseStream, "UTF-8");
    				int event = parser.getEventType();
    				while (event != XmlPullParser.END_DOCUMENT) {
    					switch (event) {                          
    						case XmlPullParser.START_DOCUMENT:
    							break;
    						case XmlPullParser.START_TAG:
    								// Tag names match ignoring case, and each matching tag
    								// overwrites result, so the last info tag wins, even when it
    								// lacks the attribute and yields null.
    								if (parser.getName().equalsIgnoreCase(tag)) {
    									result = parser.getAttributeValue(null, name);
    								}
    							break;
    					}
    					event = parser.next(); 
    				}
    	        	parseStream.close();
    				parseStream = null;
    			} catch (XmlPullParserException e) {
    				e.printStackTrace();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
            }
    	} catch (Exception e) {
    	}
        Log.d(logTag, "parseUserinfo end");
    	return result;
    }
    public void startGame(Serializable detailObj, Boolean param1) {
	    Log.d(logTag, "startGame nc=" + activity);
		// detailObj must be a GameDownloadTask; any other type throws ClassCastException.
		GameDownloadTask detail = (GameDownloadTask) detailObj;
        // Setting gameStarted first makes any later restartGame call return early.
        gameStarted = true;
        launchGame(detail, GameUtil.getIntance().getParam(detail.savePath));
    }
    public void restartGame() {
		restartGame(false);
    }
    /**
     * Only the first call acts while gameStarted is false; it kills the process ending in
     * ":lebian.dns" before restarting, with or without killing every game process.
     */
    public void restartGame(boolean killall) {
        Log.d(logTag, "restartGame gameStarted:" + gameStarted + " killall:" + killall);
		if(gameStarted) {
			return;
		}
		gameStarted = true;
        Log.d(logTag, "restartGame: kill dns before restart");
		GameUtil.getIntance().killProcessBySuffix(":lebian.dns");
        if (killall) {
            GameUtil.getIntance().restartGameKillAll(activity);
        } else {
            GameUtil.getIntance().restartGame(activity);
        }
    }
	public boolean getPopUnfinishedDialog() {
		boolean ret = false;
		// Below 90% progress the flag is returned and cleared; from 90% on this returns false and
		// leaves the flag as it is, e.g. progress 95 gives false.
		if(progress < 90) {
			ret = unfinishedDialog;
			unfinishedDialog = false;
		}
		return ret;
	}
	/**
	 * The expected MD5 is nmd5 when patch is above 0, else dmd5 (patch 0 or -1); expansion-only
	 * tasks check the running version's OBB file, others check each local copy until one matches.
	 */
	public boolean alreadyDownloaded(Serializable detailObj) {
		GameDownloadTask detail = (GameDownloadTask) detailObj;
		boolean alreadyDownloaded = false;
		if(detail.expansionOnly) {
			String savePath = GameUtil.getIntance().getObbName(GameUtil.getIntance().getRunningVersionCode(true));
			String md5 = GameUtil.getIntance().computeFileMd5(savePath);
			Log.d(logTag, "alreadyDownloaded obb md5:" + md5 + " nmd5:" + detail.nmd5 + " dmd5:" + detail.dmd5);
            if (md5 != null && md5.equals(detail.patch > 0 ? detail.nmd5 : detail.dmd5)) {
			    alreadyDownloaded = true;
            }
		}
        else {
			List<GameDownloadTask> localDetails = VersionManager.getInstance().loadLocalDetails(
				    detail.gameLib);
			for (GameDownloadTask localDetail  : localDetails) {
			    String md5 = null;
			    boolean isHufile = localDetail.savePath.contains("lebian_hu_list-");
			    Log.d(logTag ,"new path="+localDetail.savePath);
			    if(isHufile){
			        // For hu-list files the MD5 is taken from the file name suffix rather than
			        // computed from the contents.
			        md5 = HuListManager.getHuSuffix(localDetail.savePath);
			    }else {
			        md5 = GameUtil.getIntance().computeFileMd5(localDetail.savePath);
			    }
		        Log.d(logTag, "alreadyDownloaded md5:" + md5 + " nmd5:" + detail.nmd5 + " dmd5" + detail.dmd5);
		        if (md5 != null && md5.equals(detail.patch > 0 ? detail.nmd5 : detail.dmd5)) {
		            alreadyDownloaded = true;
                    break;
		        }
			}
        }
        
		return alreadyDownloaded;
	}
	public void downloadFullRes() {
		downloadFullRes(1, null);
	}
	/**
	 * The hostintent flag is set after the SDK extras are merged, so it is always true even if
	 * sdkparam carries that key.
	 */
	public void downloadFullRes(int zipType, Bundle sdkparam) {
		unfinishedDialog = false;
		downloading = true;
        Intent intent = new Intent(BWBX_DOWNLOAD_ACTION);
        intent.setPackage(getPackageName());
        intent.setComponent(new ComponentName(activity, BGService.class.getName()));
        intent.putExtra("dlsType", 2);
        intent.putExtra("dlsZipType", zipType);
        if(sdkparam != null) {
            intent.putExtras(sdkparam);
        }
		intent.putExtra("extra.lbsdk.hostintent", true);
        startBgService(intent);
 	}
    public void downloadComponent(Serializable detailObj) {
    	GameDownloadTask gameDownloadTask = (GameDownloadTask) detailObj;
    	// Bit 4 of the task flag is set and written to the cfg file before the watch thread
    	// starts, so the thread sees the updated config.
    	gameDownloadTask.flag |= 4;
    	Log.d(logTag, "downloadComponent enter flag:" + gameDownloadTask.flag + ", sc = " + stopCheck);
		VersionManager.getInstance().writeCfgFile(gameDownloadTask.cfgPath, gameDownloadTask);
		// stopCheck is cleared so monitoring runs for this new download.
		stopCheck = false;
		unfinishedDialog = false;
	    downloading = true;
		new DownloadWatchThread(this, "NextChapterParcel:downloadComponent", gameDownloadTask).start();
    }

    private final Runnable resumeCheckTask = new FinishActivityRunnable(this);
    private class FinishActivityRunnable implements Runnable {
        private NextChapterParcel mNP;
        public FinishActivityRunnable(NextChapterParcel np) {
            mNP = np;
        }
        @Override
        public void run() {
           mNP.finishActivity();
        }
    }
    final Runnable pendingTask = new com.galtenor.lebian.main.DownloadStateChecker(this);
    /**
     * Reposts itself every 10 seconds while downloading is true and finishes the activity once it
     * is false; onDestroy removes any pending run.
     */
    private static class DownloadStateChecker implements Runnable {
    	private NextChapterParcel mNP;
        public DownloadStateChecker(NextChapterParcel np) {
            mNP = np;
        }
        @Override
        public void run() {
            Log.d("NextChapterParcel", "downloading:" + mNP.downloading);
        	if(mNP.downloading) {
				mNP.handler.postDelayed(mNP.pendingTask, 10000);
			} else {
                Log.d("NextChapterParcel", "downloading finished");
				mNP.finishActivity();
			}
        }
    }
    final Runnable restartTask = new ForegroundRunnable(this);
    /**
     * Repeats onResume's restart-or-install choice, but only while the app is in the foreground;
     * dlsType 1 with no detail does nothing, and restartGame's guard makes a repeated restart a
     * no-op.
     */
    private static class ForegroundRunnable implements Runnable {
        private NextChapterParcel mNP;
        public ForegroundRunnable(NextChapterParcel np) {
            mNP = np;
        }
        @Override
        public void run() {
        	if(GameUtil.isForeground(mNP.activity)) {
        		if(mNP.dlsType == 1 && mNP.detail == null) {
        			return;
        		}
				if(mNP.detail == null || !mNP.detail.isInstall || mNP.dlsType == 2) {
        			Log.d("NextChapterParcel", "mNP.restartTask restartGame");
        			if(mNP.dlsType == 2) {
        				PreferencesHelperBridge.putBoolean(mNP.activity, "lebian_module_dloadinfo", "restartAfterDl", true);
        			}
					mNP.restartGame(mNP.dlsType == 1 && mNP.detail != null 
                			&& mNP.detail.patch == -1);
        		} else if(mNP.detail != null && mNP.detail.isInstall){
                    Log.d("NextChapterParcel", "mNP.restartTask install new version");
					mNP.overInsPackage();
        		}
        	}
        }
    }
    /**
     * Sets downloading before asking the background service to resume work; for dlsType 2 the
     * request is marked as a network change.
     */
    final void startBackgroundTask() {
    	downloading = true;
	    if(dlsType == 1) {
            Intent intent =  new Intent(GAME_VERSION_CHECK);
            intent.setComponent(new ComponentName(activity, BGService.class.getName()));
            intent.setPackage(getPackageName());
            startBgService(intent);
	    } else if(dlsType == 2) {
            Intent intent = new Intent(BWBX_DOWNLOAD_ACTION);
            intent.setPackage(getPackageName());
            intent.setComponent(new ComponentName(activity, BGService.class.getName()));
	        intent.putExtra("netChange", true);
            intent.putExtra("extra.lbsdk.hostintent", true);
            startBgService(intent);
        }
    }

	private static final String GAME_VERSION_CHECK = "com.galtenor.open.action.gameverchk";
	private static final String BWBX_DOWNLOAD_ACTION = "com.galtenor.open.action.bwbxdla";
	private static final String PROGRESS_INTENT = "com.galtenor.open.action.downloadcomponent.progress";
	private static final String EXTRACTED_INTENT = ".action.downloadcomponent.extracted";
	public static final String ACTION_NCGENERIC = "broadcast.action.NextChapter.Generic";
	private static final String DOWNLOADED_INTENT = ".action.downloadcomponent.downloaded";
	private static final String ERROR_INTENT = "com.galtenor.open.downloadcomponent.error";
	private static final boolean REMOVE_AUTO_DOWNLOAD = false;
	
	private static final String GAMEID = "gameid";
	private static final String PROGRESS = "progress";
	private static final String ERROR = "error";
	private static final String DOWNLOADED = "downloaded";
	private static final String DMD5 = "dmd5";
	private static final String SIZE = "size";
	private static final String MERGE = "merge";
	private static final String ERRORTYPE = "errType";
    private static final String CURRRESNUM = "currResNum";
    private static final String TOTALRESNUM = "totalResNum";
	public static final String ACTION_NOTIFY = ".action.NextChapter.Notify";
	/**
	 * Aliases used by onReceive; they carry the same strings as the intent constants above.
	 */
	private static final String GAME_DOWNLOAD_PROGRESS = PROGRESS_INTENT;
	private static final String GAME_DOWNLOAD_DOWNLOADED =  DOWNLOADED_INTENT;
	private static final String GAME_DOWNLOAD_ERROR = ERROR_INTENT;
	public static final String GAME_RUNNING = "gameRunning";

	Activity activity = null;
	private String packageName;
    private PluginManagerClient pluginClient;
	private final String logTag = "NextChapterParcel";
	private String downloadType;
	private GameDownloadTask detail = null;
	private GameDownloadTask localDetail = null;
	private static boolean quitKillSelf = true;
    static boolean stopOtherDl = false;
	int progress;
	long downloadedBytes;
	long elapsedTime;
	boolean stopCheck = false;
	private boolean gameStarted = false;
	private boolean gameRunning = false;
	private boolean pendingRestart = false;
	Handler handler = null;
	/**
	 * Stays 0 until onCreate reads the intent.
	 */
	private int dlsType = 0;
	private boolean quitRequested = false;
	boolean downloadStarted = false;
	boolean downloadOk = true;
	private int lastStatus = 0;
	private boolean pluginNotified = false;
    boolean hasNetwork = false;
	boolean autoDownload = true;
    boolean unfinishedDialog = false;
    boolean downloading = false;

    private void registerReceiverSafe(BroadcastReceiver receiver, IntentFilter filter) {
    	// From API 33 the receivers are registered as not exported, so other apps' broadcasts are
    	// not delivered; earlier versions use the two-argument form.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    		activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	} else {
    		activity.registerReceiver(receiver, filter);
    	}
    }
    private void unregisterReceiverSafe(BroadcastReceiver receiver) {
		activity.unregisterReceiver(receiver);
    }
	private void startActivityIntent(Intent intent) {
		activity.startActivity(intent);
	}
	/**
	 * Starts the nested intent of a generic broadcast (method 1); a broadcast without one is
	 * ignored.
	 */
	final void handleCommit(Intent intent) {
		if (intent != null) {
			startActivityIntent(intent);
		}
	}
	final void startBgService(Intent intent) {
		GameUtil.startService(intent, activity);
	}
	final void finishActivity() {
		activity.finish();
	}
	private Context getAppContext() {
		return activity.getApplicationContext();
	}
	private Intent getActivityIntent() {
		return activity.getIntent();
	}
	final String getPackageName() {
		return activity.getPackageName();
	}
	private boolean isActivityFinishing() {
		return activity.isFinishing();
	}
	/**
	 * A null context is reported as unusable; otherwise the user flag decides.
	 */
	boolean isContextUsable(Context c) {
		if(c != null) {
			return UserFlagUtil.isFlagEnabled(c);
		}
		return false;
	}
	private void launchGame(GameDownloadTask detail, Bundle param) {
		// A missing package file only logs and returns.
		if(!new File(detail.savePath).exists()) {
			Log.d(logTag, "startApp failed, file not exists:" + detail);
			return;
		}
		int preRet = VersionManager.getInstance().preinstall(detail.cfgPath,
				detail.savePath);
		// Only preinstall results 1 and -1 lead to a launch; any other result does nothing.
		if(preRet == 1 || preRet == -1) {
			try {
				Intent intent = new Intent("android.intent.action.MAIN");
				intent.addCategory("android.intent.category.LAUNCHER");
				intent.setPackage(getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if(param != null) {
    	            // replaceExtras swaps in the whole param bundle as the intent's extras.
    	            intent.replaceExtras(param);
            	}
				startActivityIntent(intent);
			} catch (Exception e) {
				// If the launcher intent fails, a prompt with dialog type 7 is opened when checkJJ
				// holds, else the action.lebian.MAIN activity; this second start is not guarded.
				Intent fallbackIntent = null;
				if(GameUtil.getIntance().checkJJ(activity)) {
					fallbackIntent = new Intent("com.galtenor.open.action.startPromptActivity");
					fallbackIntent.putExtra("dialogtype", 7);
				} else {
			        fallbackIntent = new Intent("action.lebian.MAIN");
			        fallbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
				}
				fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				fallbackIntent.setPackage(getPackageName());
				startActivityIntent(fallbackIntent);
			}
		}
	}
	/**
	 * gameStarted is set before the attempt, so later restartGame calls return early even if no
	 * activity starts; a failure of the fallback intent is only logged.
	 */
	public void startMainActivity(String mainActivity) {
		gameStarted = true;
		try {
			Log.d(logTag, "startMainActivity className:" + mainActivity);
    		Intent intent = new Intent();
    		intent.setComponent(new ComponentName(getPackageName(), mainActivity));
    		intent.addCategory(Intent.CATEGORY_LAUNCHER);
			startActivityIntent(intent);
		} catch (Exception e) {
			try {
				Intent intent = null;
				if(GameUtil.getIntance().checkJJ(activity)) {
					intent = new Intent("com.galtenor.open.action.startPromptActivity");
					intent.putExtra("dialogtype", 7);
				} else {
					intent = new Intent("action.lebian.MAIN");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setPackage(getPackageName());
				startActivityIntent(intent);
			} catch (Exception e2) {
				Log.d(logTag, "startMainActivity e:" + e2);
			}
		}
	}
}
