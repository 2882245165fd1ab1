package com.belnovo.songs.ikhits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The start: Android's part for the app under Robolectric, and no more. It mounts the external
 * storage, starts AudioCacheService with START and binds it, then hands every service intent the
 * app starts to the one instance of its service, lets an IntentService finish its work and runs
 * the main looper, so that local broadcasts and AsyncTask results arrive, until nothing is left.
 * A service that stopped itself is destroyed once its work is done. Tests drive the app through
 * it; the README's start command runs {@link #main()}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private static PausedExecutorService tasks;
	private static int startId;

	/** Starts the app and returns the bound AudioCacheService. */
	static AudioCacheService start() {
		// a new process: no services and a new LocalBroadcastManager
		services.clear();
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent("com.belnovo.songs.ikhits.AudioCache.action.START", null, app(), AudioCacheService.class);
		app().startService(intent);
		run();
		LocalBinder<?> binder = (LocalBinder<?>) instance(AudioCacheService.class).onBind(intent);
		return (AudioCacheService) binder.getService();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Hands on all the app's work until nothing is left. */
	static void run() {
		while(step()) {
		}
	}

	/** Hands on just what is pending now; returns whether anything was. */
	static boolean step() {
		List<Intent> started = new ArrayList<>();
		for(Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
			started.add(intent);
		}
		for(Intent intent : started) {
			Service service = instance(ReflectionHelpers.loadClass(AppStart.class.getClassLoader(),
				intent.getComponent().getClassName()).asSubclass(Service.class));
			services.get(service.getClass()).withIntent(intent).startCommand(0, ++startId);
		}
		for(ServiceController<? extends Service> controller : services.values()) {
			if(controller.get() instanceof IntentService) {
				looper(controller.get()).idle();
			}
		}
		boolean busy = !started.isEmpty() | tasks.runAll() > 0;
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		busy |= !main.isIdle();
		main.idle();
		for(Iterator<ServiceController<? extends Service>> i = services.values().iterator(); i.hasNext(); ) {
			ServiceController<? extends Service> controller = i.next();
			if(shadowOf(controller.get()).isStoppedBySelf()) {
				controller.destroy();
				i.remove();
			}
		}
		return busy;
	}

	/** The one instance of the service, created as Android creates it. */
	static <T extends Service> T instance(Class<T> type) {
		if(!services.containsKey(type)) {
			services.put(type, Robolectric.buildService(type).create());
		}
		return type.cast(services.get(type).get());
	}

	/** The worker looper of an IntentService. */
	static ShadowLooper looper(Service service) {
		return shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper"));
	}

	/** Collects the local broadcasts of the given actions. */
	static List<Intent> listen(String... actions) {
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for(String action : actions) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	@Test
	public void main() {
		AudioCacheService service = start();
		System.out.println("AppStart started " + services.keySet() + "; AudioCacheService is running, cache directory "
			+ service.getCacheDirectory());
	}

}
