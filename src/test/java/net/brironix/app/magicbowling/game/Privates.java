/*
 * Reaches into the game's objects by reflection, so tests can read, write and call members they
 * could not otherwise touch. Every reflective failure becomes an unchecked IllegalStateException.
 */
package net.brironix.app.magicbowling.game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads, sets and calls the private members of the game's classes for the tests.
 */
final class Privates {
	static Object get(Object owner, String name) {
		try {
			// getDeclaredField finds only fields declared on the runtime class itself, not
			// inherited ones.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static void set(Object owner, String name, Object value) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static Object call(Object owner, String name, Class<?>[] types, Object... args) {
		try {
			Method method = owner.getClass().getDeclaredMethod(name, types);
			method.setAccessible(true);
			// An exception thrown by the method arrives as InvocationTargetException and is
			// wrapped the same way.
			return method.invoke(owner, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
