package com.minerix.utils;

import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Client of the Directions web service's XML API.
 */
public class MapsDirection {

	public static final String DIRECTIONS_URL = System.getProperty("minerix.directions", "http://maps.googleapis.com/maps/api/directions/xml");

	/**
	 * Returns the parsed reply, or null on any failure.
	 */
	public Document getDocument(LatLng start, LatLng end, String mode, LatLng waypoint) {
		String url = DIRECTIONS_URL + "?origin=" + start.latitude + "," + start.longitude
				+ "&destination=" + end.latitude + "," + end.longitude
				+ "&sensor=false&units=metric&mode=" + mode;
		if (waypoint != null) {
			url += "&waypoints=" + waypoint.latitude + "," + waypoint.longitude;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			try {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * For each step in order: its start, the points of its polyline, its end. Null for a null doc.
	 */
	public ArrayList<LatLng> getDirection(Document doc) {
		if (doc == null) {
			return null;
		}
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		NodeList steps = doc.getElementsByTagName("step");
		for (int i = 0; i < steps.getLength(); i++) {
			Element step = (Element) steps.item(i);
			points.add(getLocation(getChild(step, "start_location")));
			points.addAll(decodePolyline(getChild(getChild(step, "polyline"), "points").getTextContent().trim()));
			points.add(getLocation(getChild(step, "end_location")));
		}
		return points;
	}

	/**
	 * The route's total duration text, from the duration directly under the first leg.
	 */
	public String getDurationText(Document doc) {
		if (doc == null) {
			return null;
		}
		Element leg = (Element) doc.getElementsByTagName("leg").item(0);
		Element text = getChild(getChild(leg, "duration"), "text");
		return text == null ? null : text.getTextContent();
	}

	/**
	 * First child element of parent named name; null when there is none or parent is null.
	 */
	private static Element getChild(Element parent, String name) {
		if (parent == null) {
			return null;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
				return (Element) n;
			}
		}
		return null;
	}

	private static LatLng getLocation(Element location) {
		return new LatLng(Double.parseDouble(getChild(location, "lat").getTextContent()),
				Double.parseDouble(getChild(location, "lng").getTextContent()));
	}

	/**
	 * Decodes an encoded polyline: each point is a latitude and a longitude delta in 1e5 degrees,
	 * zigzag-signed, in 5-bit chunks offset by 63 with 0x20 marking a following chunk.
	 */
	private static ArrayList<LatLng> decodePolyline(String encoded) {
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		int index = 0;
		int lat = 0;
		int lng = 0;
		while (index < encoded.length()) {
			int[] delta = new int[2];
			for (int k = 0; k < 2; k++) {
				int b;
				int shift = 0;
				int result = 0;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			points.add(new LatLng(lat / 1e5, lng / 1e5));
		}
		return points;
	}
}
