package com.burstly.lib.conveniencelayer.events;

/** Stand-in for the Burstly SDK's event of a fullscreen ad presented; it carries nothing here. */
public class AdPresentFullscreenEvent {
}
