/*
 * Tests the launcher activity under Robolectric, and the column grid manager on its own. JUnit
 * makes a new instance for each test, so each test gets a launcher that `setup()` has already
 * taken through create, start and resume, along with that launcher's recycler grid. `Listed`
 * replaces the launcher's hooks so one test can check how `tabIndex` follows the action bar. Two
 * tests drive `ColumnGridLayoutManager` directly on a bare `RecyclerView`. The last test takes the
 * launcher through pause, stop and destroy.
 */
package com.alnedor.marioowimbounanikosha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** The launcher, started as Android starts it, and the grid pieces that it stands on. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	/** A dashboard that lists itself, with its action bar hidden or not. */
	public static class Listed extends DashboardActivity {
		/**
		 * Static because Robolectric creates the activity itself, so the test must set this before
		 * each build; `shouldHideActionBar` reads it.
		 */
		static boolean hide;

		@Override
		protected String[] getActivityNames() {
			// Its own name is at index 1, so with the bar showing, `tabIndex` should be 1.
			return new String[] { "Audioplayer_1588725642_a2b6f18087", "DashboardTest$Listed" };
		}

		@Override
		protected boolean shouldHideActionBar() {
			return hide;
		}

		@Override
		protected boolean shouldShowAds() {
			return false;
		}
	}

	/**
	 * Field initializers run in order: `activity` needs `launcher`, and `recycler` needs
	 * `activity`.
	 */
	private final ActivityController<MainDashboardActivity> launcher = Robolectric.buildActivity(MainDashboardActivity.class).setup();
	private final MainDashboardActivity activity = launcher.get();
	private final RecyclerView recycler = activity.findViewById(R.id.recycler);

	@Test
	public void startsWithOneEntryPerScreen() {
		assertTrue(activity.getSupportActionBar().isShowing());
		assertEquals(1, recycler.getChildCount());
		assertEquals("Audio Player", ((TextView) recycler.getChildAt(0)).getText().toString());
		// This is -1 even though the bar shows; `Listed` is where the test checks the case of
		// finding its own place.
		assertEquals(-1, activity.tabIndex);
		assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
	}

	@Test
	public void tappingAnEntryOpensItsScreen() {
		recycler.getChildAt(0).performClick();
		// The shadow records the started intent instead of launching the activity, so the test
		// reads its target class.
		assertEquals(Audioplayer_1588725642_a2b6f18087.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void optionsMenuSharesAndHandsOnTheRest() {
		assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The chooser carries the real send intent in `EXTRA_INTENT`.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(activity.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));

		// An id the activity does not handle returns false and leaves the activity running.
		assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.copy)));
		assertFalse(activity.isFinishing());
		assertTrue(shadowOf(activity).clickMenuItem(R.id.exit));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tabIndexIsTheOwnPlaceWhenTheBarShows() {
		Listed.hide = false;
		assertEquals(1, Robolectric.buildActivity(Listed.class).setup().get().tabIndex);
		Listed.hide = true;
		Listed hidden = Robolectric.buildActivity(Listed.class).setup().get();
		assertFalse(hidden.getSupportActionBar().isShowing());
		assertEquals(-1, hidden.tabIndex);
	}

	/**
	 * These qualifiers give a smallest width of 800dp, which selects the manager's tablet path.
	 */
	@Test
	@Config(qualifiers = "sw800dp-w1200dp-h800dp")
	public void tabletColumnsFollowTheWidth() {
		RecyclerView grid = new RecyclerView(RuntimeEnvironment.getApplication());
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(grid.getContext(), 3);
		grid.setLayoutManager(manager);
		manager.onAttachedToWindow(grid);
		// Before any layout, the count given to the constructor stays in place.
		assertEquals(3, manager.getSpanCount());
		grid.layout(0, 0, 1600, 100);
		// The manager recomputes its span count only when a global layout is dispatched after the
		// 1600-pixel layout.
		grid.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(4, manager.getSpanCount());
	}

	@Test
	public void phoneColumnsStayAsGiven() {
		RecyclerView grid = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
		grid.setLayoutManager(manager);
		grid.layout(0, 0, 1600, 100);
		manager.onAttachedToWindow(grid);
		assertEquals(3, manager.getSpanCount());
	}

	@Test
	public void leavingDropsTheGridAdapter() {
		// Destroying the launcher must detach the grid's adapter.
		launcher.pause().stop().destroy();
		assertNull(recycler.getAdapter());
	}
}
