/*
 * Thin static wrappers over android.util.Log. Error and warn pass messages through; debug and
 * verbose drop them. The two success helpers log fixed text through the private info level.
 */
package com.meltedex.worker;

import android.util.Log;

public class Logger {

                static void error(String tag, String msg) {
                                Log.e(tag, msg);
                }

                static void warn(String tag, String msg) {
                                Log.w(tag, msg);
                }

                private static void info(String tag, String msg) {
                                Log.i(tag, msg);
                }

                /**
                 * Every debug message elsewhere in the package ends here and never reaches the
                 * log.
                 */
                static void debug(String tag, String msg) {
                }

                static void verbose(String tag, String msg) {
                }

                static void initSuccessful(String tag) {
                                info(tag, "Application successfully initialised. Congrats!");
                }

                static void scoreSuccessfullyPosted(String tag, String postedScore) {
                                info(tag, "Score " + postedScore + " successfully posted. Congrats!" );
                }
}
