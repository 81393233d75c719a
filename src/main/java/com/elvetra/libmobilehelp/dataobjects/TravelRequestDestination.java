package com.elvetra.libmobilehelp.dataobjects;

import com.elvetra.libmobilehelp.tools.CountryList;

import java.util.Date;

/**
 * One destination of a travel request; a new one starts on the first country of the list.
 */
public class TravelRequestDestination {
	public String country = CountryList.getCountries().get(0);
	public Date startDate;
	public Date endDate;
	public boolean bring_aircard;
}
