/*
 * Loads messages-test.properties through Messages and checks how placeholders are filled: by name
 * from a Map, by position from arguments, or left as ?(name) markers when nothing fills them.
 */
package com.solvora.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MessagesTest {
	@Test
	void messagesFromTheClasspathFillTheirPlaceholders() {
		List<Object> feedback = new ArrayList<>();
		// The feedback list collects the loading message, which shows where the bundle came from.
		Messages messages = Messages.getInstance("messages-test", null, feedback);
		assertTrue(feedback.contains("com.solvora.Messages: Loading 'messages-test.properties'"), feedback.toString());
		// getInstance() without arguments hands back the instance loaded just before.
		assertSame(messages, Messages.getInstance());
		assertEquals("Hello, Bob!", messages.get("greeting", Map.of("name", "Bob")));
		assertEquals("Hello, ?(name)!", messages.get("greeting"));
		assertEquals("1 of 2\tdone", messages.get("count", 1, 2));
		// A null argument fills both positional slots with empty text.
		assertEquals(" of \tdone", messages.get("count", (Object) null));
		assertEquals("first part,second part", messages.get("long"));
		assertEquals("{literal}", messages.get("escaped"));
		// An unknown key gives the ?(key) marker rather than an exception.
		assertEquals("?(missing)", messages.get("missing"));
	}
}
