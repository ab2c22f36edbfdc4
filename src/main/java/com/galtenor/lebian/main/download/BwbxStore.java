/*
 * Holds static download state: a file list, per-type file sets with a second map of the same
 * shape, a resource type and an application context, plus a timer on each instance.
 */
package com.galtenor.lebian.main.download;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

public class BwbxStore {
	private static ArrayList<String> fileList = new ArrayList<String>();
	
	private static HashMap<Integer, ArrayList<String>> fileSetsByType = new HashMap<Integer, ArrayList<String>>();
	
	private static HashMap<Integer, ArrayList<String>> fileSetsByTypeCopy = new HashMap<Integer, ArrayList<String>>();
	
	public static int resType = 0;
	
	private static Context appContext = null;
	
	public Timer timer;
}
