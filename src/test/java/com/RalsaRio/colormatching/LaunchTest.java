/*
 * Checks that the launcher activity resolved from the manifest shows the six categories and three
 * tabs, and that the generated R ids match the ids the packaged resources have.
 */
package com.RalsaRio.colormatching;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;

import com.RalsaRio.start.Host;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTest {

	@Test
	@SuppressWarnings("unchecked")
	public void theLauncherShowsTheSixCategoriesOnItsModesTab() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		// The class is loaded by the resolved name, so the test follows whatever activity the
		// manifest marks as launcher.
		Activity shown = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launcher.activityInfo.name), main)
				.setup().get();
		Host.idle();
		assertEquals(Arrays.asList("Beginner", "Speed", "Goal", "Challenge", "Bonus", "Fun", "Modes", "Ranks", "Settings"),
				Host.texts(shown.getWindow().getDecorView()));
	}

	@Test
	public void everyShippedResourceHasTheIdThatRJavaGivesIt() throws Exception {
		Resources res = app.getResources();
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			// styleable also holds int[] fields, which getInt cannot read.
			if (type == R.styleable.class)
				continue;
			for (Field field : type.getFields()) {
				int shipped = res.getIdentifier(field.getName(), type.getSimpleName(), app.getPackageName());
				// getIdentifier returns 0 for names the package does not have, and those fields
				// are skipped.
				if (shipped != 0) {
					assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), shipped);
					checked++;
				}
			}
		}
		// The count makes sure many ids were really compared, so the loop cannot pass by finding
		// nothing.
		assertTrue(checked > 250);
		assertEquals("Speed", res.getStringArray(R.array.categories)[1]);
	}
}
