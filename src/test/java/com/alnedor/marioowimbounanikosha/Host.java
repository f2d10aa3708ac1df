package com.alnedor.marioowimbounanikosha;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Runs the services that the app starts as Android would: one live instance per class. */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<BroadcastReceiver> receivers = new ArrayList<>();
	private int startId;

	@SuppressWarnings("unchecked")
	<T extends Service> T start(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null)
			services.put(name, controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
		controller.withIntent(intent).startCommand(0, ++startId);
		return (T) controller.get();
	}

	/** Destroys the live instance of a service, so that the next start makes a new one. */
	void stop(Class<? extends Service> service) {
		services.remove(service.getName()).destroy();
	}

	/** Runs the main looper and each service that the app starts until done, for 10 s at most. */
	void until(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
				start(next);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** Collects the local broadcasts of the given actions. */
	List<Intent> listen(String... actions) {
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		};
		receivers.add(receiver);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		return received;
	}

	/** Starts a request and waits for the first broadcast of the given actions. */
	Intent send(Intent request, String... actions) throws Exception {
		List<Intent> received = listen(actions);
		start(request);
		until(() -> !received.isEmpty());
		return received.get(0);
	}

	/** Ends every live service and receiver; a test calls it when done. */
	void close() {
		for (ServiceController<? extends Service> controller : services.values())
			controller.destroy();
		for (BroadcastReceiver receiver : receivers)
			LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}
}
