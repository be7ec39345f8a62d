package com.burstly.lib.conveniencelayer.events;

/** Stand-in for the Burstly SDK's event of a dismissed fullscreen ad; it carries nothing here. */
public class AdDismissFullscreenEvent {
}
