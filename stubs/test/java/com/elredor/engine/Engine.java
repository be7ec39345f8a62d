package com.elredor.engine;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the engine's native side. The Shadow* classes beside it implement the natives that
 * the project's classes declare and record each call here, in order; the example prints the calls
 * and the tests read them. waitFor() turns the main looper as the engine's loop would.
 */
public class Engine {

	public static class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(name).append('(');
			for (int i = 0; i < args.length; i++) {
				sb.append(i > 0 ? ", " : "").append(format(args[i]));
			}
			return sb.append(')').toString();
		}
	}

	private static final List<Call> calls = new ArrayList<Call>();

	public static synchronized void record(String name, Object... args) {
		calls.add(new Call(name, args));
	}

	public static synchronized List<Call> calls() {
		return new ArrayList<Call>(calls);
	}

	public static synchronized List<Call> calls(String name) {
		List<Call> named = new ArrayList<Call>();
		for (Call call : calls) {
			if (call.name.equals(name)) {
				named.add(call);
			}
		}
		return named;
	}

	public static synchronized void clear() {
		calls.clear();
	}

	/** Turns the main looper until the condition holds; fails after ten seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("The engine waited in vain; calls: " + calls());
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Arrays element by element, the project's plain objects by their public fields. */
	static String format(Object value) {
		if (value instanceof Object[]) {
			StringBuilder sb = new StringBuilder("[");
			for (Object element : (Object[]) value) {
				sb.append(sb.length() > 1 ? ", " : "").append(format(element));
			}
			return sb.append(']').toString();
		}
		if (value == null || value.getClass().getName().startsWith("java.")
				|| value.getClass().isEnum()) {
			return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
		}
		StringBuilder sb = new StringBuilder(value.getClass().getSimpleName()).append('{');
		for (Field field : value.getClass().getFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
				try {
					sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ").append(field.getName())
							.append('=').append(format(field.get(value)));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return sb.append('}').toString();
	}
}
