/*
 * Lets page script report a tournament status change to the listener last given to
 * Meltedex.resume. The context argument is ignored, and nothing happens when no listener has been
 * set.
 */
package com.meltedex.worker;

import android.content.Context;
import android.webkit.JavascriptInterface;

class MeltedexJsInterface {

	MeltedexJsInterface(Context context) {
		// noop;
	}

	@JavascriptInterface
	public void tournamentStatusChanged(boolean isTournament) {
		TouranmentListner listener = Meltedex.getReference().listener;
		if (listener != null) {
			listener.tournamentStatusChanged(isTournament);
		}
	}
}
