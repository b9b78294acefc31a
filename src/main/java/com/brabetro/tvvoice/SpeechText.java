package com.brabetro.tvvoice;

final class SpeechText {
	/**
	 * Trims the recognized text and drops trailing full stops and whitespace.
	 */
	static String clean(String raw) {
		return raw == null ? "" : raw.trim().replaceAll("[。．.\\s]+$", "");
	}
}
