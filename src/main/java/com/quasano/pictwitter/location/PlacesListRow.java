/*
 * Holds the four text fields of one place, which the constructor reads from a JSON object and the
 * getters return; getAddress builds a display line from the street and the city.
 */
package com.quasano.pictwitter.location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One place from a getPlaces reply. Missing keys leave the fields null.
 */
public class PlacesListRow {
	private String placeID;
	private String placeName;
	private String street;
	private String city;

	public PlacesListRow(JSONObject jObject) throws JSONException {
		if (jObject.has("PlaceID"))
			placeID = jObject.getString("PlaceID");
		if (jObject.has("PlaceName"))
			placeName = jObject.getString("PlaceName");
		if (jObject.has("Street"))
			street = jObject.getString("Street");
		if (jObject.has("City"))
			city = jObject.getString("City");
	}

	public String getPlaceID() { return placeID; }
	public String getPlaceName() { return placeName; }
	public String getStreet() { return street; }
	public String getCity() { return city; }

	/**
	 * The street and the city, joined by a comma when both are known.
	 */
	public String getAddress() {
		// Empty strings count as unknown. A street of "" and a city of "Rome" gives "Rome", with
		// no leading comma. When both are unknown the result is the empty string, never null.
		StringBuilder address = new StringBuilder();
		if (street != null && street.length() > 0)
			address.append(street);
		if (city != null && city.length() > 0)
			address.append(address.length() > 0 ? ", " : "").append(city);
		return address.toString();
	}
}
