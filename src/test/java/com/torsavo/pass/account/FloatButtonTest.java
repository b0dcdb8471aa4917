/*
 * Checks the float button that the SDK adds to the game's content frame after login. Its badge is
 * a circle recorded on the canvas, a tap opens the user center, and a page link clears the badge.
 * A drag to the right snaps the button to the right edge, and hiding the button removes it.
 */
package com.torsavo.pass.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.torsavo.pass.common.FloatIconView;

import org.junit.Test;

public class FloatButtonTest extends SdkTestBase {
	private FrameLayout content(){
		return (FrameLayout) game.get().findViewById(android.R.id.content);
	}

	private boolean badgeDrawn(FloatIconView icon){
		Canvas canvas = new Canvas();
		icon.draw(canvas);
		return shadowOf(canvas).hasDrawnCircle();
	}

	private void touch(View view, int action, float x, float y){
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	@Test
	public void floatButtonShowsTheBadgeDragsSnapsAndOpensTheUserCenter() throws Exception {
		// badge=2 turns the badge on.
		loginThroughPage(server.loginResult("u1").replace("badge=0", "badge=2"));
		waitFor(() -> content().getChildCount() == 1);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		FrameLayout button = (FrameLayout) content().getChildAt(0);
		FloatIconView icon = (FloatIconView) button.getChildAt(0);
		assertTrue(badgeDrawn(icon));

		// Down and up at one point count as a tap.
		touch(button, MotionEvent.ACTION_DOWN, 10, 200);
		touch(button, MotionEvent.ACTION_UP, 10, 200);
		shadowOf(Looper.getMainLooper()).idle();
		openPage();
		assertTrue(shadowOf(webView()).getLastLoadedUrl().startsWith(server.base + "/center?data="));
		// the page's badge link
		follow(AccountManager.encodedDelta + "badge=0");
		assertFalse(badgeDrawn(icon));
		closePage();

		int maxX = content().getWidth() - button.getWidth();
		float y = button.getY();
		touch(button, MotionEvent.ACTION_DOWN, 10, 200);
		// The button is released at 70% of the width, past the middle, so it ends at the right
		// edge; the 50 px move from 200 to 250 stays in y.
		touch(button, MotionEvent.ACTION_MOVE, maxX * 0.7f, 250);
		Thread.sleep(200);
		touch(button, MotionEvent.ACTION_UP, maxX * 0.7f, 250);
		long end = System.currentTimeMillis() + 500;
		// Runs due main-thread tasks for half a second of real time so the snap and slide finish.
		while(System.currentTimeMillis() < end){
			shadowOf(Looper.getMainLooper()).idle();
		}
		// snapped to the right edge, then slid half off it as it fades
		assertTrue(button.getX() >= maxX);
		assertEquals(y + 50, button.getY(), 0.5f);
		// Neither gesture added a result.
		assertEquals(1, results.size());

		manager.setFloatVisible(false);
		assertEquals(0, content().getChildCount());
	}
}
