/*
 * Writes debug log lines, optionally with a throwable, and formats the message only when arguments
 * are given; any exception while logging is printed rather than thrown.
 */
package com.galtenor.lebian.main;

import android.util.Log;

public class Logger{
    public Logger(){
    }

    public static void logWithThrowable(String tag, String message, Throwable throwable, Object ... args){
        try{
            if(!isEnabled(Log.DEBUG)){
                return;
            }

            if(throwable == null){
                // With no arguments the message is logged as is, so a literal % in it cannot make
                // String.format fail.
                if(args.length != 0){
                    message = String.format(message, args);
                }

                Log.d(tag, message);
            } else{
                if(args.length != 0){
                    message = String.format(message, args);
                }

                Log.d(tag, message, throwable);
            }

        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void log(String tag, String message, Object ... args){
        logWithThrowable(tag, message, null, args);
    }

    private static boolean isEnabled(int level){
        return true;
    }
}
