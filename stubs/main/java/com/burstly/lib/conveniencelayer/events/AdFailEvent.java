package com.burstly.lib.conveniencelayer.events;

/** Stand-in for the Burstly SDK's event of a failed load; it carries nothing here. */
public class AdFailEvent {
}
