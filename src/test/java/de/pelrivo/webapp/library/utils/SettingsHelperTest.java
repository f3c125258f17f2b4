/*
 * Checks the list of values that SettingsHelper keeps under one key: add, contains and remove,
 * with duplicates refused.
 */
package de.pelrivo.webapp.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsHelperTest {

	@Test
	public void keyValueListAddsEachValueOnceAndRemovesIt() {
		Context ctx = RuntimeEnvironment.getApplication();
		assertTrue(SettingsHelper.add(ctx, "list", "x"));
		assertTrue(SettingsHelper.add(ctx, "list", "y"));
		// Adding a value that is already present returns false and stores nothing.
		assertFalse(SettingsHelper.add(ctx, "list", "x"));
		// The list is one string in which each value is closed by '#': x then y give "#x#y#".
		assertEquals("#x#y#", SettingsHelper.getString(ctx, "list"));
		assertTrue(SettingsHelper.remove(ctx, "list", "x"));
		assertFalse(SettingsHelper.contains(ctx, "list", "x"));
		assertTrue(SettingsHelper.contains(ctx, "list", "y"));
		// Removing a value that is no longer there returns false.
		assertFalse(SettingsHelper.remove(ctx, "list", "x"));
	}
}
