package com.alnedor.marioowimbounanikosha;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the launcher activity under Robolectric, the app's host
 * here, and prints what its screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		MainDashboardActivity launcher = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
		RecyclerView entries = launcher.findViewById(R.id.recycler);
		System.out.println("== " + launcher.getSupportActionBar().getTitle() + " ==");
		for (int i = 0; i < entries.getChildCount(); i++)
			System.out.println("[" + ((TextView) entries.getChildAt(i)).getText() + "]");
	}
}
