/*
 * Lists country names for pickers, building a fresh list on every call.
 */
package com.elvetra.libmobilehelp.tools;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class CountryList {

	/**
	 * The ISO countries' English names, in alphabetical order.
	 */
	public static ArrayList<String> getCountries() {
		ArrayList<String> countries = new ArrayList<String>();
		for (String code : Locale.getISOCountries()) {
			countries.add(new Locale("", code).getDisplayCountry(Locale.ENGLISH));
		}
		// The English collator orders names by language rules, not by raw character codes.
		Collections.sort(countries, Collator.getInstance(Locale.ENGLISH));
		return countries;
	}
}
