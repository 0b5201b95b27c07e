/*
 * Tests the first launch of the list screen TuristickyDenik with an empty catalogue: it asks to
 * update; Yes opens TDSettings, which imports the 12 items that the list then shows, and no later
 * launch asks again; No starts nothing and leaves the list empty.
 */
package org.rentanex.tdenik;

import android.Manifest;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {
	@Test
	public void firstStartAsksToUpdate_yesImportsTheCatalogue() throws Exception {
		TuristickyDenik list = launch();
		assertEquals(list.getString(R.string.needUpdate), shadowOf(dialog()).getMessage().toString());
		press(dialog(), DialogInterface.BUTTON_POSITIVE);

		TDSettings settings = next(list);
		// The list asks settings to update at once through the DO_UPDATE extra.
		assertTrue(settings.getIntent().getBooleanExtra("DO_UPDATE", false));
		assertEquals("12", text(settings, R.id.vizitcount));

		leave(settings);
		// Both tests grant fine location before the list is shown.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		back(list);
		assertEquals(12, ((ListView) list.findViewById(R.id.MainList)).getAdapter().getCount());
		launch();
		// Once the catalogue is in, a new launch must not ask again.
		assertFalse(dialog().isShowing());
	}

	@Test
	public void noShowsTheListWithoutUpdate() throws Exception {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		TuristickyDenik list = launch();
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		// No starts no other activity.
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals(0, ((ListView) list.findViewById(R.id.MainList)).getAdapter().getCount());
	}
}
