package com.meltedex.worker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.meltedex.stub.MeltedexServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The example: a game hosted by Robolectric, run with mvn test -Dtest=ExampleGame. */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

	@Test
	public void play() throws Exception {
		ShadowLog.stream = System.out;
		// It has sixteen characters, so it is valid as an AES key.
		String apiKey = "example-api-key!";
		MeltedexServer server = new MeltedexServer(8080, apiKey, MeltedexConfig.initVector, true);
		Application game = RuntimeEnvironment.getApplication();
		Meltedex meltedex = Meltedex.init(game, apiKey, "example-game", "player-1");
		// Polls up to 100 times, 50 ms apart (about five seconds), for the background init to set
		// a session.
		for (int i = 0; i < 100 && meltedex.getSessionId() == null; i++) {
			Thread.sleep(50);
		}
		System.out.println("session: " + meltedex.getSessionId());
		meltedex.submitScore(1200);
		meltedex.submitScore(800);
		for (int i = 0; i < 100 && server.scores.size() < 2; i++) {
			Thread.sleep(50);
		}
		CountDownLatch answered = new CountDownLatch(1);
		meltedex.resume(isTournament -> {
			System.out.println("tournament: " + isTournament);
			answered.countDown();
		});
		answered.await(5, TimeUnit.SECONDS);
		// Drains every activity start that Robolectric recorded during the run.
		for (Intent page; (page = shadowOf(game).getNextStartedActivity()) != null;) {
			System.out.println("page started: " + page.getStringExtra("url"));
		}
		server.stop();
	}
}
