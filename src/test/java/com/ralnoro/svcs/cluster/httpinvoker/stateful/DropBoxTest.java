/*
 * Tests DropBox with items whose listener records each lifecycle event and whose destruction
 * callback records each destroyed item. An item can be taken back once with its key; one left past
 * its lifetime, or still held when the box is destroyed, is destroyed; a taken or unknown key
 * fails without destroying anything.
 */
package com.ralnoro.svcs.cluster.httpinvoker.stateful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.svcs.cluster.balance.StickyRandomPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DropBoxTest {
	private final DropBox dropBox = new DropBox();
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private final List<Object> destroyed = Collections.synchronizedList(new ArrayList<Object>());

	private GenericDropBoxItem item(String value) {
		return new GenericDropBoxItem(value, new StatefulServiceLifecycleEventListenerInterface() {
			public void handleEvent(StatefulServiceLifecycleEvent event) {
				events.add(event.toString());
			}
		}, new GenericDropBoxItem.ItemDestruction() {
			public void destroyItem(Object item) {
				destroyed.add(item);
			}
		});
	}

	@Test
	public void storedItemsAreTakenBackOnceOrExpire() throws Exception {
		GenericDropBoxItem kept = item("kept");
		// Storing reports TYPE_STORED and returns the key that gives the same item back.
		String key = kept.storeIn(dropBox, 60000);
		assertEquals(Collections.singletonList("StatefulServiceLifecycleEvent(TYPE_STORED,kept)"), events);
		assertSame(kept, dropBox.retrieve(key));

		item("expiring").storeIn(dropBox, 20);
		// Waits up to about two seconds for the item with the short lifetime to be destroyed.
		for (int i = 0; i < 100 && destroyed.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertEquals(Collections.singletonList("expiring"), destroyed);
		assertEquals("StatefulServiceLifecycleEvent(TYPE_DESTROYED,expiring)", events.get(events.size() - 1));

		item("left").storeIn(dropBox);
		// The item stored without a lifetime is still held, so destroying the box must destroy it
		// as the second one.
		dropBox.destroy();
		assertEquals("left", destroyed.get(1));
	}

	@Test
	public void takingAnUnknownOrTakenKeyFails() {
		String key = item("once").storeIn(dropBox);
		dropBox.retrieve(key);
		for (String gone : new String[] {key, StickyRandomPolicy.createDropBoxKey("unknown", null)}) {
			try {
				dropBox.retrieve(gone);
				fail();
			} catch (IllegalStateException expected) {
				assertTrue(destroyed.isEmpty());
			}
		}
	}
}
