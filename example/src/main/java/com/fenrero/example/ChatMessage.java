package com.fenrero.example;

/**
 * The example app's own message class, sent under the alias "chat" (assets/mapping.properties).
 */
public class ChatMessage {

	private String author;
	private String text;

	public ChatMessage() {
	}

	public ChatMessage(String anAuthor, String aText) {
		author = anAuthor;
		text = aText;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String anAuthor) {
		author = anAuthor;
	}

	public String getText() {
		return text;
	}

	public void setText(String aText) {
		text = aText;
	}

	@Override
	public String toString() {
		// The run test expects this form: author "example" and text "hello" give "example: hello".
		return author + ": " + text;
	}
}
