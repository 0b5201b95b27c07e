/*
 * Opens the detail screen for items imported from the test server data. It checks that each field,
 * the shop list, the found mark and the menu and link actions show or start what the data holds.
 * Item 101 carries the full set of fields; item 102 is used for the case without a phone.
 */
package org.rentanex.tdenik;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DetailTest extends AppTest {
	private static VDetail detail(long id) throws Exception {
		return start(new Intent(app(), VDetail.class).putExtra(VDetail.KEY_ROWID, id));
	}

	@Test
	public void showsEveryFieldShopsAndTheMark() throws Exception {
		importCatalogue();
		VDetail d = detail(101);
		// ids and texts are parallel arrays: each view is checked against the text at the same
		// index.
		int[] ids = {R.id.VDetailId, R.id.VDetailTitle, R.id.VDetailTyp, R.id.VDetailOblast, R.id.VDetailStat,
				R.id.VDetailOkres, R.id.VDetailCategory, R.id.VDetailDesc, R.id.VDetailRegion, R.id.VDetailTel,
				R.id.VDetailWeb, R.id.VDetailGPS};
		String[] texts = {"TV-1", "Hrad Lesná", "Turistická vizitka", "Turistické", "Česko", "Jihlava", "Hrady a zámky",
				"Zřícenina hradu nad údolím potoka.", "Vysočina", "555 111 222, 555 111 223", "hrad-lesna.example",
				"49°30'00'' - 15°12'00''"};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(texts[i], text(d, ids[i]));
		}
		LinearLayout shops = d.findViewById(R.id.ShopList);
		assertEquals(2, shops.getChildCount());
		View shop = shops.getChildAt(1);
		assertEquals("Chata Pod Skalou", ((TextView) shop.findViewById(R.id.ShopName)).getText().toString());
		// The second shop has no web address, so its web view is removed from the layout rather
		// than left blank.
		assertEquals(View.GONE, shop.findViewById(R.id.ShopWeb).getVisibility());
		assertEquals("555 300 400", ((TextView) shop.findViewById(R.id.ShopTel)).getText().toString());
		// Item 102 has no phone, so its phone view is hidden but still keeps its space: INVISIBLE,
		// not GONE.
		assertEquals(View.INVISIBLE, detail(102).findViewById(R.id.VDetailTel).getVisibility());

		ImageView mark = d.findViewById(R.id.VMarkImage);
		assertEquals(R.drawable.mark0, shadowOf(mark.getDrawable()).getCreatedFromResId());
		// Each click flips the found state, and the icon and the database count follow: 0 to 1 and
		// back to 0.
		mark.performClick();
		assertEquals(R.drawable.mark1, shadowOf(mark.getDrawable()).getCreatedFromResId());
		assertEquals(1, d.getDB().foundCount());
		mark.performClick();
		assertEquals(R.drawable.mark0, shadowOf(mark.getDrawable()).getCreatedFromResId());
		assertEquals(0, d.getDB().foundCount());
	}

	@Test
	public void menusWebAndPhone() throws Exception {
		importCatalogue();
		VDetail d = detail(101);
		shadowOf(d).clickMenuItem(R.id.menu_navigage);
		Intent geo = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		// The label is percent-encoded UTF-8, so the space becomes %20 and the á of Lesná becomes
		// %C3%A1.
		assertEquals("geo:49.5,15.2?q=49.5,15.2(Hrad%20Lesn%C3%A1)", geo.getDataString());

		d.findViewById(R.id.VDetailWeb).performClick();
		assertEquals("http://hrad-lesna.example", shadowOf(d).getNextStartedActivity().getDataString());
		d.findViewById(R.id.VDetailTel).performClick();
		// Only the first of the two listed numbers is dialled, with its spaces removed.
		assertEquals("tel:555111222", shadowOf(d).getNextStartedActivity().getDataString());

		shadowOf(d).clickMenuItem(R.id.menu_map);
		Intent map = shadowOf(d).getNextStartedActivity();
		assertEquals(101, map.getLongExtra(TDMap.ITEM_ID, 0));
		// KEY_X carries the item's first coordinate in whole seconds: 49.5 × 3600 = 178200.
		assertEquals(178200, map.getLongExtra(TDMap.KEY_X, 0));

		shadowOf(d).clickMenuItem(R.id.menu_near);
		TuristickyDenik near = next(d);
		// The near search orders items by distance from item 101, so 101 itself comes first.
		assertEquals("SEARCH_NEAR", near.getIntent().getAction());
		ListView list = near.findViewById(R.id.MainList);
		assertEquals(101, list.getAdapter().getItemId(0));
		assertEquals(102, list.getAdapter().getItemId(1));
	}
}
