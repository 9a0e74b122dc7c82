package com.obvovik.visualizations.story;

/**
 * One event of a story, made by StoryEventBuilder: kind is the phase that made it (0 to 5, the
 * order MediaPanelFragment groups by), symbol the code it came from, and tag the colon-joined
 * payload that a media cell shows and hands on when clicked.
 */
public class StoryEvent {

	public int kind;
	public String symbol;
	public String tag;

	public StoryEvent(int kind, String symbol, String tag) {
		this.kind = kind;
		this.symbol = symbol;
		this.tag = tag;
	}
}
