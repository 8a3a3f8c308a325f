package com.ralvedex.maha;

import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The device's part for the app's services under Robolectric, which on its own only records
 * startService and bindService. A started service is created and its onStartCommand runs on the
 * main thread; a bound one answers with its own onBind binder; a service is destroyed when it is
 * neither started nor bound any more, as on a device. An IntentService runs onHandleIntent on
 * its own worker thread. Its shadow of ContextImpl is registered in robolectric.properties.
 */
public final class Host {
	private static final Map<ComponentName, Record> records = new HashMap<>();
	private static final Map<ServiceConnection, Record> byConnection = new HashMap<>();

	private Host() {
	}

	/** Runs what the main thread has to do now, and ends the services that stopped themselves. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Record record : records.values().toArray(new Record[0])) {
			ShadowService shadow = record.service != null ? shadowOf(record.service) : null;
			if (shadow != null && shadow.isStoppedBySelf()) {
				int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
				ReflectionHelpers.setField(shadow, "selfStopped", false);
				if (id <= 0 || id == record.lastStartId) {
					record.started = false;
					record.destroyIfUnused();
				}
			}
		}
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
		int lastStartId;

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
			final Record record = record(start);
			main().post(() -> {
				if (records.get(record.component) != record) {
					return;
				}
				record.create();
				record.started = true;
				record.service.onStartCommand(start, 0, ++record.lastStartId);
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
}
