package com.ralvedex.maha;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The device's part for the app's services under Robolectric, which on its own only records
 * startService and bindService. A started service is created and its onStartCommand runs on the
 * main thread; a bound one answers with its own onBind binder; a service is destroyed when it is
 * neither started nor bound any more, as on a device. As there, a start id is counted when the
 * start is requested, and a stopSelf(id) older than the newest start leaves the service running.
 * An IntentService runs onHandleIntent on its own worker thread. Its shadows of ContextImpl and
 * Service are registered in robolectric.properties.
 */
public final class Host {
	private static final Map<ComponentName, Record> records = new HashMap<>();
	private static final Map<ServiceConnection, Record> byConnection = new HashMap<>();
	/** The newest start id of each service; it guards process, the count of stopAll calls. */
	private static final Map<ComponentName, Integer> startIds = new HashMap<>();
	private static int process;

	private Host() {
	}

	/** Runs what the main thread has to do now: starts, binds, stops and the app's own work. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread until the condition holds, while worker threads go on. */
	public static void await(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}

	/** Binds the service as a screen does and returns it. */
	public static <T extends Service> T bind(Context context, Class<T> serviceClass) {
		final Service[] bound = new Service[1];
		context.bindService(new Intent(context, serviceClass), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = ((LocalBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		idle();
		return serviceClass.cast(bound[0]);
	}

	/** The running instance of a service, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> serviceClass) {
		for (Record record : records.values()) {
			if (serviceClass.isInstance(record.service)) {
				return (T) record.service;
			}
		}
		return null;
	}

	/**
	 * Destroys every running service, as when the app's process ends, including those that the
	 * others start as they end. A test that uses services calls it when it ends.
	 */
	public static void stopAll() {
		synchronized (startIds) {
			process++;
			startIds.clear();
		}
		while (!records.isEmpty()) {
			for (Record record : records.values().toArray(new Record[0])) {
				record.connections.clear();
				record.started = false;
				record.destroyIfUnused();
				records.remove(record.component);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		byConnection.clear();
	}

	private static Handler main() {
		return new Handler(Looper.getMainLooper());
	}

	private static int newestStartId(ComponentName component) {
		synchronized (startIds) {
			return startIds.getOrDefault(component, 0);
		}
	}

	private static Record record(Intent intent) {
		ComponentName component = intent.getComponent();
		Record record = records.get(component);
		if (record == null) {
			record = new Record(component);
			records.put(component, record);
		}
		return record;
	}

	private static final class Record {
		final ComponentName component;
		final Set<ServiceConnection> connections = new HashSet<>();
		final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
		ServiceController<? extends Service> controller;
		Service service;
		boolean started;

		Record(ComponentName component) {
			this.component = component;
		}

		@SuppressWarnings("unchecked")
		void create() {
			if (service == null) {
				try {
					Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
					// Set before onCreate, which may run posted work that reaches this record again.
					controller = Robolectric.buildService(type, new Intent().setComponent(component));
					service = controller.get();
					controller.create();
				} catch (ClassNotFoundException e) {
					throw new IllegalArgumentException(e);
				}
			}
		}

		IBinder bind(Intent intent) {
			create();
			Intent.FilterComparison key = new Intent.FilterComparison(intent);
			if (!binders.containsKey(key)) {
				binders.put(key, service.onBind(intent));
			}
			return binders.get(key);
		}

		void destroyIfUnused() {
			if (service != null && !started && connections.isEmpty()) {
				for (Intent.FilterComparison key : binders.keySet()) {
					service.onUnbind(key.getIntent());
				}
				controller.destroy();
				service = null;
				binders.clear();
				records.remove(component);
			}
		}
	}

	/** Starts, binds and stops the app's services. */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class ContextImplShadow extends ShadowContextImpl {
		@Implementation
		@Override
		protected ComponentName startService(Intent intent) {
			super.startService(intent);
			final Intent start = new Intent(intent);
			final int startId;
			final int requested;
			synchronized (startIds) {
				startId = startIds.merge(start.getComponent(), 1, Integer::sum);
				requested = process;
			}
			main().post(() -> {
				// Only the end of the process drops a start; a service that ended meanwhile is created again.
				if (requested == process) {
					Record record = record(start);
					record.create();
					record.started = true;
					record.service.onStartCommand(start, 0, startId);
				}
			});
			return start.getComponent();
		}

		@Implementation
		@Override
		protected boolean stopService(Intent intent) {
			final Record record = records.get(intent.getComponent());
			if (record == null) {
				return false;
			}
			main().post(() -> {
				record.started = false;
				record.destroyIfUnused();
			});
			return true;
		}

		@Implementation
		@Override
		protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
			final Intent bind = new Intent(intent);
			final Record record = record(bind);
			record.connections.add(connection);
			byConnection.put(connection, record);
			main().post(() -> {
				if (records.get(record.component) == record && record.connections.contains(connection)) {
					connection.onServiceConnected(record.component, record.bind(bind));
				}
			});
			return true;
		}

		@Implementation
		@Override
		protected void unbindService(ServiceConnection connection) {
			final Record record = byConnection.remove(connection);
			if (record != null) {
				record.connections.remove(connection);
				main().post(record::destroyIfUnused);
			}
		}
	}

	/**
	 * Takes a service's stop request with its own id at the moment the service makes it, from any
	 * thread; stopSelf() without an id stops whatever the newest start.
	 */
	@Implements(Service.class)
	public static class ServiceShadow extends ShadowService {
		@RealObject
		private Service service;

		@Implementation
		@Override
		protected void stopSelf() {
			stopSelf(-1);
		}

		@Implementation
		@Override
		protected void stopSelf(final int startId) {
			final Service stopping = service;
			main().post(() -> {
				for (Record record : records.values().toArray(new Record[0])) {
					if (record.service == stopping && (startId < 0 || startId == newestStartId(record.component))) {
						record.started = false;
						record.destroyIfUnused();
					}
				}
			});
		}
	}

	/** An IntentService's stop requests go through ServiceShadow too. */
	@Implements(IntentService.class)
	public static class IntentServiceShadow extends ServiceShadow {
	}
}
