/*
 * Callback for a change between tournament and normal mode.
 */
package com.meltedex.worker;

public interface TouranmentListner {
	
	public void tournamentStatusChanged(boolean isTournament);

}
