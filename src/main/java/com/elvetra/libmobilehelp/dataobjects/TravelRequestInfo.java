package com.elvetra.libmobilehelp.dataobjects;

import java.util.ArrayList;

/**
 * A travel request: its destinations, one from the start, and the options for the whole trip.
 */
public class TravelRequestInfo {
	public ArrayList<TravelRequestDestination> destinations = new ArrayList<TravelRequestDestination>();
	public boolean using_voice;
	public boolean using_text;
	public boolean using_data;

	public TravelRequestInfo() {
		destinations.add(new TravelRequestDestination());
	}
}
