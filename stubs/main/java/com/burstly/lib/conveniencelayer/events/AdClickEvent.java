package com.burstly.lib.conveniencelayer.events;

/** Stand-in for the Burstly SDK's event of a click on an ad; it carries nothing here. */
public class AdClickEvent {
}
