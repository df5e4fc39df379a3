/*
 * Pairs a root Message with a list of related Messages, both stored as given; getRelatedMessages
 * returns that same list object, so changes to it show through.
 */
package com.quatator.connect.multipart;

import java.util.List;

public class MultiPartMessage {

	private final Message root;

	private final List<Message> relatedMessages;

	public MultiPartMessage(final Message root, final List<Message> relatedMessages) {
		this.root = root;
		this.relatedMessages = relatedMessages;
	}

	public Message getRoot() {
		return this.root;
	}

	public List<Message> getRelatedMessages() {
		return this.relatedMessages;
	}
}
